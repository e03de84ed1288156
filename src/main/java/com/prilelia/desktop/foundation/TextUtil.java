/*
 * Joins a text and a line with exactly one line break between them.
 */
package com.prilelia.desktop.foundation;

/**
 * Text helpers.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /** Adds the line to the text, on a new line when the text is not empty. */
    public static String append(String text, String line) {
        if (text == null || text.isEmpty()) {
            return line;
        }
        // An existing trailing break is reused: "a\n" or "a" followed by "b" both give "a\nb".
        return text.endsWith("\n") ? text + line : text + "\n" + line;
    }
}
