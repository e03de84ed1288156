package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactInGroup
import com.prilelia.desktop.view.contacts.ContactEntry

/**
 * Received items are ContactGroups and stored items are ContactInGroup links. identifiers collects
 * the group names whose membership changed.
 */
class ContactGroupMembershipSync2(
    private var contact: ContactEntry,
    private var context: ContactRepository,
    private var identifiers: MutableList<String>
) : SyncCallback {

    /**
     * A link has no fields to update, so a match needs nothing.
     */
    override fun onUpdated(received: Any, inDb: Any) {
        val newGroup = received as ContactGroup
        val oldAssignment = inDb as ContactInGroup
        // nothing to do
    }

    override fun onAdded(received: Any) {
        val newGroup = received as ContactGroup
        val newAssignment =  ContactInGroup().apply {
            fkContact = contact.dbContact.pk
            fkContactGroup = newGroup.pk
        }
        context.contactsInGroup.saveSubobject(newAssignment)
        identifiers.add(newGroup.identifier)
    }

    override fun isSameGroup(received: Any, inDb: Any): Boolean {
        val newGroup = received as ContactGroup
        val oldAssignment = inDb as ContactInGroup
        // Matched by group primary key, not by resource name.
        if (newGroup.pk == oldAssignment.fkContactGroup) {
            return true
        }
        return false
    }

    override fun onRemoved(inDb: Any) {
        val oldAssignment = inDb as ContactInGroup
        context.contactsInGroup.removeSubobject(oldAssignment)
        val group = context.contactGroups.findContactGroup(oldAssignment.fkContactGroup)
        // If the group no longer exists, its identifier is not recorded.
        if (group!=null) {
            identifiers.add(group.identifier)
        }
    }


}
