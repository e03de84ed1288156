/*
 * Checks the CSV export end to end. The test creates two timed events and one all-day event across
 * two calendars and two days, then loads the export dialog from FXML on the FX thread. It unchecks
 * one calendar and writes the CSV for a one-day range into a string. The assertions read the
 * semicolon-separated columns: the header, one timed event's full row, the all-day event's end
 * date, and which titles were exported at all.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.persistency.DateFormats
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.TestData
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.ViewTestSupport.fx
import java.io.PrintWriter
import java.io.StringWriter
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ExportControllerTest {

    @Test
    fun csvHasDateBeforeTimeAndLeavesOutUncheckedCalendars() {
        ViewTestSupport.newDatabase()
        val actions = ViewTestSupport.actionsManager()
        val data = ViewTestSupport.calendarData(actions)
        PropertyUtils.setProperty("generaltimezone", "UTC")
        data.refresh()
        val work = TestData.calendar(data, "Work")
        val home = TestData.calendar(data, "Home")
        val day = data.getDayStart(java.util.Date(1709510400000L)) // 2024-03-04
        // The description contains a newline and a semicolon. The expected row shows them written
        // as a backslash and a comma, so the row stays on one line with the same column count.
        TestData.event(data, work, "Review", TestData.hours(data, day, 9.0), TestData.hours(data, day, 10.5), "Room 1", "line one\nline; two")
        TestData.event(data, home, "Dentist", TestData.hours(data, day, 15.0), TestData.hours(data, day, 16.0))
        TestData.allDayEvent(data, work, "Trip", data.addDays(1, day))

        val out = StringWriter()
        fx {
            val loader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/export.fxml"), ViewTestSupport.bundle)
            loader.load<Parent>()
            // Program settings are applied before the calendar checkbox list is touched.
            val controller = loader.getController<ExportController>()
            controller.setProgramSettings(ViewTestSupport.context(data, actions))
            // Unchecking a calendar stores it as excluded; its events are not exported.
            controller.checkComboBoxCalendars.checkModel.clearCheck(controller.checkComboBoxCalendars.items.single { it.pk == home.pk })
            controller.createCSV(PrintWriter(out), day, data.addDays(1, day))
        }
        // Blank lines are dropped, so index 0 is the header and the data rows follow in output
        // order.
        val lines = out.toString().lines().filter { it.isNotEmpty() }
        assertEquals("Start date;Start time;End date;End time;Duration (min);Title;Calendar;Location;Description;", lines[0])
        val dateFormat = DateFormats.getDateFormat(data.getTimeZone())
        val date = dateFormat.format(day)
        val nextDate = dateFormat.format(data.addDays(1, day))
        val time = { h: Double -> data.getTimeFormat().format(TestData.hours(data, day, h)) }
        // Duration 90 is the 9:00 to 10:30 span in minutes. Dates and times are expected in the
        // same formatters the application uses, so the row matches whatever the format settings
        // are.
        assertEquals("$date;${time(9.0)};$date;${time(10.5)};90;Review;Work;Room 1;line one\\line, two;", lines[1])
        // An all-day end is the last covered day, not the next midnight.
        assertEquals(nextDate, lines[2].split(";")[2])
        // Column 5 is the title. Dentist is missing because its calendar was unchecked.
        assertEquals(listOf("Review", "Trip"), lines.drop(1).map { it.split(";")[5] })
    }
}
