/*
 * Builds ListView cells that label each SetupCalDAVAccountController.AccountOptions entry with its
 * displayName, so the list shows readable names rather than the enum's own toString.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.SetupCalDAVAccountController
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

/**
 * Class for rendering the cells of the entries.
 */
class AccountOptionsCellFactory : Callback<ListView<SetupCalDAVAccountController.AccountOptions>, ListCell<SetupCalDAVAccountController.AccountOptions>> {

    override fun call(param: ListView<SetupCalDAVAccountController.AccountOptions>?): ListCell<SetupCalDAVAccountController.AccountOptions> {
        return object : ListCell<SetupCalDAVAccountController.AccountOptions>() {
            override fun updateItem(item: SetupCalDAVAccountController.AccountOptions?, empty: Boolean) {
                super.updateItem(item, empty)
                // Empty cells must clear their text, or a recycled cell keeps showing a stale
                // name; a null item also leaves the cell blank.
                text = if (empty) null else item?.displayName
            }
        }
    }
}
