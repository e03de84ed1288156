/*
 * Replaces the combo box's button cell when the skin is created, so the closed box shows the
 * selection through the NodeUpdater's text and node styling, as the list rows can.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.view.NodeUpdater
import javafx.scene.control.ComboBox
import javafx.scene.control.ListCell
import javafx.scene.control.skin.ComboBoxListViewSkin

/**
 * Combo box skin whose button shows the selected item as the updater formats and styles it.
 */
class ComboBoxSkin<T>(comboBox: ComboBox<T>, private val updater: NodeUpdater) : ComboBoxListViewSkin<T>(comboBox) {
    init {
        comboBox.buttonCell = object : ListCell<T>() {
            override fun updateItem(item: T?, empty: Boolean) {
                super.updateItem(item, empty)
                text = if (empty) null else updater.toString(item)
                // An empty cell passes null, so the updater can reset styling left over from an
                // item the reused cell showed before.
                updater.updateNode(this, if (empty) null else item)
            }
        }
    }
}
