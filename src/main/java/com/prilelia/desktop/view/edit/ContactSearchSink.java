/*
 * Callback that lets each contact a search goes through add zero or more results of type T to a
 * shared list.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.view.contacts.ContactEntry;

import java.util.List;

/**
 * Receives the contacts a search goes through: adds the contact, or objects derived from it such
 * as its e-mail addresses, to the list when it matches the search text.
 */
public interface ContactSearchSink<T> {
    void addMatchingContactObjects(ContactEntry contact, List<T> list, String searchText);
}
