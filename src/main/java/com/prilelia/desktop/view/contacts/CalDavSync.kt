/*
 * Takes a loaded contact list for one group and shows it in the contact list, filtered by the
 * current search, unless another group has been selected by then.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactGroup
import io.reactivex.functions.Consumer
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList

/**
 * Receives the loaded contacts of a group and shows them in the list, filtered by the current
 * search. A result for a group that is no longer selected is dropped.
 */
internal class CalDavSync(private val view: ContactListView, private val group: ContactGroup) : Consumer<ObservableList<Contact>> {
    override fun accept(contacts: ObservableList<Contact>) {
        // Compared by identity, so only the same group instance passes.
        if (view.comboBoxContactGroup.value !== group) {
            return
        }
        val filtered = FilteredList(contacts)
        view.filteredContacts = filtered
        // The filter is applied before the list gets the items, so unfiltered contacts are never
        // shown.
        view.applySearchFilter()
        view.listViewContacts.items = filtered
    }
}
