/*
 * Maps Google People contact groups onto stored ContactGroup entities during a contact sync. It
 * matches them by resource name and adds, updates or removes groups through the repository's group
 * cache. Every add and delete sets groupsChanged in the shared ContactSyncState. An update sets it
 * only when applyRemoteGroup sees a title, content or timestamp differ.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.google.contacts.GooglePeopleGroupsFeed.PeopleContactGroup
import org.apache.commons.lang.StringUtils

class ContactGroupSyncCallback(
    private val changes: ContactSyncState,
    private val contactSync: GoogleContactsSync
) : SyncCallback<Any, Any> {

    override fun add(received: Any) {
        val newGroup = received as PeopleContactGroup
        val contactGroup = ContactGroup()
        contactGroup.identifier = newGroup.resourceName
        applyRemoteGroup(newGroup, contactGroup)
        val repository = ContactRepository.getInstance()!!
        repository.contactGroups.addContactGroup(contactGroup)

        // Set unconditionally here, even though applyRemoteGroup may already have set it.
        changes.groupsChanged = true
    }

    override fun update(received: Any, inDb: Any) {
        val newGroup = received as PeopleContactGroup
        val oldGroup = inDb as ContactGroup
        applyRemoteGroup(newGroup, oldGroup)
        val repository = ContactRepository.getInstance()!!
        // Updates go through the same save call as new groups.
        repository.contactGroups.addContactGroup(oldGroup)
    }

    override fun delete(inDb: Any) {
        val oldGroup = inDb as ContactGroup
        ContactRepository.getInstance()!!.contactGroups.remove(oldGroup)
        changes.groupsChanged = true
    }

    override fun matches(received: Any, inDb: Any): Boolean {
        val newGroup = received as PeopleContactGroup
        val oldContact = inDb as ContactGroup
        // A blank resource name never matches, so such a group is always treated as new and passed
        // to add.
        return StringUtils.isNotBlank(newGroup.resourceName) && StringUtils.equals(
            newGroup.resourceName, oldContact.identifier
        )
    }

    private fun applyRemoteGroup(
        received: PeopleContactGroup,
        contactGroup: ContactGroup
    ) {
        // The comparison must run before the assignments below. Otherwise the fields would already
        // be equal and a changed group would never be flagged.
        if (contactGroup.title!=received.name ||
            contactGroup.content!=received.formattedName ||
            contactGroup.updated!=received.metadata?.updateTime) {
            changes.groupsChanged = true
        }

        contactGroup.title = received.name
        contactGroup.updated = received.metadata?.updateTime
        contactGroup.content = received.formattedName

        // The group belongs to the account being synced; its type from the feed decides later
        // whether it counts as a system group.
        contactGroup.fkAccount = contactSync.account.pk
        contactGroup.systemGroup = received.groupType

    }
}
