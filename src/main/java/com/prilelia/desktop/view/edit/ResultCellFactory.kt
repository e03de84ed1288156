/*
 * Supplies the cells of a list view of location results: each call returns a new
 * LocationResultCell, and the list view passed in is not used.
 */
package com.prilelia.desktop.view.edit

import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

/**
 * Cells of the location search results.
 */
class ResultCellFactory : Callback<ListView<LocationResult>, ListCell<LocationResult>> {
    override fun call(param: ListView<LocationResult>?): ListCell<LocationResult> = LocationResultCell()
}
