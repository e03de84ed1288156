/*
 * Opens a DayView on a fresh database the way the main window does and checks its layout: two
 * overlapping timed events at their hour positions, an all-day event in the header list, and
 * nothing from the next day. It also checks that setting the date property switches the view to
 * the next day. The second test drags an event to another hour, fires the drop menu's move button
 * and checks the stored start time. Node access runs inside fx, and waitUntil polls until layout
 * has finished.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.view.ViewTestSupport.descendants
import com.prilelia.desktop.view.ViewTestSupport.fx
import com.prilelia.desktop.view.ViewTestSupport.waitUntil
import com.prilelia.desktop.view.day.DayView
import com.prilelia.desktop.view.day.DayViewSingleEvent
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.control.Button
import javafx.scene.control.Labeled
import javafx.scene.layout.Region
import javafx.scene.paint.Color
import javafx.scene.text.Text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Date

/**
 * The day view as the main window opens it: the stored events of its day at their times in their
 * calendar's colour, the all-day events in the header list, nothing of other days; a dragged event
 * moves to the hour where it is dropped.
 */
class DayViewTest {

    /**
     * Collects text from labeled controls and Text nodes, so the checks work whichever of the two
     * shows an item.
     */
    private fun texts(node: javafx.scene.Node): List<String> = descendants(node).mapNotNull {
        when (it) {
            is Labeled -> it.text
            is Text -> it.text
            else -> null
        }
    }

    private fun open(data: CalendarData, actions: CalendarActionsManager, date: SimpleObjectProperty<Date>): DayView = fx {
        val v = DayView(ViewTestSupport.bundle, ViewTestSupport.context(data, actions))
        v.setCalendarActionsManager(actions)
        v.setCalendarData(data)
        v.setSelectedDayProperty(actions.selectedDayProperty())
        v.setStartDate(date)
        v
    }

    @Test
    fun storedEventsShowOnTheirDayAtTheirTimes() {
        ViewTestSupport.newDatabase()
        val actions = ViewTestSupport.actionsManager()
        val data = ViewTestSupport.calendarData(actions)
        val calendar = TestData.calendar(data, "Work")
        // Two days after today, so the next-day event is also a future day.
        val day = data.addDays(2, data.today)
        // The dentist runs from 10:00 to 11:30 and lunch from 10:30 to 12:00; they overlap for an
        // hour and must share the width.
        TestData.event(data, calendar, "Dentist", TestData.hours(data, day, 10.0), TestData.hours(data, day, 11.5))
        TestData.event(data, calendar, "Lunch", TestData.hours(data, day, 10.5), TestData.hours(data, day, 12.0))
        TestData.allDayEvent(data, calendar, "Holiday", day)
        TestData.event(data, calendar, "Next day", TestData.hours(data, data.addDays(1, day), 10.0), TestData.hours(data, data.addDays(1, day), 11.0))

        val date = SimpleObjectProperty<Date>(day)
        val view = open(data, actions, date)
        ViewTestSupport.show(view)

        waitUntil("timed events laid out") {
            // A width above zero shows both views have been laid out, not just created.
            view.dayViewLayout.eventViews.size == 2 && view.dayViewLayout.eventViews.all { it.width > 0 }
        }
        fx {
            val byTitle = view.dayViewLayout.eventViews.associateBy { it.event.title }
            // Positions scale with the hour height: the dentist's top is ten hours down and its
            // height is one and a half hours, each within a pixel.
            val hour = view.dayViewLayout.hourHeightProperty().get()
            val dentist: DayViewSingleEvent = byTitle.getValue("Dentist")
            val lunch: DayViewSingleEvent = byTitle.getValue("Lunch")
            assertEquals(10 * hour, dentist.layoutY, 1.0)
            assertEquals(1.5 * hour, dentist.height, 1.0)
            // The two overlapping events share the width side by side.
            assertTrue(lunch.layoutX > dentist.layoutX)
            // The widths must agree within two pixels, which allows for rounding in the split.
            assertEquals(dentist.width, lunch.width, 2.0)
            // Each event has the background of its calendar's colour.
            val chip = descendants(dentist).single { "event-chip" in it.styleClass } as Region
            // The chip is found by its event-chip style class, and its single fill must be the
            // calendar's colour.
            assertEquals(Color.rgb(0x33, 0x66, 0xcc), chip.background?.fills?.single()?.fill)
        }
        waitUntil("all-day event listed") { texts(view.listViewAllday).any { it.contains("Holiday") } }
        // The next day's event must not appear in any text of the view.
        fx { assertTrue(texts(view).none { it.contains("Next day") }) }

        // Moving to the next day shows that day's event instead.
        fx { date.set(data.addDays(1, day)) }
        // Changing only the bound date property makes the view show the next day's event.
        waitUntil("next day shown") { view.dayViewLayout.eventViews.map { it.event.title } == listOf("Next day") }
    }

    @Test
    fun anEventDraggedToAnotherHourMovesThere() {
        ViewTestSupport.newDatabase()
        val actions = ViewTestSupport.actionsManager()
        val data = ViewTestSupport.calendarData(actions)
        val calendar = TestData.calendar(data, "Work")
        val day = data.addDays(2, data.today)
        // The event runs from 01:00 to 02:00, three hours above the drop point.
        TestData.event(data, calendar, "Dentist", TestData.hours(data, day, 1.0), TestData.hours(data, day, 2.0))
        val view = open(data, actions, SimpleObjectProperty<Date>(day))
        ViewTestSupport.show(view)
        waitUntil("event laid out") { view.dayViewLayout.eventViews.singleOrNull()?.let { it.width > 0 } == true }

        // A screen point 100 pixels in and four hour heights down the layout, which is the 04:00
        // line.
        val target = fx { view.dayViewLayout.localToScreen(100.0, 4 * view.dayViewLayout.hourHeightProperty().get()) }
        ViewTestSupport.drag(ViewTestSupport.center(fx { view.dayViewLayout.eventViews.single() }), target)
        waitUntil("drop menu") { descendants(view.scene.root).any { it is Button && it.text == ViewTestSupport.bundle.getString("move") } }
        fx { descendants(view.scene.root).filterIsInstance<Button>().single { it.text == ViewTestSupport.bundle.getString("move") }.fire() }
        // The event now starts at 04:00, the hour at the drop point. The drag began at the event's
        // centre, half an hour below its start, yet the start did not shift to 03:30.
        assertEquals(listOf(TestData.hours(data, day, 4.0)), data.getEvents(day).map { it.startTime })
    }
}
