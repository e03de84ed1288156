/*
 * Creates ListView cells that show a Keyword's name.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.Keyword
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

class KeywordCellFactory : Callback<ListView<Keyword>, ListCell<Keyword>> {

    override fun call(param: ListView<Keyword>?): ListCell<Keyword> {
        return object : ListCell<Keyword>() {
            override fun updateItem(item: Keyword?, empty: Boolean) {
                super.updateItem(item, empty)
                // Clearing the text of empty cells stops recycled cells from showing a previous
                // keyword; a null item also leaves the cell blank.
                text = if (empty) null else item?.name
            }
        }
    }
}
