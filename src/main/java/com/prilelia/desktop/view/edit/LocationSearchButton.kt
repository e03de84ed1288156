/*
 * Builds a location search button and places it next to the given node. The icon is a drawn pin in
 * the modern theme or a 14-pixel bitmap otherwise. Clicking it opens the location search dialog
 * and hands it the program settings and the listener that receives the chosen location.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.SceneStyler
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.event.ActionEvent
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Tooltip
import javafx.scene.layout.HBox
import unnamed.StageWindow

class LocationSearchButton(node: Node?, private val programSettings: ViewContext, private val locationSelectedListener: LocationSelectedListener) {
    private val container: HBox;
    init {
        val searchButton = Button();
        if (SceneStyler.isModernTheme()) {
            searchButton.graphic = StageWindow.createModernIcon(
                "M20 10c0 6-8 12-8 12s-8-6-8-12a8 8 0 0 1 16 0z M12 7a3 3 0 1 0 0 6a3 3 0 1 0 0-6z",
                16.0
            )
            searchButton.styleClass.add("edit-icon-button")
        } else {
            searchButton.graphic = EventFormatter.createPlainIcon("location.png")?.also {
                it.fitWidth = 14.0;
                it.fitHeight = 14.0;
            };
        }
        searchButton.tooltip = Tooltip(programSettings.bundle.getString("searchlocation"));

        searchButton.setOnAction { event -> onSearchClicked(event); };

        // With a node, the button is wrapped in place via wrapInPlace; with null, it goes to
        // DialogUtils.wrapInHBox.
        this.container = if (node != null) wrapInPlace(node, searchButton) else DialogUtils.wrapInHBox(node, searchButton);

    }

    private fun onSearchClicked(event: ActionEvent) {
        DialogUtils.openDialog(programSettings.bundle.getString("searchlocation"), "/com/prilelia/desktop/controller/locationsearch.fxml", programSettings, { locationSearchDialog: LocationSearchDialog -> applyDialogSettings(locationSearchDialog) }, true);
    }

    /**
     * Receives the dialog controller from openDialog; the listener is passed through unchanged, so
     * selections reach whoever built this button.
     */
    private fun applyDialogSettings(locationSearchDialog: LocationSearchDialog) {
        locationSearchDialog.setProgramSettings(programSettings);
        locationSearchDialog.locationSelectedListener = locationSelectedListener;
    }
}
