/*
 * Receives an item chosen in a SearchableListView, together with that list.
 */
package com.prilelia.desktop.view

interface SelectionListener<T> {

    fun onSelected(item: T, list: SearchableListView<T>)

}
