package com.prilelia.desktop.model.archive

import java.io.File
import org.apache.commons.lang3.StringUtils

class SanitizedFile(file: File) {
    val file: File

    init {
        this.file = file
    }

    companion object {
        // Replaces every character that is not safe in a file name with an underscore.
        @JvmStatic
        fun sanitize(url: String?): String {
            // Each disallowed character becomes one underscore, e.g. "a b/c.txt" gives
            // "a_b_c.txt".
            return StringUtils.replaceAll(url, "[^a-zA-Z0-9-_\\.]", "_")
        }
    }
}
