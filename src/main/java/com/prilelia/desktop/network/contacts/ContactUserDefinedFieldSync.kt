/*
 * Applies the SyncCallback steps to one contact's user-defined fields through ContactRepository's
 * user-defined field store. matches pairs a received field with a stored one only when both key
 * and value agree. add saves a new ContactUserDefinedField tied to the contact, update rewrites
 * the key and value of a stored one, and delete removes it.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactUserDefinedField
import com.prilelia.desktop.model.google.contacts.UserDefined
import org.apache.commons.lang.StringUtils

/** Syncs received user-defined fields into the stored fields of a contact. */
class ContactUserDefinedFieldSync(private val contact: Contact) : SyncCallback<UserDefined, ContactUserDefinedField> {

    /**
     * Both key and value are overwritten, so after an update the stored field mirrors the received
     * one completely.
     */
    private fun copyUserDefined(received: UserDefined, contactUserDefinedField: ContactUserDefinedField) {
        contactUserDefinedField.keyname = received.key
        contactUserDefinedField.valuecontent = received.value
    }

    override fun add(received: UserDefined) {
        val contactUserDefinedField = ContactUserDefinedField()
        contactUserDefinedField.fkContact = contact.pk
        copyUserDefined(received, contactUserDefinedField)
        val repository = ContactRepository.getInstance()!!
        repository.contactUserDefinedFields.save(contactUserDefinedField)
    }

    override fun update(received: UserDefined, contactUserDefinedField: ContactUserDefinedField) {
        copyUserDefined(received, contactUserDefinedField)
        val repository = ContactRepository.getInstance()!!
        repository.contactUserDefinedFields.save(contactUserDefinedField)
    }

    override fun delete(inDb: ContactUserDefinedField) {
        val repository = ContactRepository.getInstance()!!
        repository.contactUserDefinedFields.delete(inDb)
    }

    /**
     * StringUtils.equals lets null equal null. For example, key "a" with value "1" does not match
     * a stored key "a" with value "2".
     */
    override fun matches(received: UserDefined, inDb: ContactUserDefinedField): Boolean {
        return StringUtils.equals(received.key, inDb.keyname) && StringUtils.equals(received.value, inDb.valuecontent)
    }
}
