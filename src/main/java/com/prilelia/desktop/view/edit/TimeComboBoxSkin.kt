/*
 * Replaces the combo box's list popup with a grid of 48 clickable labels, built the first time the
 * popup is asked for. Choosing a label writes its formatted time as the combo's value and hides
 * the popup. Because the grid is cached, rowOffset only has an effect if it is set before the
 * popup first opens.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.DateUtils
import java.time.LocalTime
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.skin.ComboBoxListViewSkin
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority

/**
 * Skin of an editable time combo box whose popup is a grid of the times of the day in half-hour
 * steps, eight to a row; clicking a time puts it into the combo box and closes the popup. Rows
 * before rowOffset stay free for subclasses.
 */
open class TimeComboBoxSkin(val comboBox: ComboBox<String>) : ComboBoxListViewSkin<String>(comboBox) {

    var rowOffset = 0

    private var grid: GridPane? = null

    init {
        comboBox.isEditable = true
    }

    override fun getPopupContent(): Node {
        // The grid is built once and then reused on every later opening.
        grid?.let { return it }
        val formatter = DateUtils.getTimeFormatter()
        val g = GridPane()
        g.hgap = 2.0
        g.vgap = 2.0
        g.padding = Insets(4.0)
        g.styleClass.add("time-grid")
        for (i in 0 until 48) {
            // i / 2 gives the hour and (i % 2) * 30 the minute. For example, i = 13 gives 6:30,
            // shown in the application's time format.
            val text = formatter.format(LocalTime.of(i / 2, (i % 2) * 30))
            val cell = Label(text)
            cell.maxWidth = Double.MAX_VALUE
            cell.alignment = Pos.CENTER
            cell.padding = Insets(4.0)
            cell.styleClass.add("time-cell")
            cell.setOnMouseClicked {
                comboBox.value = text
                hide()
            }
            GridPane.setHgrow(cell, Priority.ALWAYS)
            // Eight columns per row. For example, i = 13 goes to column 5 and row rowOffset + 1,
            // so the 48 times fill six rows.
            g.add(cell, i % 8, rowOffset + i / 8)
        }
        grid = g
        return g
    }
}
