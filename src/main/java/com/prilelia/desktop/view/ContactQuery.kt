package com.prilelia.desktop.view

import javafx.collections.FXCollections
import javafx.collections.ObservableList

/**
 * A search for contacts: the typed text and the list the found suggestions go into.
 */
class ContactQuery<T>(val searchText: String, val contacts: ObservableList<T> = FXCollections.observableArrayList())
