/*
 * Builds each main-window calendar view on the JavaFX thread over a fresh database holding one
 * calendar and two events on consecutive days. It then checks the nodes the view creates. setUp
 * creates the data; opened hands a view the actions manager, data, selected day and start date;
 * show puts it on screen. Tests then poll the node tree through descendants with waitUntil until
 * the expected nodes appear. The year views show only calendars listed in the
 * yearviewshowcalendars property, so those tests first set it to the calendar's pk.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.ViewTestSupport.descendants
import com.prilelia.desktop.view.ViewTestSupport.fx
import com.prilelia.desktop.view.ViewTestSupport.waitUntil
import com.prilelia.desktop.view.agenda.AgendaView
import com.prilelia.desktop.view.agenda.AgendaViewCompact
import com.prilelia.desktop.view.agenda.AgendaViewsSubViewSingleDay
import com.prilelia.desktop.view.day.DayView
import com.prilelia.desktop.view.month.MonthView
import com.prilelia.desktop.view.month.MonthViewsSubViewSingleDay
import com.prilelia.desktop.view.monthcolumns.YearMonthColumnsView
import com.prilelia.desktop.view.monthcolumns.YearMonthColumnsViewSingleDay
import com.prilelia.desktop.view.monthcolumns.YearMonthColumnsViewSingleYear
import com.prilelia.desktop.view.weekboxes.WeekViewBoxes
import com.prilelia.desktop.view.search.SearchView
import com.prilelia.desktop.view.week.WeekView
import com.prilelia.desktop.view.year.YearView
import com.prilelia.desktop.view.year.YearViewSubView
import com.prilelia.desktop.view.year.YearViewsSubViewSingleMonth
import com.prilelia.desktop.model.db.ModuleProperties
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.control.Button
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.Calendar
import java.util.Date

/**
 * Each calendar view of the main window, driven with the program's CalendarData on a fresh
 * database: the stored events show on their dates; in the month view they can be dragged to
 * another day.
 */
class CalendarViewsTest {

    private lateinit var actions: com.prilelia.desktop.foundation.CalendarActionsManager
    private lateinit var data: com.prilelia.desktop.persistency.CalendarData
    private lateinit var work: com.prilelia.desktop.model.db.Calendar
    private lateinit var day: Date

    @BeforeEach
    fun setUp() {
        ViewTestSupport.newDatabase()
        actions = ViewTestSupport.actionsManager()
        data = ViewTestSupport.calendarData(actions)
        work = TestData.calendar(data, "Work")
        // Three days after today. Dentist runs 9 to 10 on that day, with the location and
        // description the search relies on; Gym runs 18 to 19 on the next day.
        day = data.addDays(3, data.today)
        TestData.event(data, work, "Dentist", TestData.hours(data, day, 9.0), TestData.hours(data, day, 10.0), "Main Street 1", "Check-up")
        TestData.event(data, work, "Gym", TestData.hours(data, data.addDays(1, day), 18.0), TestData.hours(data, data.addDays(1, day), 19.0))
    }

    private fun context() = ViewTestSupport.context(data, actions)

    /** Hands the view what the main window hands it. */
    private fun <T : CalendarDataView> opened(view: T, date: SimpleObjectProperty<Date>): T = fx {
        view.setCalendarActionsManager(actions)
        view.setCalendarData(data)
        view.setSelectedDayProperty(actions.selectedDayProperty())
        view.setStartDate(date)
        view
    }

    /**
     * A null collection counts as empty and items that are not SimpleEvents are dropped, so a
     * missing cell compares as an empty list instead of throwing.
     */
    private fun titles(items: Collection<*>?) = items.orEmpty().filterIsInstance<SimpleEvent>().map { it.title }

    @Test
    fun weekViewShowsEachDayInItsColumn() {
        val date = SimpleObjectProperty(day)
        val view = opened(fx { WeekView(data, date, ViewTestSupport.bundle, context()) }, date)
        ViewTestSupport.show(view)
        // Seven DayView columns, the first for the start day and the second for the next;
        // visibleDays is then checked on the FX thread.
        waitUntil("both events in their columns") {
            val columns = descendants(view).filterIsInstance<DayView>()
            columns.size == 7 &&
                columns[0].dayViewLayout.eventViews.map { it.event.title } == listOf("Dentist") &&
                columns[1].dayViewLayout.eventViews.map { it.event.title } == listOf("Gym")
        }
        fx { assertEquals(data.addDays(1, day), view.visibleDays[1]) }
    }

