/*
 * Converts between contact emails and the text shown for them in an editable combo box. The
 * display text joins the matching contact's display name with the address through InternetAddress.
 * Text therefore converts back only when it equals that formatted form exactly. The reverse lookup
 * scans every contact in the repository, keeps those whose name starts the text, then formats each
 * of their emails and compares.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.network.contacts.ContactRepository
import java.io.UnsupportedEncodingException
import javafx.util.StringConverter
import javax.mail.internet.InternetAddress
import org.apache.commons.lang.StringUtils

internal class ContactEmailConverter : StringConverter<ContactEmail>() {

    override fun toString(`object`: ContactEmail): String? {
        return getDisplayText(`object`)
    }

    override fun fromString(string: String?): ContactEmail? {
        return findEmailForText(string)
    }

    fun getDisplayText(`object`: ContactEmail): String? {
        val contactRepository = ContactRepository.getInstance()!!
        val contact = ContactRepository.getContactForEmail(`object`)
        // Without a matching contact, the email's own display name is shown, else its address
        // (the directory search entry carries its label there).
        return if (contact != null) formatAddress(`object`, contact) else `object`.displayName ?: `object`.address
    }

    /**
     * Builds the "Name <address>" form in Unicode through InternetAddress; if the name's encoding
     * is unsupported, the same pattern is built by plain string concatenation.
     */
    private fun formatAddress(`object`: ContactEmail, contact: Contact): String? {
        return try {
            InternetAddress(`object`.address, contact.displayName).toUnicodeString()
        } catch (ex: UnsupportedEncodingException) {
            ex.printStackTrace()
            contact.displayName + " <" + `object`.address + ">"
        }

    }

    fun findEmailForText(string: String?): ContactEmail? {
        val contactRepository = ContactRepository.getInstance()!!
        for (contact in contactRepository.allContacts) {
            // The name-prefix check skips contacts whose formatted addresses could never equal the
            // text. A null name counts as empty, so it passes for any non-null text.
            if (StringUtils.startsWith(string, StringUtils.defaultString(contact.displayName))) {
                val contactRepository2 = ContactRepository.getInstance()!!
                for (email in contactRepository2.getEmailsForContact(contact)) {
                    if (StringUtils.equals(string, formatAddress(email, contact)))
                        return email
                }
            }
        }
        return null
    }

}
