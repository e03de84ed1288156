/*
 * Adapts a sync listener callback into a notification of the actions manager's sync listeners.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.application.Platform

/**
 * Tells the actions manager's sync listeners (the account dialogs waiting for the first sync of a
 * new account) when a calendar sync of the controller has finished.
 */
class PrimaryKeyed(private val controller: AccountSyncController, private val programSettings: ViewContext) : SyncListener {
    override fun syncFinished(success: Boolean, firstWriteBehindError: String?, justDefaultCalendars: Boolean, dataStoreWriteBehind: Exception?,
                              duringLogin: Boolean, executer: Any?, vararg syncFlags: SyncFlag) {
        // The notification is posted to the JavaFX thread; none of the callback's arguments,
        // success included, affect it.
        Platform.runLater { programSettings.actionsManager.syncListeners.notifyListeners() }
    }
}
