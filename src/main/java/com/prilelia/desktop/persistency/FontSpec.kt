/*
 * Turns a point size, an optional weight and an optional family into JavaFX CSS; size gives the
 * same point size as a Double.
 */
package com.prilelia.desktop.persistency

import javafx.scene.text.FontWeight

/**
 * A text style read from a "size:0:style:family" setting.
 */
class FontSpec @JvmOverloads constructor(
    val fontSize: Int,
    val fontWeight: FontWeight? = FontWeight.NORMAL,
    val fontFamily: String? = null
) {
    val size: Double
        get() = fontSize.toDouble()

    /**
     * Size 12, BOLD and "Serif" give -fx-font-size: 12pt; -fx-font-weight: 700; -fx-font-family:
     * "Serif";, and a null weight or family leaves out its declaration.
     */
    fun toCss(): String {
        val sb = StringBuilder("-fx-font-size: ${fontSize}pt;")
        if (fontWeight != null) {
            sb.append(" -fx-font-weight: ${fontWeight.weight};")
        }
        if (fontFamily != null) {
            sb.append(" -fx-font-family: \"$fontFamily\";")
        }
        return sb.toString()
    }
}
