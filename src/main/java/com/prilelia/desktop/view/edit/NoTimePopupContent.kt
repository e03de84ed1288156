package com.prilelia.desktop.view.edit

import java.util.ResourceBundle
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority

/** Subclass which adds a "No time" entry as the first row of the popup. */
class NoTimePopupContent(comboBox: ComboBox<String>, private val bundle: ResourceBundle): TimeComboBoxSkin(comboBox) {
    init {
        rowOffset = 1  // row 0 holds the "No time" label
    }

    override fun getPopupContent(): Node {
        val grid = super.getPopupContent() as GridPane
        val label = Label(bundle.getString("notime"))
        label.maxWidth = Double.MAX_VALUE
        label.alignment = Pos.CENTER
        label.padding = Insets(4.0)
        label.styleClass.add("time-cell")
        // Clicking the label clears the combo box value and hides the popup.
        label.setOnMouseClicked(ClearAndHideHandler(this))
        grid.add(label, 0, 0)
        // The label spans eight columns of the top row, which rowOffset keeps free of time cells.
        GridPane.setColumnSpan(label, 8)
        GridPane.setHgrow(label, Priority.ALWAYS)
        return grid
    }

}
