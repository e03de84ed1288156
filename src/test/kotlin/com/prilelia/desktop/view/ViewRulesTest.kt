/*
 * Checks rules the views rely on, each test on a fresh in-memory database: the day header's date
 * label, the timeline's hour labels under the forced clock setting, parsing of 12-hour time text,
 * a date-time picker that can keep its time, and showing or hiding calendars through the calendar
 * tree, its menu, a calendar folder and the calendar bar. The tests share the program's one
 * CalendarData, so they leave every calendar shown. Methods run in @Order order, and unannotated
 * ones sort before Int.MAX_VALUE, so the bar click test runs last.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.ViewTestSupport.descendants
import com.prilelia.desktop.view.ViewTestSupport.fx
import com.prilelia.desktop.view.ViewTestSupport.waitUntil
import com.prilelia.desktop.view.calendars.CalendarContextMenu
import com.prilelia.desktop.view.calendarselectionbar.CalendarSelectionBar
import com.prilelia.desktop.view.calendars.TreeCalendarView
import com.prilelia.desktop.view.day.DayHeaderDate
import com.prilelia.desktop.view.day.TimelineView
import com.prilelia.desktop.model.db.CalendarFolder
import com.prilelia.desktop.model.db.ModuleProperties
import com.prilelia.desktop.persistency.DatabaseAccess
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.control.CheckBoxTreeItem
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.StackPane
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.time.LocalDateTime
import java.util.Calendar
import java.util.Date

/**
 * Rules the views rest on: the day header, the time line's clock format, 12-hour time input, and
 * showing and hiding calendars from the calendar list, its menu and the calendar bar.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ViewRulesTest {

    @Test
    fun dayHeaderShowsTheDateOnWeekdaysAndWeekends() {
        ViewTestSupport.newDatabase()
        val actions = ViewTestSupport.actionsManager()
        val data = ViewTestSupport.calendarData(actions)
        fx {
            val cal = data.toCalendar(data.today)
            // Steps forward a day at a time to the next Wednesday, or stays on today if it is one,
            // so that three days later is always a Saturday.
            while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) cal.add(Calendar.DAY_OF_MONTH, 1)
            val wednesday = data.getDayStart(cal.time)
            val header = DayHeaderDate()
            val pane = StackPane(header)
            header.setCalendarData(data)
            val date = SimpleObjectProperty<Date>(wednesday)
            header.setDate(date)
            assertTrue(header.labelDate!!.isVisible)
            assertFalse(header.labelDate!!.text.isNullOrEmpty())
            // Setting the bound date property updates the header: Wednesday plus 3 days is
            // Saturday, which must carry the weekend style class.
            date.set(data.addDays(3, wednesday))
            assertTrue(header.labelDate!!.isVisible)
            assertTrue(header.labelDate!!.styleClass.contains("weekend"))
            pane.children.clear()
        }
    }

    @Test
    fun timelineLabelsFollowTheClockSetting() {
        ViewTestSupport.newDatabase()
        // Forces the clock format through the stored setting, shows a timeline in a 200 × 2000
        // window, and reads its label texts after a layout pass; the window is closed again each
        // time.
        fun labels(format: Int): List<String> {
            PropertyUtils.setIntProperty("maintenanceforcetimeformat", format)
            val timeline = fx { TimelineView() }
            val stage = ViewTestSupport.show(StackPane(timeline), 200.0, 2000.0)
            val texts = fx { timeline.layout(); timeline.childrenUnmodifiable.filterIsInstance<Label>().map { it.text } }
            fx { stage.close() }
            return texts
        }
        // Format 2 gives 24-hour labels such as 13:00, while format 1 gives labels that start with
        // 01 and have no colon.
        assertTrue(labels(2).contains("13:00"))
        assertTrue(labels(1).any { it.startsWith("01") && !it.contains(":") })
    }

    @Test
    fun twelveHourTimeInputGivesTheRightHour() {
        ViewTestSupport.newDatabase()
        fx {
            // The time starts at 8:00 on a fixed day; the box's second child is the time combo
            // box, and setting its value updates the picker's value.
            val box = DateTimeHBox(LocalDateTime.of(2024, 5, 14, 8, 0))
            @Suppress("UNCHECKED_CAST")
            val time = box.children[1] as ComboBox<String>
            // 12pm is noon (hour 12), 12:30am falls in the hour after midnight (hour 0), and a
            // lone p counts as pm, so 3p is hour 15.
            time.value = "12pm"
            assertEquals(12, box.dateTimePicker.dateTimeValue.get().hour)
            time.value = "12:30am"
            assertEquals(0, box.dateTimePicker.dateTimeValue.get().hour)
            time.value = "3p"
            assertEquals(15, box.dateTimePicker.dateTimeValue.get().hour)
        }
    }

    @Test
    fun calendarListAndMenuShowAndHideCalendars() {
        ViewTestSupport.newDatabase()
        val actions = ViewTestSupport.actionsManager()
        val data = ViewTestSupport.calendarData(actions)
        val work = TestData.calendar(data, "Work")
        val home = TestData.calendar(data, "Home")
        val context = ViewTestSupport.context(data, actions)

        val tree = fx { TreeCalendarView(context, ModuleProperties(), null) }
        fx {
            // The root's children group the calendars, so flattening one level gives the calendars
            // in creation order, and all of them start ticked.
            val items = tree.treeView.root.children.flatMap { it.children }
            assertEquals(listOf("Work", "Home"), items.map { it.value })
            assertTrue(items.all { (it as CheckBoxTreeItem<*>).isSelected })
        }

        // Without the calendar bar (the default layout), the list's menu unticks what it hides.
        data.calendarBarInUse = false
        // Menu item 1 hides the calendars handed in, here Home; the tree's tick is polled with
        // waitUntil rather than read at once.
        fx { CalendarContextMenu(context, null).createMenu(listOf(home)).items[1].fire() }
        waitUntil("Home unticked") { tree.treeView.root.children.flatMap { it.children }.map { (it as CheckBoxTreeItem<*>).isSelected } == listOf(true, false) }
        // Only Work is still visible.
        assertEquals(listOf(work.pk), data.getVisibleCalendars(false).map { it.pk })
        // Item 2 shows all calendars again, so both are visible.
        fx { CalendarContextMenu(context, null).createMenu(listOf(home)).items[2].fire() }
        assertEquals(2, data.getVisibleCalendars(false).size)

        // With the calendar bar in the layout, what the menu hides is the bar's filter.
        val bar = fx { CalendarSelectionBar(context, ModuleProperties()) }
        val stage = ViewTestSupport.show(bar)
        fx {
            // With the shown bar's stage passed in, item 0 hides every calendar except Home, item
            // 2 shows all of them, and item 1 hides only Home; this state is read through
            // isCalendarHidden.
            val menu = CalendarContextMenu(context, stage).createMenu(listOf(home))
            menu.items[0].fire()
            assertTrue(data.isCalendarHidden(work))
            assertFalse(data.isCalendarHidden(home))
            menu.items[2].fire()
            assertFalse(data.isCalendarHidden(work))
            menu.items[1].fire()
            assertTrue(data.isCalendarHidden(home))
            // The program's calendar data outlives the test: leave all calendars shown.
            menu.items[2].fire()
        }
    }

    /** Runs last: its bar stays a listener of the program's one CalendarData and keeps the calendar bar in use. */
    @Test
    @Order(Int.MAX_VALUE)
    fun aPlainClickInTheCalendarBarTogglesOnlyItsCalendar() {
        ViewTestSupport.newDatabase()
        val actions = ViewTestSupport.actionsManager()
        val data = ViewTestSupport.calendarData(actions)
        val work = TestData.calendar(data, "Work")
        val home = TestData.calendar(data, "Home")
        val bar = fx { CalendarSelectionBar(ViewTestSupport.context(data, actions), ModuleProperties()) }
        ViewTestSupport.show(bar, 400.0, 60.0)
        // Each click looks Work's label up again, because the bar replaces its labels during the
        // press; the release waits until the old label has left the scene graph.
        fun click() {
            val label = fx { descendants(bar).filterIsInstance<Label>().single { it.text == "Work" } }
            val point = ViewTestSupport.center(label)
            fx { ViewTestSupport.robot.mouseMove(point); ViewTestSupport.robot.mousePress(MouseButton.PRIMARY) }
            // A person lets go after the bar has rebuilt its labels; a held press would act after 400 ms.
            waitUntil("labels rebuilt") { label.parent == null }
            fx { ViewTestSupport.robot.mouseRelease(MouseButton.PRIMARY) }
            Thread.sleep(600)
        }
        click()
        // The first click hides only Work and leaves Home untouched; the second shows Work again.
        assertEquals(listOf(true, false), listOf(work, home).map { data.isCalendarHidden(it) })
        click()
        assertEquals(listOf(false, false), listOf(work, home).map { data.isCalendarHidden(it) })
    }

    @Test
    fun aCalendarFolderShowsAndHidesItsCalendars() {
        ViewTestSupport.newDatabase()
        val actions = ViewTestSupport.actionsManager()
        val data = ViewTestSupport.calendarData(actions)
        val work = TestData.calendar(data, "Work")
        val home = TestData.calendar(data, "Home")
        val other = TestData.calendar(data, "Other")
        val folder = CalendarFolder()
        folder.name = "Private"
        // The folder keeps its calendars' keys as one string separated by semicolons, and Other is
        // left out of it.
        folder.calendarPks = "${work.pk};${home.pk}"
        DatabaseAccess.getInstance().save(folder)
        val context = ViewTestSupport.context(data, actions)

        val tree = fx { TreeCalendarView(context, ModuleProperties(), null) }
        fx {
            // The folder is the root's first child; unticking it unselects its two calendars,
            // while Other stays selected.
            val item = tree.treeView.root.children.first() as CheckBoxTreeItem<*>
            assertEquals("Private", item.value)
            item.isSelected = false
        }
        assertEquals(listOf(false, false, true), listOf(work, home, other).map { data.getCalendar(it.pk).isSelected })
    }

    @Test
    fun aDateTimePickerCanKeepItsTimeWhenADateIsTyped() {
        fx {
            val picker = DateTimePicker()
            picker.dateTimeValue.set(LocalDateTime.of(2024, 3, 1, 14, 30))
            // Without keep-time, a typed text replaces the whole value: 14:30 on 1 March becomes
            // 09:00 on 5 March.
            picker.converter.fromString("2024-03-05 09:00")
            assertEquals(LocalDateTime.of(2024, 3, 5, 9, 0), picker.dateTimeValue.get())
            // With keep-time on, only the date is taken from the text: "2024-03-07 11:00" gives 7
            // March at the 09:00 already held.
            picker.setKeepTimeWhenParsingDate(true)
            picker.converter.fromString("2024-03-07 11:00")
            assertEquals(LocalDateTime.of(2024, 3, 7, 9, 0), picker.dateTimeValue.get())
        }
    }
}
