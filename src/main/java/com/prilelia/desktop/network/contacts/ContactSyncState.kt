/*
 * Flags describing what a contact sync changed: the group set, and whether contacts were
 * downloaded.
 */
package com.prilelia.desktop.network.contacts

class ContactSyncState(var groupsChanged: Boolean = false, var downloadedContacts: Boolean = false)
