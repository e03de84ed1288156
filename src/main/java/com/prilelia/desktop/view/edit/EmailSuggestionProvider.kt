/*
 * Supplies contact email addresses as suggestions for an attendee field. Lookup parses the typed
 * text as an internet address and returns only the contact that owns exactly that address.
 * Matching goes through ContactEmailConverter, and choosing a contact opens an email picker that
 * completes the pending result.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.FutureResult
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.network.contacts.ContactUtils
import com.prilelia.desktop.view.contacts.ContactEntry
import java.util.Locale
import java.util.ResourceBundle
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import org.apache.commons.lang.StringUtils

internal class EmailSuggestionProvider(private val view: EditView, private val converter: ContactEmailConverter, private val bundle: ResourceBundle) : ContactResolver<Attendee, ContactEmail> {
    override fun handleSelection(entry: ContactEntry, result: FutureResult<ContactEmail>) {
        ContactUtils.showEmailPicker(entry, result, bundle)
    }

    override fun lookupContacts(text: String): List<ContactEntry> {
        // Text that does not parse as an address is logged and gives an empty list; so does an
        // address that belongs to no known contact.
        try {
            val emailAddress = InternetAddress(text)

            val contactRepository = ContactRepository.getInstance()!!
            val contact = contactRepository.getContactForEmail(emailAddress.address)
                if (contact != null)
                    return listOf(contact)
        } catch (e: AddressException) {
            e.printStackTrace()
        }
        return emptyList()
    }

    override fun addMatchingContactObjects(contact: ContactEntry, list: MutableList<ContactEmail>, prefix: String) {
        val matchesName = StringUtils.defaultString(contact.contact.displayName)
            .lowercase(Locale.getDefault())
            .contains(prefix)
        for (email in Utils.nonNullList(contact.emails)) {
            // if the name matches, every email of the contact is added
            if (matchesName || StringUtils.defaultString(email.address).lowercase(Locale.getDefault()).contains(prefix)) {
                list.add(email)
            }
        }
    }

    override fun matchesText(text: String, entry: Any): Boolean {
        val email = entry as ContactEmail
        // Text matches when it ends with the email's display text, ignoring case, or when it
        // converts back to an email whose address ends with this one's. Blank text never matches.
        return !StringUtils.isBlank(text) && (StringUtils.endsWithIgnoreCase(text, converter.getDisplayText(email))
                || StringUtils.endsWithIgnoreCase(converter.findEmailForText(text)?.address, entry.address))
    }

    override fun getFirstEmail(contact: ContactEntry): Any? {
        val emails = contact.emails
        // A contact whose email list is null or empty gives null.
        if (emails != null && emails.size > 0) {
            return emails[0]
        }
        return null
    }

    override fun toDisplayText(entry: Any): String {
        val attendee = entry as Attendee
        return if (!StringUtils.isBlank(attendee.value)) {
            attendee.value + " <" + attendee.email + ">"
        } else {
            attendee.email
        }
    }

}
