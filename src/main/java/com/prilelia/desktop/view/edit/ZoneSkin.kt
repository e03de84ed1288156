/*
 * Makes the zone combo editable so any id can be typed, and shows 15 rows at a time.
 */
package com.prilelia.desktop.view.edit

import java.time.ZoneId
import javafx.scene.control.ComboBox
import javafx.scene.control.skin.ComboBoxListViewSkin

/**
 * Skin of an editable time zone combo box: the list offers the known zone ids, sorted.
 */
class ZoneSkin(comboBox: ComboBox<String>) : ComboBoxListViewSkin<String>(comboBox) {
    init {
        comboBox.isEditable = true
        // The zone list is filled only when the combo is empty, so items a caller already set are
        // kept.
        if (comboBox.items.isEmpty()) {
            comboBox.items.setAll(ZoneId.getAvailableZoneIds().sorted())
        }
        comboBox.visibleRowCount = 15
    }
}
