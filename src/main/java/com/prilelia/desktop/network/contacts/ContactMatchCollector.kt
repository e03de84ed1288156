/*
 * Search sink that collects every contact offered to it and ignores the search text.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.edit.ContactSearchSink

class ContactMatchCollector : ContactSearchSink<ContactEntry> {
    override fun addMatchingContactObjects(
        contact: ContactEntry,
        matchingUserPictures: MutableList<ContactEntry>?,
        searchText: String?
    ) {
        // A null target list means the contact is simply not collected.
        matchingUserPictures?.add(contact)
    }
}
