/*
 * Supplies the text of an item that CamelCaseFilter matches against.
 */
package com.prilelia.desktop.view

interface ItemTextProvider<in T> {

    fun convert(item : T): String

}
