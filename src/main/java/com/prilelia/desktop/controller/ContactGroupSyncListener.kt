/*
 * Applies the outcome of a contact-group sync to the local store. The sync framework calls matches
 * to pair received groups with stored ones by identifier, then calls add, update or delete for
 * each case. Each path writes through the ContactRepository singleton and raises the shared
 * ContactSyncState groupsChanged flag whenever a group is created, removed or retitled.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.network.contacts.ContactSyncState
import org.apache.commons.lang.StringUtils

/**
 * Callback class to convert the contact groups from the external system to local groups.
 */
class ContactGroupSyncListener(private val account: ExchangeContactsSync, private val syncState: ContactSyncState) : SyncCallback<ContactGroup, ContactGroup> {

    /**
     * Writes the title only when it differs, so the flag reflects a real change.
     */
    private fun copyTitle(contactGroup: ContactGroup, gei: ContactGroup) {
        if (contactGroup.title != gei.title) {
            contactGroup.title = gei.title
            syncState.groupsChanged = true
        }
    }

    /**
     * The new group is owned by the syncing account and keeps the external identifier so later
     * matches find it; the flag is raised even if copyTitle did not.
     */
    override fun add(received: ContactGroup) {
        val contactGroup = ContactGroup()
        contactGroup.fkAccount = account.account.pk
        contactGroup.identifier = received.identifier
        copyTitle(contactGroup, received)
        ContactRepository.getInstance()!!.contactGroups.addContactGroup(contactGroup)
        syncState.groupsChanged = true
    }

    /**
     * Saves only on a title difference, since the identifier is the match key.
     */
    override fun update(received: ContactGroup, inDb: ContactGroup) {
        if (!StringUtils.equals(inDb.title, received.title)) {
            copyTitle(inDb, received)
            ContactRepository.getInstance()!!.contactGroups.save(inDb)
        }
    }

    override fun delete(inDb: ContactGroup) {
        ContactRepository.getInstance()!!.contactGroups.remove(inDb)
        syncState.groupsChanged = true
    }

    /**
     * StringUtils.equals is null-safe, so two groups without an identifier also match.
     */
    override fun matches(received: ContactGroup, inDb: ContactGroup): Boolean {
        return StringUtils.equals(received.identifier, inDb.identifier)
    }

}