    @Test
    fun monthViewShowsEventsInTheCellsOfTheirDays() {
        val date = SimpleObjectProperty(day)
        val view = opened(fx { MonthView(date, context()) }, date)
        ViewTestSupport.show(view)
        waitUntil("events in their day cells") {
            // A cell not built yet gives null, which titles turns into an empty list, so the
            // condition simply stays false until it is built.
            val cells = descendants(view).filterIsInstance<MonthViewsSubViewSingleDay>()
            titles(cells.firstOrNull { it.startDate == day }?.events) == listOf("Dentist") &&
                titles(cells.firstOrNull { it.startDate == data.addDays(1, day) }?.events) == listOf("Gym")
        }
    }

    @Test
    fun anEventDraggedInTheMonthViewMovesToTheDayOfTheDrop() {
        val date = SimpleObjectProperty(day)
        val view = opened(fx { MonthView(date, context()) }, date)
        ViewTestSupport.show(view)
        fun cell(d: Date) = descendants(view).filterIsInstance<MonthViewsSubViewSingleDay>().first { it.startDate == d }
        // Waits for the TextEventView before its position is taken for the drag.
        waitUntil("event in its day cell") { descendants(cell(day)).any { it is TextEventView && it.simpleEvent.title == "Dentist" } }

        val target = data.addDays(2, day)
        val dentist = fx { descendants(cell(day)).first { it is TextEventView && it.simpleEvent.title == "Dentist" } }
        // Drags from the centre of the event to the centre of the cell two days later. The drop
        // opens a menu whose button text comes from the bundle key move.
        ViewTestSupport.drag(ViewTestSupport.center(dentist), ViewTestSupport.center(fx { cell(target) }))
        val move = ViewTestSupport.bundle.getString("move")
        waitUntil("drop menu") { descendants(view.scene.root).any { it is Button && it.text == move } }
        fx { descendants(view.scene.root).filterIsInstance<Button>().single { it.text == move }.fire() }
        // The event now starts on the target day at 9:00, the same hour as before, and appears
        // there once.
        assertEquals(listOf(TestData.hours(data, target, 9.0)), data.getEvents(target).filter { it.title == "Dentist" }.map { it.startTime })
    }

    @Test
    fun anEventViewFollowsTheSelectionOnlyWhileShown() {
        val date = SimpleObjectProperty(day)
        val view = opened(fx { MonthView(date, context()) }, date)
        ViewTestSupport.show(view)
        waitUntil("event shown") { descendants(view).any { it is TextEventView && it.simpleEvent.title == "Dentist" } }
        val dentist = fx { descendants(view).filterIsInstance<TextEventView>().first { it.simpleEvent.title == "Dentist" } }
        val parent = fx { dentist.parent as Pane }
        fun selectedStyle() = fx { descendants(dentist).any { "selectedevent" in it.styleClass } }

        // The event view is detached from its parent and then selected; it must not take the
        // selected style until it is added back.
        fx { parent.children.remove(dentist); data.addToSelection(dentist.simpleEvent) }
        assertFalse(selectedStyle())
        fx { parent.children.add(dentist) }
        assertTrue(selectedStyle())
    }

    @Test
    fun weekBoxesShowEventsInTheBoxesOfTheirDays() {
        val date = SimpleObjectProperty(day)
        val view = opened(fx { WeekViewBoxes(context(), date) }, date)
        ViewTestSupport.show(view)
        waitUntil("events in their day boxes") {
            val cells = descendants(view).filterIsInstance<MonthViewsSubViewSingleDay>()
            titles(cells.firstOrNull { it.startDate == day }?.events) == listOf("Dentist") &&
                titles(cells.firstOrNull { it.startDate == data.addDays(1, day) }?.events) == listOf("Gym")
        }
    }

    @Test
    fun yearMonthColumnsShowEventsOnTheRowsOfTheirDays() {
        // The year views show only the calendars chosen in their settings.
        fx { PropertyUtils.setProperty("yearviewshowcalendars", "${work.pk}") }
        val date = SimpleObjectProperty(day)
        val view = opened(fx { YearMonthColumnsView(date, context(), 3) }, date)
        ViewTestSupport.show(view, 1200.0, 900.0)
        // All rows for the date are searched and the titles made distinct, so an event found in
        // several row nodes counts once.
        fun shown(d: Date) = descendants(view).filterIsInstance<YearMonthColumnsViewSingleDay>()
            .filter { it.date == d }
            .flatMap { row -> descendants(row).filterIsInstance<TextEventView>().map { it.simpleEvent.title } }
            .distinct()
        waitUntil("events on their day rows") {
            shown(day) == listOf("Dentist") && shown(data.addDays(1, day)) == listOf("Gym")
        }
    }

    @Test
    fun singleYearColumnsShowTheEventsOfTheirMonths() {
        fx { PropertyUtils.setProperty("yearviewshowcalendars", "${work.pk}") }
        val view = fx { YearMonthColumnsViewSingleYear(SimpleObjectProperty(day), context()) }
        ViewTestSupport.show(view, 1200.0, 900.0)
        waitUntil("the event on its day row") {
            descendants(view).filterIsInstance<YearMonthColumnsViewSingleDay>().filter { it.date == day }
                .any { row -> descendants(row).any { it is TextEventView && it.simpleEvent.title == "Dentist" } }
        }
    }

