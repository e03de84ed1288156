/*
 * Reconciles one contact's group memberships during a sync by comparing received ContactGroups
 * with stored ContactInGroup rows. A received group without a row gets a new row, and a row
 * without a received group is deleted. In both cases the group's identifier is appended to the
 * caller-supplied identifiers list, which thus gathers the groups whose membership changed. All
 * arguments are cast, so any other type throws ClassCastException.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactInGroup
import com.prilelia.desktop.view.contacts.ContactEntry

class ContactGroupMembershipSync2(
    private var contact: ContactEntry,
    private var context: ContactRepository,
    private var identifiers: MutableList<String>
) : SyncCallback<Any, Any> {

    /**
     * A match means the membership already exists and carries no further data, so there is nothing
     * to update.
     */
    override fun update(received: Any, inDb: Any) {
        val newGroup = received as ContactGroup
        val oldAssignment = inDb as ContactInGroup
        // nothing to do
    }

    override fun add(received: Any) {
        val newGroup = received as ContactGroup
        val newAssignment =  ContactInGroup().apply {
            fkContact = contact.dbContact.pk
            fkContactGroup = newGroup.pk
        }
        context.contactsInGroup.save(newAssignment)
        identifiers.add(newGroup.identifier)
    }

    override fun matches(received: Any, inDb: Any): Boolean {
        val newGroup = received as ContactGroup
        val oldAssignment = inDb as ContactInGroup
        // Groups are matched by primary key, not by identifier: group pk 5 matches a row whose
        // fkContactGroup is 5.
        if (newGroup.pk == oldAssignment.fkContactGroup) {
            return true
        }
        return false
    }

    override fun delete(inDb: Any) {
        val oldAssignment = inDb as ContactInGroup
        context.contactsInGroup.delete(oldAssignment)
        // The group is looked up after the row is deleted; if no group has that key, the change is
        // not recorded in identifiers.
        val group = context.contactGroups.findContactGroup(oldAssignment.fkContactGroup)
        if (group!=null) {
            identifiers.add(group.identifier)
        }
    }


}
