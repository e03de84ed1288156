/*
 * Comparator for colour keys that trims each key before trying to read it as a number, so " 7"
 * counts as 7.
 */
package com.prilelia.desktop.view.edit

/**
 * Orders colour codes as numbers where they are numbers ("2" before "10"), else as text.
 */
class ColorKeyComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val x = a.trim().toIntOrNull()
        val y = b.trim().toIntOrNull()
        return when {
            x != null && y != null -> x.compareTo(y)
            // Numbers always sort before text, so "3" comes before "red"; two texts compare
            // untrimmed.
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }
}
