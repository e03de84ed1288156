/*
 * Keeps a contact's stored phone numbers in step with PhoneNumber entries received from the People
 * API, implementing the SyncCallback operations. Rows pair when their stored text equals the
 * received value; add, update and delete then persist through ContactRepository's
 * contactPhoneNumbers store. Arguments are cast without a check, so callers must pass PhoneNumber
 * as received and ContactPhoneNumber as existing.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.google.contacts.PhoneNumber
import org.apache.commons.lang.StringUtils

/**
 * Callback to sync phone numbers.
 */
class ContactPhoneNumberSync(private val contact: Contact) : SyncCallback<Any?, Any?> {

    private fun copyFields(received: PhoneNumber, contactPhoneNumber: ContactPhoneNumber) {
        contactPhoneNumber.rel = ContactPhoneNumber.fromPeopleAPIToRel(received.type)
        // rel holds the converted type, while label keeps the raw type string exactly as received.
        contactPhoneNumber.label = received.type
        contactPhoneNumber.uri = received.canonicalForm
        // Primary falls back to false when metadata or its primary flag is missing.
        contactPhoneNumber.prim = received.metadata?.primary ?: false
        contactPhoneNumber.text = received.value
    }

    override fun add(received: Any?) {
        val receivedPhoneNumber = received as PhoneNumber
        val contactPhoneNumber = ContactPhoneNumber()
        // copyFields leaves the contact key alone, so new rows are linked here first.
        contactPhoneNumber.fkContact = contact.pk
        copyFields(receivedPhoneNumber, contactPhoneNumber)
        ContactRepository.getInstance()!!.contactPhoneNumbers.save(contactPhoneNumber)
    }

    override fun update(received: Any?, internalExisting: Any?) {
        val receivedPhoneNumber = received as PhoneNumber
        val contactPhoneNumber = internalExisting as ContactPhoneNumber
        copyFields(receivedPhoneNumber, contactPhoneNumber)
        ContactRepository.getInstance()!!.contactPhoneNumbers.save(contactPhoneNumber)
    }

    override fun delete(existing: Any?) {
        val contactPhoneNumber = existing as ContactPhoneNumber
        ContactRepository.getInstance()!!.contactPhoneNumbers.delete(contactPhoneNumber)
    }

    override fun matches(received: Any?, internalExisting: Any?): Boolean {
        val receivedPhoneNumber = received as PhoneNumber
        val contactPhoneNumber = internalExisting as ContactPhoneNumber
        // Only the number text is compared, so a changed type or primary flag still pairs with the
        // same row, while a differently formatted number does not.
        return StringUtils.equals(receivedPhoneNumber.value, contactPhoneNumber.text)
    }

}
