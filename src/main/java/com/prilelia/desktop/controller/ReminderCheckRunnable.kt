/*
 * Reads the active notifications on the calling thread, then moves all window work to the JavaFX
 * application thread through Platform.runLater. The window and its list controller are built from
 * notificationlist.fxml only on the first run and kept on the Controller, so later runs only
 * refill the list and show the same stage.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.stage.Stage

/**
 * Shows the reminder window with the active notifications; with showAlways also when there is
 * none (the Show reminders command).
 */
class ReminderCheckRunnable(private val controller: Controller, private val showAlways: Boolean) : Runnable {
    override fun run() {
        val notifications = controller.calendarData.notificationsManager.getActiveNotifications()
        if (notifications.isEmpty() && !showAlways) {
            return
        }
        Platform.runLater {
            // reminderStage and notificationListController are set in the same block, so a
            // non-null stage means the list controller from that load is already in place.
            if (controller.reminderStage == null) {
                val loader = FXMLLoader(Controller::class.java.getResource("notificationlist.fxml"), controller.resourceBundle)
                val root: Parent = loader.load()
                controller.notificationListController = loader.getController()
                controller.notificationListController.setController(controller)
                val stage = Stage()
                stage.title = controller.resourceBundle.getString("reminders")
                val scene = Scene(root)
                DialogUtils.styleScene(scene)
                stage.scene = scene
                controller.reminderStage = stage
            }
            controller.notificationListController.setNotifications(notifications)
            controller.showReminderWindow()
        }
    }
}
