/*
 * Checks CamelCaseFilter with an ItemTextProvider that returns each string unchanged, so the
 * filter works on the raw text.
 */
package com.prilelia.desktop.view

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CamelCaseFilterTest {

    private val identity = object : ItemTextProvider<String> {
        override fun convert(item: String) = item
    }

    @Test
    fun camelCasePartsMatchInOrder() {
        // The pattern parts must match in order: Go then Ca fits, reversed order or an unmatched
        // part fails, and a blank pattern accepts anything.
        assertTrue(CamelCaseFilter("GoCa", identity).test("Google Calendar"))
        assertFalse(CamelCaseFilter("CaGo", identity).test("Google Calendar"))
        assertFalse(CamelCaseFilter("GoX", identity).test("Google Calendar"))
        assertTrue(CamelCaseFilter(" ", identity).test("anything"))
    }
}
