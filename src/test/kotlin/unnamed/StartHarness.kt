package unnamed

import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.IconsView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javafx.application.Application
import javafx.application.Platform
import javafx.stage.Stage
import javafx.stage.Window

/**
 * Starts the program with the given arguments, as its own process does, and prints twice a second
 * what a user would see: whether the main window shows, the Buy button, the view buttons, the
 * stored licence state, the entries of the icon chooser and the titles of the open windows.
 */
object StartHarness {
    @JvmStatic
    fun main(args: Array<String>) {
        Thread { Application.launch(PrileLia::class.java, *args) }.start()
        while (true) {
            Thread.sleep(500)
            val latch = CountDownLatch(1)
            var line = ""
            try {
                Platform.runLater {
                    line = try {
                        report()
                    } catch (e: Exception) {
                        "error=$e"
                    }
                    latch.countDown()
                }
            } catch (e: IllegalStateException) {
                continue
            }
            if (latch.await(5, TimeUnit.SECONDS)) {
                println("STATE $line")
            }
        }
    }

    private fun report(): String {
        val controller = Controller.controllerWindow ?: return "main=false"
        val windows = Window.getWindows().filter { it.isShowing }.map { (it as? Stage)?.title ?: "" }
        return "main=${Controller.primaryStage?.isShowing == true};buy=${controller.buttonBuy.isVisible};" +
                "views=${controller.calendarViewButtons.size};lstat=${PropertyUtils.getIntegerProperty("lstat", -1)};" +
                "icons=${IconsView({ _, _, _ -> }, null).children.size};windows=${windows.joinToString("|")}"
    }
}
