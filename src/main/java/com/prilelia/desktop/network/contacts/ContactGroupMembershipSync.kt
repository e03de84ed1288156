/*
 * Reconciles a contact group's received member identifiers with stored contacts through the
 * SyncCallback steps. matches pairs an identifier with a contact that has the same identifier. add
 * links a known contact to the group by saving a ContactInGroup row, and delete removes that
 * contact's rows for this group only.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactInGroup

/** Syncs the received member identifiers of a contact group into the stored memberships. */
class ContactGroupMembershipSync(private val group: ContactGroup) : SyncCallback<String, Contact> {

    override fun update(received: String, inDb: Contact) {
    }

    override fun add(received: String) {
        // Identifiers with no stored contact are skipped, so no membership row is created for
        // them.
        val dbc = ContactRepository.findContactByIdentifier(received)
        if (dbc != null) {
            val cig = ContactInGroup()
            cig.fkContact = dbc.pk
            cig.fkContactGroup = group.pk
            val repository = ContactRepository.getInstance()!!
            repository.contactsInGroup.save(cig)
        }
    }

    override fun matches(received: String, inDb: Contact): Boolean {
        return received == inDb.identifier
    }

    /**
     * The contact is looked up again by identifier, then its membership in this group is
     * removed.
     */
    override fun delete(inDb: Contact) {
        val resourceName = inDb.identifier
        val dbc = ContactRepository.findContactByIdentifier(resourceName!!)
        if (dbc != null) {
            val repository = ContactRepository.getInstance()!!
            // Only rows for this group are deleted, so the contact's memberships in other groups
            // stay.
            repository.contactsInGroup.listByContactPk(dbc.pk).filter { it.fkContactGroup == group.pk }.forEach {
                val innerRepository = ContactRepository.getInstance()!!
                innerRepository.contactsInGroup.delete(it)
            }
        }
    }
}
