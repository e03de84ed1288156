/*
 * Converts between MIME types and file suffixes and splits semicolon-separated, URL-encoded lists.
 * The reverse map is built lazily on first lookup, from mimeToSuffix plus a jpeg alias.
 */
package com.prilelia.common.sync

import java.net.URLDecoder

import org.apache.commons.lang.StringUtils

object MimeTypes {
    @JvmStatic
    fun splitAndDecode(s: String?): List<String> {
        if (s == null) {
            return listOf()
        }
        // For example, "a;%20;b" decodes to "a", " ", "b", and the blank entry is dropped, giving
        // [a, b]. A "+" decodes to a space.
        return s.split(";").map { URLDecoder.decode(it, "utf-8") }.filter { !StringUtils.isBlank(it) }
    }

    /**
     * Mapping from mime type to file ending. This mapping is lowercase.
     */
    private val mimeToSuffix = mapOf(
            "image/jpg" to "jpg",
            "image/jpeg" to "jpg",
            "image/png" to "png",
            "application/pdf" to "pdf",
            "video/mp4" to "mp4",
            "audio/wav" to "wav")

    /**
     * Mapping from suffix to mime type.
     */
    private val suffixToMime = lazy { buildSuffixToMime() }

    private val suffixToMimeMap: Map<String, String>
        get() = suffixToMime.value

    @JvmStatic
    fun suffixForMime(mimeType: String): String? {
        // Lowercases the input, so "IMAGE/PNG" gives "png". Unknown types give null.
        return mimeToSuffix[mimeType.lowercase()]
    }

    fun mimeForSuffix(suffix: String): String? {
        // The suffix is not lowercased, so "PNG" misses and falls back to application/binary. This
        // method never returns null.
        return suffixToMimeMap[suffix] ?: "application/binary"
    }

    fun findMimeForSuffix(suffix: String): String? {
        // Unlike mimeForSuffix, an unknown suffix gives null.
        return suffixToMimeMap[suffix]
    }

    /**
     * Builds the map of suffixToMime from mimeToSuffix.
     */
    private fun buildSuffixToMime(): Map<String, String> {
        // "jpg" ends up mapped to "image/jpeg", while the alias "jpeg" maps to "image/jpg".
        val result: MutableMap<String, String> = LinkedHashMap()
        for ((key, value) in mimeToSuffix.entries) {
            // Puts overwrite existing entries, meaning that we get the last mime-type for each suffix
            result[value] = key.lowercase()
        }
        // This one is needed for the suffix "jpeg", which is an alias and would not occur in mimeToSuffix
        result["jpeg"] = "image/jpg"
        return result
    }
}
