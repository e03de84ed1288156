/*
 * Keeps one contact's stored email rows in step with email addresses received in the People API
 * model. Each callback casts its Any arguments to EmailAddress or ContactEmail, copies the
 * received fields through mapEmail, then saves or deletes the row through the ContactRepository
 * singleton. matches pairs a received entry with a stored row by exact address.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.google.contacts.EmailAddress
import org.apache.commons.lang.StringUtils

class EmailSyncHandler(private val contact : Contact) : SyncCallback<Any, Any> {
    private fun mapEmail(received: EmailAddress, contactEmail: ContactEmail) {
        contactEmail.address = received.value
        contactEmail.displayName = received.displayName
        contactEmail.label = ContactEmail.fromPeopleAPIToRel(received.type)
        // A missing metadata object or a missing primary flag both count as not primary.
        contactEmail.prim = received.metadata?.primary?:false
        contactEmail.rel = ContactEmail.fromPeopleAPIToRel(received.type)
        // Mapping can also rename the owning contact: a blank display name takes the email
        // address, and the contact is saved at once, on add as well as on update.
        if(StringUtils.isBlank(contact.displayName)) {
            contact.displayName = contactEmail.address
            ContactRepository.getInstance()!!.contacts.save(contact)
        }
    }

    override fun add(received: Any) {
        val objectReceived = received as EmailAddress

        val contactEmail = ContactEmail()
        contactEmail.fkContact = contact.pk

        mapEmail(received = objectReceived, contactEmail = contactEmail)

        ContactRepository.getInstance()!!.contactEmails.save(contactEmail)
    }

    override fun update(received: Any, inDb: Any) {
        val objectReceived = received as EmailAddress

        val contactEmail = inDb as ContactEmail

        mapEmail(received = objectReceived, contactEmail = contactEmail)

        ContactRepository.getInstance()!!.contactEmails.save(contactEmail)
    }

    override fun delete(inDb: Any) {
        val contactEmail = inDb as ContactEmail
        ContactRepository.getInstance()!!.contactEmails.delete(contactEmail)
    }

    override fun matches(received: Any, inDb: Any): Boolean {
        val address = received as EmailAddress
        val contactEmail = inDb as ContactEmail

        // StringUtils.equals is null-safe, so two null addresses count as a match.
        return StringUtils.equals(address.value, contactEmail.address)
    }
}
