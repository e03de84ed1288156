/*
 * Launches the JavaFX program on one thread and listens for commands on standard input on a daemon
 * thread. Every 500 ms the main loop runs nextInSetup and report on the FX thread and prints the
 * result as a STATE line. A CountDownLatch bounds each round at 5 s, so a busy FX thread skips a
 * line instead of blocking the loop.
 */
package unnamed

import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.mails.MailDraft
import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.IconsView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javafx.application.Application
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.stage.Stage
import javafx.stage.Window

/**
 * Starts the program with the given arguments, as its own process does, and prints twice a second
 * what a user would see: whether the main window shows, the Buy button, the view buttons, the
 * stored licence state, the program's account id on its server, the default calendar with its
 * account, the stored mail drafts, the entries of the icon chooser and the titles of the open
 * windows. With -Dharness.setup it goes through the setup dialog as a user would: no Google
 * options ticked, then Next on each page once it is enabled.
 */
object StartHarness {
    @JvmStatic
    fun main(args: Array<String>) {
        // Application.launch blocks until the program exits, so it runs on its own thread.
        Thread { Application.launch(PrileLia::class.java, *args) }.start()
        // "tick KEY" on the standard input ticks that setting's box as the settings pages do, after
        // a full garbage collection; from then on each calendar sync that starts prints "SYNC started".
        Thread {
            System.`in`.bufferedReader().forEachLine { line ->
                if (line.startsWith("tick ")) Platform.runLater {
                    System.gc()
                    // A new listener is added for every tick line.
                    Controller.controllerWindow!!.syncManager.addSyncListener(object : SyncListener {
                        override fun syncStarted(calendar: String?, syncType: SyncType?) = println("SYNC started")
                    })
                    Utils.createCheckBox("", line.substringAfter(' '), false).isSelected = true
                }
            }
        }.apply { isDaemon = true }.start()
        while (true) {
            Thread.sleep(500)
            val latch = CountDownLatch(1)
            var line = ""
            // Platform.runLater throws IllegalStateException until the toolkit has started, and
            // the loop then simply tries again on the next round.
            try {
                Platform.runLater {
                    // Any exception becomes an error= line, so the loop keeps printing.
                    line = try {
                        if (System.getProperty("harness.setup") != null) nextInSetup()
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
                // The latch makes the line written on the FX thread visible here. Nothing is
                // printed when 5 s pass without an answer.
                println("STATE $line")
            }
        }
    }

    private fun nextInSetup() {
        // Returns at once when no Stage titled Setup is showing.
        val setup = Window.getWindows().firstOrNull { it.isShowing && (it as? Stage)?.title == "Setup" } ?: return
        // Unticks every check box on each round, not only the first time.
        setup.scene.root.lookupAll(".check-box").forEach { (it as CheckBox).isSelected = false }
        setup.scene.root.lookupAll(".button").map { it as Button }
                .firstOrNull { it.isVisible && !it.isDisabled && it.id == "buttonNext" }?.fire()
    }

    private fun report(): String {
        // Prints main=false until the controller window exists, and none of the other fields
        // before then.
        val controller = Controller.controllerWindow ?: return "main=false"
        // Windows that are not a Stage, or have no title, are listed as empty titles.
        val windows = Window.getWindows().filter { it.isShowing }.map { (it as? Stage)?.title ?: "" }
        return "main=${Controller.primaryStage?.isShowing == true};buy=${controller.buttonBuy.isVisible};" +
                "views=${controller.calendarViewButtons.size};lstat=${PropertyUtils.getIntegerProperty("lstat", -1)};" +
                "account=${PropertyUtils.getProperty("cgsaccid")};" +
                "calendar=${controller.calendarData.getDefaultCalendar()?.let { "${it.name}/${controller.calendarData.getAccount(it)?.name}" }};" +
                "drafts=${DatabaseAccess.getInstance().findWhere(MailDraft::class.java, "1=1", null).size};" +
                "icons=${IconsView({ _, _, _ -> }, null).children.size};windows=${windows.joinToString("|")}"
    }
}
