/*
 * Converts contact entries to and from their display names for a combo box. Text converts back
 * only by an exact, case-sensitive match against a repository contact's display name. The first
 * match is returned wrapped as an entry, or null when none matches.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.view.contacts.ContactEntry
import javafx.util.StringConverter
import org.apache.commons.lang.StringUtils

class ContactItemConverter : StringConverter<ContactEntry>(){
    override fun toString(`object`: ContactEntry): String? {
        return getContactName(`object`)
    }

    override fun fromString(string: String?): ContactEntry? {
        val contactRepository = ContactRepository.getInstance()!!
        for (contact in contactRepository.allContacts) {
            if (StringUtils.equals(string, contact.displayName)) {
                return ContactEntry.convert(contact)
            }
        }
        return null
    }

    companion object {

        @JvmStatic
        fun getContactName(contactEntry: ContactEntry): String? {
            return contactEntry.contact.displayName
        }

    }
}
