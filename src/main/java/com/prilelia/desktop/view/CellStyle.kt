/*
 * Holds how many description lines a cell shows, plus an optional font and color; withFont and
 * withColor return new instances that keep the line count.
 */
package com.prilelia.desktop.view

import javafx.scene.text.Font

class CellStyle(showXLinesOfDescription: Int) {
    @JvmField
    internal val linesToShow: Int = showXLinesOfDescription
    var font: Font? = null
    var color: Int? = null

    constructor(showXLinesOfDescription: Int, font: Font?, color: Int?) : this(showXLinesOfDescription) {
        this.font = font
        this.color = color
    }

    /**
     * Copies that differ in font or color, so the shared instances below stay unchanged.
     */
    fun withFont(font: Font?): CellStyle = CellStyle(linesToShow, font, color)

    fun withColor(color: Int?): CellStyle = CellStyle(linesToShow, font, color)

    companion object {
        @JvmStatic
        val showNone = CellStyle(0)
        // Shared instances; their font and color are settable vars, so changing them through the
        // setters would affect every user.
        val showAll = CellStyle(-1)
    }
}
