/*
 * Converts strings for display: only values in the given set go through the formatter, others show
 * unchanged, and null shows as empty.
 */
package com.prilelia.desktop.controller.contacts

import javafx.util.StringConverter

class FilteredStringConverter internal constructor(
    private val values: Set<String>,
    private val formatter: (String) -> String
) : StringConverter<String>() {

    override fun toString(stringValue: String?): String {
        val safeValue = stringValue ?: ""
        return if (values.contains(stringValue)) { formatter(safeValue) } else { safeValue }
    }

    override fun fromString(string: String?): String? = string

}
