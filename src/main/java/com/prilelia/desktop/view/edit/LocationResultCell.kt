/*
 * Shows each LocationResult as a two-line graphic, with the name styled as a list title above the
 * type styled as a subtitle.
 */
package com.prilelia.desktop.view.edit

import javafx.scene.control.ListCell
import javafx.scene.layout.VBox
import javafx.scene.text.Text

class LocationResultCell : ListCell<LocationResult>() {
    override fun updateItem(locationResult: LocationResult?, b: Boolean) {
        super.updateItem(locationResult, b)

        // Recycled cells can turn empty, and they must drop the previous VBox or an old result
        // would stay visible.
        if (b) {
            text = null
            graphic = null
            return
        }

        text = null

        val name = Text(locationResult!!.name)
        name.styleClass.add("listitemtitle")

        val type = Text(locationResult.type)
        type.styleClass.add("subtitle")

        graphic = VBox(name, type)
    }
}