    @Test
    fun yearViewColorsTheDaysWithEvents() {
        // Only the chosen calendars color the days, and timed events only when asked for.
        fx {
            PropertyUtils.setProperty("yearviewshowcalendars", "${work.pk}")
            PropertyUtils.setBooleanProperty("yearviewtimedevents", true)
        }
        val date = SimpleObjectProperty(day)
        val view = opened(fx { YearView(context(), date) }, date)
        ViewTestSupport.show(view, 1200.0, 900.0)
        // dayRegions is private, so reflection reads the map from each day's Date to its Region; a
        // non-empty background fill counts as coloured.
        val field = YearViewsSubViewSingleMonth::class.java.getDeclaredField("dayRegions")
        field.isAccessible = true
        waitUntil("the event's day has a color") {
            descendants(view).filterIsInstance<YearViewsSubViewSingleMonth>().any { month ->
                @Suppress("UNCHECKED_CAST")
                val region = (field.get(month) as Map<Date, Region>)[day]
                region?.background?.fills?.isNotEmpty() == true
            }
        }
    }

    @Test
    fun yearRowShowsItsThreeMonthsOnly() {
        fx {
            val row = YearViewSubView(context())
            val cal = data.toCalendar(day)
            cal.set(Calendar.DAY_OF_MONTH, 1)
            val start = data.getDayStart(cal.time)
            row.setStartDate(SimpleObjectProperty(start))
            // start is the first day of day's month. The row shows the day before start plus three
            // months but not start plus three months, so it covers exactly three months.
            assertTrue(row.showsDate(data.addDays(-1, data.addMonths(3, start))))
            assertFalse(row.showsDate(data.addMonths(3, start)))
        }
    }

    @Test
    fun agendaListsTheEventsOfEachDayAndTheCompactOneHidesItsCalendars() {
        val date = SimpleObjectProperty(day)
        val view = opened(fx { AgendaView(date, context()) }, date)
        ViewTestSupport.show(view)
        waitUntil("day of the event lists it") {
            titles(descendants(view).filterIsInstance<AgendaViewsSubViewSingleDay>().firstOrNull { it.startDate == day }?.items) == listOf("Dentist")
        }

        // Compact agenda whose settings JSON hides the Work calendar by its pk.
        val hidden = fx {
            AgendaViewCompact(data, date, actions, ViewTestSupport.bundle, ModuleProperties(), context(),
                "{\"hiddenCalendarPks\":[${work.pk}]}")
        }
        ViewTestSupport.show(hidden)
        // Waits until the day's subview exists, so the empty lists below come from the hidden
        // calendar, not from a view still being built.
        waitUntil("compact agenda built") { descendants(hidden).filterIsInstance<AgendaViewsSubViewSingleDay>().any { it.startDate == day } }
        fx {
            val days = descendants(hidden).filterIsInstance<AgendaViewsSubViewSingleDay>()
            assertTrue(days.all { titles(it.items).isEmpty() })
        }
    }

    @Test
    fun searchFindsEventsByTitleLocationAndDescription() {
        fun found(text: String) = fx { SearchView(text, context()).foundEvents.map { it.title } }
        // Matches ignore case and look at title, location and description.
        assertEquals(listOf("Dentist"), found("dentist"))
        assertEquals(listOf("Dentist"), found("main street"))
        assertEquals(listOf("Dentist"), found("CHECK-UP"))
        assertEquals(listOf("Gym"), found("gym"))
        // The two words together match neither event, as each event holds only one of them; a
        // blank query finds nothing.
        assertEquals(emptyList<String>(), found("dentist gym"))
        assertEquals(emptyList<String>(), found("  "))
    }

    @Test
    fun daySettingsChangeTheLayout() {
        // Fixed columns put the all-day events of each visible calendar in a column of its own.
        val home = TestData.calendar(data, "Home")
        TestData.allDayEvent(data, home, "Birthday", day)
        PropertyUtils.setBooleanValue("dayfixedcols", true)
        PropertyUtils.setBooleanValue("dayfixedcolsallday", true)
        val date = SimpleObjectProperty(day)
        val view = opened(fx { DayView(ViewTestSupport.bundle, context()) }, date)
        ViewTestSupport.show(view)
        waitUntil("all-day event in its calendar's column") {
            val layout = descendants(view.listViewAllday).filterIsInstance<EqualSizesLayout>().firstOrNull()
            // Two children, one column for each visible calendar, Work and Home, with the birthday
            // shown as a TextItemView.
            layout != null && layout.children.size == 2 && descendants(layout).any { it is TextItemView }
        }
    }
}
