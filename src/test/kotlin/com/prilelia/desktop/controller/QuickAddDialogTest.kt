/*
 * Checks that the quick-add dialog turns a free-text sentence into an event draft by way of a
 * parser server run from stubs/server.py. One server process is shared by every test in the class:
 * startStubs starts it once and publishes its address, and stopStubs ends it. The test types a
 * sentence and presses OK. It then reads the resulting draft from the recorded createEvent call
 * rather than from the database.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.network.contacts.CalendarEventDraft
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.ViewTestSupport.fx
import java.util.Calendar
import java.util.TimeZone
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.stage.Stage
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class QuickAddDialogTest {

    companion object {
        private var stubs: Process? = null

        @BeforeAll
        @JvmStatic
        fun startStubs() {
            val process = ProcessBuilder("python3", "stubs/server.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            stubs = process
            // The server's first stdout line announces its address. The text after the first "on "
            // becomes the property that the application reads for the server location.
            System.setProperty("prilelia.stubsurl", process.inputStream.bufferedReader().readLine().substringAfter("on ").trim())
        }

        @AfterAll
        @JvmStatic
        fun stopStubs() {
            stubs?.destroy()
        }
    }

    @Test
    fun aSentenceBecomesADraftThroughTheParserServer() {
        val calls = ViewTestSupport.Calls()
        val actions = ViewTestSupport.actionsManager(calls)
        ViewTestSupport.newDatabase()
        val data = ViewTestSupport.calendarData(actions)
        PropertyUtils.setProperty("generaltimezone", "Europe/Berlin")
        fx {
            val loader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/quickadd.fxml"), ViewTestSupport.bundle)
            val root = loader.load<Parent>()
            val dialog = loader.getController<QuickAddDialog>()
            dialog.setProgramSettings(ViewTestSupport.context(data, actions))
            Stage().apply { scene = Scene(root) }.show()
            dialog.tfText.text = "Lunch with Bob tomorrow at 1pm at Cafe Roma"
            dialog.onOK(javafx.event.ActionEvent())
        }
        // calls records action invocations as name and argument-list pairs. The draft is the
        // second argument of the one createEvent call, and single() fails if there are none or
        // several.
        val draft = calls.single { it.first == "createEvent" }.second[1] as CalendarEventDraft
        assertEquals("Lunch with Bob", draft.title)
        assertEquals("Cafe Roma", draft.location)
        // The expected start is built in the configured zone: the current day plus one, at
        // 13:00:00.000, which matches "tomorrow at 1pm". It is derived from the current clock in
        // the same way, so the assertion holds on any day.
        val expected = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"))
        expected.add(Calendar.DAY_OF_MONTH, 1)
        expected.set(Calendar.HOUR_OF_DAY, 13)
        expected.set(Calendar.MINUTE, 0)
        expected.set(Calendar.SECOND, 0)
        expected.set(Calendar.MILLISECOND, 0)
        assertEquals(expected.time, draft.start)
    }
}
