/*
 * Shows allowed strings through the mapper, and others or a null mapping as the raw value, null as
 * empty; parsing returns the text unchanged.
 */
package com.prilelia.desktop.view

import javafx.util.StringConverter

class MappingStringConverter internal constructor(private val allowedValues: Set<String>,
                             private val mapper: (String) -> String?): StringConverter<String>() {

    override fun toString(value: String?): String = value?.takeIf { allowedValues.contains(it) }?.let(mapper) ?: value ?: ""

    override fun fromString(string: String?): String? = string

}
