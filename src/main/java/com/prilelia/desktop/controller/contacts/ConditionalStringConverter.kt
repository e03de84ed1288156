package com.prilelia.desktop.controller.contacts

import javafx.util.StringConverter

/**
 * Convert a string if it is contained in a set.
 */
class ConditionalStringConverter(private val values: Set<String>, private val mapper: (String)->String) : StringConverter<String>() {
  override fun toString(value: String?): String {
    // Only values in the set go through mapper. Other values are shown unchanged, and null is
    // shown as "".
    return if (value != null && values.contains(value)) mapper(value) else value ?: ""
  }

  override fun fromString(string: String?): String? {
    // Text is returned unchanged, so typed custom values pass straight through.
    return string
  }
}
