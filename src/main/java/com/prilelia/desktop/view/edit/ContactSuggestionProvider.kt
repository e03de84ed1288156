/*
 * Supplies whole contacts, rather than single email addresses, as suggestions for a contact field,
 * using ContactEntry as both the suggested item and the result type. Lookup searches the contact
 * repository and reaches remote sources only if necessary. A selected entry is passed straight to
 * the pending result.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.FutureResult
import com.prilelia.desktop.network.contacts.ContactDatabaseObjectsCache.IncludeRemoteSources
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.view.contacts.ContactEntry
import java.util.Locale
import org.apache.commons.lang.StringUtils

internal class ContactSuggestionProvider(private val view: EditView, private val converter: ContactItemConverter) : ContactResolver<ContactEntry, ContactEntry> {
    override fun handleSelection(entry: ContactEntry, result: FutureResult<ContactEntry>) {
        result.finished(entry)
    }

    override fun lookupContacts(text: String): List<ContactEntry> {
        val contactRepository = ContactRepository.getInstance()!!
        return contactRepository.searchContacts(text, IncludeRemoteSources.ONLY_IF_NECESSARY)
    }

    /**
     * The prefix is compared as given against the lowercased name, so it must already be lowercase
     * to match case-insensitively; a contact with no name matches only an empty prefix.
     */
    override fun addMatchingContactObjects(contact: ContactEntry, list: MutableList<ContactEntry>, prefix: String) {
        val matchesName = StringUtils.defaultString(contact.contact.displayName)
            .lowercase(Locale.getDefault())
            .contains(prefix)
        if (matchesName) {
            list.add(contact)
        }
    }

    override fun matchesText(text: String, entry: Any): Boolean {
        val contact = entry as ContactEntry
        return if (!StringUtils.isBlank(text)) {
            StringUtils.equals(text, ContactItemConverter.getContactName(contact))
        } else {
            false
        }
    }

    /**
     * A contact entry is its own suggestion item here, so the entry itself is returned.
     */
    override fun getFirstEmail(contact: ContactEntry): Any {
        return contact
    }

    override fun toDisplayText(entry: Any): String {
        val contact = entry as ContactEntry
        return contact.contact.displayName
    }

}
