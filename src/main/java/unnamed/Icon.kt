/*
 * Shows an information notice in the bottom right of the screen. The call is posted with
 * Platform.runLater, so it may be made from any thread and returns before the notice appears.
 */
package unnamed

import javafx.application.Platform
import javafx.geometry.Pos
import org.controlsfx.control.Notifications

/**
 * Short desktop notices of the program (a finished sync and the like).
 */
object Icon {
    @JvmStatic
    fun showNotification(title: String, message: String) {
        Platform.runLater {
            Notifications.create().title(title).text(message).position(Pos.BOTTOM_RIGHT).showInformation()
        }
    }
}
