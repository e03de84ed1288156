/*
 * Rewrites the stored layout in one transaction. After that call returns, it reloads the layout
 * from the database on the JavaFX application thread, where scene-graph nodes may be changed.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.persistency.DatabaseAccess
import javafx.application.Platform

/**
 * Puts the e-mails list module above the detail pane in the stored layout (one transaction,
 * DetailPaneLayoutTransaction) and shows the layout again.
 */
class DetailPaneLayoutTask(private val controller: Controller) : Runnable {
    override fun run() {
        DatabaseAccess.getInstance().runTransaction(DetailPaneLayoutTransaction(this))
        Platform.runLater {
            controller.modularLayout.loadLayoutFromDatabase()
        }
    }
}
