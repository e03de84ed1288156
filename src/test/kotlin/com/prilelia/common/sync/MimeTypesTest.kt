/*
 * Checks how MimeTypes splits and decodes lists and maps between suffixes and mime types in both
 * directions. It also checks how BoundedList drops its oldest entries.
 */
package com.prilelia.common.sync

import com.prilelia.common.account.BoundedList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class MimeTypesTest {

    @Test
    fun splitDecodesAndDropsBlankParts() {
        // The text is split on ';' and each part is then URL-decoded. + becomes a space, and %3B
        // becomes a semicolon that no longer splits. Empty parts and parts of only spaces are
        // dropped, and null gives an empty list.
        assertEquals(listOf("a b", "c;d"), MimeTypes.splitAndDecode("a+b;;%20;c%3Bd"))
        assertEquals(emptyList<String>(), MimeTypes.splitAndDecode(null))
    }

    @Test
    fun suffixAndMimeMapBothWays() {
        // The mime lookup ignores case. For an unknown suffix, mimeForSuffix falls back to
        // application/binary while findMimeForSuffix returns null, and jpeg maps to image/jpg.
        assertEquals("jpg", MimeTypes.suffixForMime("IMAGE/JPEG"))
        assertNull(MimeTypes.suffixForMime("text/plain"))
        assertEquals("image/jpeg", MimeTypes.mimeForSuffix("jpg"))
        assertEquals("image/jpg", MimeTypes.findMimeForSuffix("jpeg"))
        assertEquals("application/binary", MimeTypes.mimeForSuffix("xyz"))
        assertNull(MimeTypes.findMimeForSuffix("xyz"))
    }

    @Test
    fun boundedListDropsOldestEntries() {
        // With capacity 3, adding 1 to 4 drops 1. addAll of 5 and 6 keeps 4, 5, 6. addAll of four
        // numbers keeps only the last three: 8, 9, 10.
        val list = BoundedList(3, mutableListOf<Int>())
        (1..4).forEach { list.add(it) }
        assertEquals(listOf(2, 3, 4), list.toList())
        list.addAll(listOf(5, 6))
        assertEquals(listOf(4, 5, 6), list.toList())
        list.addAll(listOf(7, 8, 9, 10))
        assertEquals(listOf(8, 9, 10), list.toList())
    }
}
