/*
 * Shows the drop menu on a bare pane with events stored in a fresh database, then fires its
 * buttons by their localized text. Each choice is checked against what CalendarData then holds for
 * the source day and the drop target. The second test builds a daily series of five so that the
 * copy-recurring choice appears and can be checked on every day of the series. Every touch of the
 * menu's nodes goes through fx, since they are JavaFX nodes.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.view.ViewTestSupport.fx
import javafx.scene.control.Button
import javafx.scene.layout.Pane
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The menu shown where an event is dropped: move, copy or copy the whole series.
 */
class EventDropMenuTest {

    private val bundle = ViewTestSupport.bundle

    /**
     * Picks the one button whose text is the bundle string for the key and fires it on the FX
     * thread; single throws if no button or more than one button matches, so a missing or doubled
     * choice fails the test.
     */
    private fun press(pane: Pane, key: String) = fx {
        val button = ViewTestSupport.descendants(pane).filterIsInstance<Button>().single { it.text == bundle.getString(key) }
        button.fire()
    }

    @Test
    fun moveAndCopyChangeTheStoredEvents() {
        ViewTestSupport.newDatabase()
        val actions = ViewTestSupport.actionsManager()
        val data = ViewTestSupport.calendarData(actions)
        val work = TestData.calendar(data, "Work")
        val day = data.addDays(2, data.today)
        val target = data.addDays(5, data.today)
        val event = TestData.event(data, work, "Review", TestData.hours(data, day, 9.0), TestData.hours(data, day, 10.0))
        val pane = Pane()

        fx { EventDropMenu.show(pane, 10.0, 10.0, bundle, data, event, TestData.hours(data, target, 11.0), actions) }
        // A single event that has no recurrence is offered no copy-recurring choice.
        assertTrue(fx { ViewTestSupport.descendants(pane).filterIsInstance<Button>().none { it.text == bundle.getString("copyrecurring") } })
        press(pane, "copy")
        // After a copy, the original stays on its day and the copy starts at 11:00 on the target
        // day.
        assertEquals(listOf("Review"), data.getEvents(day).map { it.title })
        assertEquals(listOf(TestData.hours(data, target, 11.0)), data.getEvents(target).map { it.startTime })
        assertTrue(fx { pane.children.isEmpty() }, "the menu is gone after a choice")

        // The day's stored event is dropped again, this time at 14:00 on the target day.
        fx { EventDropMenu.show(pane, 10.0, 10.0, bundle, data, data.getEvents(day).single(), TestData.hours(data, target, 14.0), actions) }
        press(pane, "move")
        assertTrue(data.getEvents(day).isEmpty())
        // Start times are turned into hours after the target day's start, e.g. (start − target) /
        // 3 600 000 ms gives 14.0 for the moved event and 11.0 for the earlier copy.
        assertEquals(listOf(11.0, 14.0), data.getEvents(target).map { (it.startTime.time - target.time) / 3600000.0 }.sorted())
    }

    @Test
    fun copyRecurringCopiesTheWholeSeries() {
        ViewTestSupport.newDatabase()
        val actions = ViewTestSupport.actionsManager()
        val data = ViewTestSupport.calendarData(actions)
        val work = TestData.calendar(data, "Work")
        val day = data.addDays(1, data.today)
        val series = TestData.event(data, work, "Standup", TestData.hours(data, day, 9.0), TestData.hours(data, day, 9.25))
        // Daily with COUNT=5, the series covers day 0 to day 4 counted from day; the occurrence
        // taken is the one on day 2.
        series.recurrence = "RRULE:FREQ=DAILY;COUNT=5"
        data.saveEvent(series)
        val occurrence = data.getEvents(data.addDays(2, day)).single()
        val pane = Pane()

        fx { EventDropMenu.show(pane, 0.0, 0.0, bundle, data, occurrence, TestData.hours(data, data.addDays(2, day), 15.0), actions) }
        press(pane, "copyrecurring")
        // Every day of the series now holds the original at 9:00 and a copy at 15:00, so the whole
        // series was copied and not just the dropped occurrence.
        for (i in 0 until 5) {
            assertEquals(listOf(9.0, 15.0), data.getEvents(data.addDays(i, day)).map {
                (it.startTime.time - data.addDays(i, day).time) / 3600000.0 }.sorted(), "day $i")
        }
        // Day 5 lies past COUNT=5, so the copied series ends where the original does.
        assertTrue(data.getEvents(data.addDays(5, day)).isEmpty())
    }
}
