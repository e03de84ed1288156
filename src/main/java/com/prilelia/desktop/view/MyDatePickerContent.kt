/*
 * Builds a VBox with a header row above an empty GridPane. The header holds a previous-month
 * button, month label and next-month button, then a spacer pane, then two ">" buttons around a
 * year label. Only layout is set up here.
 */
package com.prilelia.desktop.view

import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox

class MyDatePickerContent : VBox(){
    private val prevMonthButton = Button("<")
    private val monthLabel = Label()
    private val nextMonthButton = Button(">")
    private val nextYearButton = Button(">")
    private val yearLabel = Label()
    private val nextYearFastButton = Button(">")

    init {
        // The empty Pane separates the month controls from the year controls in the header.
        val pane = Pane()
        val header = HBox(
            prevMonthButton,
            monthLabel,
            nextMonthButton,
            pane,
            nextYearButton,
            yearLabel,
            nextYearFastButton)
        children.add(header)

        val grid = GridPane()
        children.add(grid)
    }
}
