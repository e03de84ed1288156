/*
 * Editing is switched on in the constructor, so it holds from the moment the skin is installed.
 */
package com.prilelia.desktop.view.edit

import javafx.scene.control.ComboBox
import javafx.scene.control.skin.ComboBoxListViewSkin

/**
 * Skin that makes the combo box editable: the typed text becomes its value.
 */
class EditableComboBoxSkin<T>(comboBox: ComboBox<T>) : ComboBoxListViewSkin<T>(comboBox) {
    init {
        comboBox.isEditable = true
    }
}
