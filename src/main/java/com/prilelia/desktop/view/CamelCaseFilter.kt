/*
 * Passes an item only when every camel-case piece of the filter text occurs in the item's text,
 * ignoring case and in order. Each piece is searched from the end of the previous match. Blank or
 * null filter text passes every item.
 */
package com.prilelia.desktop.view

import java.util.function.Predicate

import org.apache.commons.lang.StringUtils

// Each camel-case part of the filter text must occur in the item text, in order
class CamelCaseFilter<T>(private val text: String?, private val converter: ItemTextProvider<T>) :
    Predicate<T> {
    override fun test(t: T): Boolean {
        if (StringUtils.isBlank(text)) {
            return true
        }
        var from = 0
        val filterParts = StringUtils.splitByCharacterTypeCamelCase(text)
        val itemText: String = converter.convert(t)
        for (part in filterParts) {
            // For example, "FoBa" splits to "Fo" and "Ba". Against "FooBar", "Fo" is found at 0,
            // so from becomes 2. "Ba" is then found at 3, so the item passes.
            val result: Int = StringUtils.indexOfIgnoreCase(itemText, part, from)
            if (result == -1) {
                from = -1
                break
            }
            from = result + part.length
        }

        return if (from != -1) {
            true
        } else {
            false
        }
    }
}
