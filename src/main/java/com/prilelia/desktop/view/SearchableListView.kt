/*
 * Wires a text field and a list view into a filterable picker. Each change to the field's text
 * replaces the filtered list's predicate with a new CamelCaseFilter. Enter or Down in the field
 * and a click or Enter in the list all route the chosen item through notifySelected to the
 * SelectionListener.
 */
package com.prilelia.desktop.view

import com.sun.javafx.collections.ObservableListWrapper
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.scene.control.ListView
import javafx.scene.control.TextField

class SearchableListView<T>(
    list: ObservableList<T>,
    stringConverter: ItemTextProvider<T>,
    private val selectionListener: SelectionListener<T>,
    private val textField: TextField,
    val listView: ListView<T>
) {

    var filteredList: FilteredList<T>

    init {
        filteredList = FilteredList(ObservableListWrapper(list))
        textField.textProperty().addListener { _, _, newValue -> filteredList.predicate = CamelCaseFilter(newValue, stringConverter) }
        textField.onKeyPressed = FilterFieldKeyHandler(this)
        listView.items = filteredList
        listView.onMouseClicked = ListClickSelectHandler(this)
        listView.onKeyPressed = ListEnterSelectHandler(this)
        textField.requestFocus()
    }

    fun notifySelected(item: T) {
        selectionListener.onSelected(item, this)
    }

    fun setItems(items: ObservableList<T>) {
        // A new FilteredList has no predicate, so every item shows until the field's text next
        // changes. The text listener reads this property, so later filtering applies to the new
        // list.
        filteredList = FilteredList(ObservableListWrapper(items))
        listView.items = filteredList
    }
}
