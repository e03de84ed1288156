/*
 * Opens EditView on new and stored events, fills its fields through the real controls and saves
 * with onSave, then reads the stored Event back by title to check its times, reminders,
 * recurrence, privacy and template filling. Each test starts with setUp's fresh database. JUnit
 * makes a new instance per test, so each test gets its own Calls record of actions-manager calls.
 * Times are built with TestData.hours from a day start, so expected values follow from hour
 * fractions, such as 10.5 for 10:30.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.model.RecurrenceFreqType
import com.prilelia.desktop.model.db.BaseReminder
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.view.TestData
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.ViewTestSupport.fx
import com.prilelia.desktop.view.templates.TemplatesTreeViewSelectController
import java.util.Date
import javafx.scene.control.Button
import javafx.scene.control.ToggleButton
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EditViewTest {
    private val calls = ViewTestSupport.Calls()
    private val actions = ViewTestSupport.actionsManager(calls)

    /**
     * Must run first in every test: it replaces the database and only then builds the CalendarData
     * over it.
     */
    private fun setUp(): com.prilelia.desktop.persistency.CalendarData {
        ViewTestSupport.newDatabase()
        return ViewTestSupport.calendarData(actions)
    }

    /**
     * single() fails when no row or several rows have the title, so each test saves under a title
     * that no other event uses.
     */
    private fun stored(title: String): Event = DatabaseAccess.getInstance().findWhere(Event::class.java, "title=?", title).single()

    @Test
    fun aNewEventIsSavedWithItsFormValuesRemindersAndRecurrence() {
        val data = setUp()
        val work = TestData.calendar(data, "Work")
        // Tomorrow, so that the reminder two hours before 9:00 never lies in the past.
        val day = data.addDays(1, data.getDayStart(Date()))
        // An unsaved Event with only its calendar and times, the state in which the editor treats
        // it as new.
        val event = Event()
        event.fkCalendar = work.pk
        event.startTime = TestData.hours(data, day, 9.0)
        event.endTime = TestData.hours(data, day, 10.0)
        val view = fx { EditView(event, ViewTestSupport.context(data, actions), null) }
        ViewTestSupport.show(view)
        fx {
            view.textFieldTitle.text = "Planning"
            view.textFieldLocation.text = "Room 2"
            // Ninety minutes from the 9:00 start moves the end to 10:30, which is checked below as
            // 10.5 hours.
            view.dateTimePickerDuration.setDurationInMinutes(90)
            AddReminderHandler(view, event, data, ViewTestSupport.bundle, null, BaseReminder.ReminderMethod.POPUP).addReminder()
            // The added row's value and unit give 2 hours, which is stored as 120 minutes before
            // the start.
            view.reminderRows.last().textFieldValue.text = "2"
            view.reminderRows.last().comboBoxTimeRange.value = com.prilelia.desktop.foundation.Utils.Timerange.HOURS
            val pane = ViewTestSupport.descendants(view).filterIsInstance<RecurrencePane>().single()
            pane.setRecurring(true)
            pane.comboBoxFreq.value = RecurrenceFreqType.WEEKLY
            view.onSave()
        }
        val saved = stored("Planning")
        assertEquals("Room 2", saved.location)
        assertEquals(TestData.hours(data, day, 10.5), saved.endTime)
        assertEquals(listOf(120), saved.getReminders(null, data).map { it.getInMinutes(saved.startTime) })
        assertTrue(saved.isRecurring)
        assertEquals(RecurrenceFreqType.WEEKLY, data.parseRecurrence(saved).freq)
        // Saving a new event hands over to the detail view, and the actions manager records that
        // call.
        assertTrue(calls.any { it.first == "showEventDetails" })
    }

    @Test
    fun anEditedEventKeepsItsRowAndAnUnchangedFormClosesWithoutAsking() {
        val data = setUp()
        val work = TestData.calendar(data, "Work")
        val day = data.getDayStart(Date())
        val stored = TestData.event(data, work, "Lunch", TestData.hours(data, day, 12.0), TestData.hours(data, day, 13.0), "Cafe")
        val view = fx { EditView(data.getEvent(stored.pk), ViewTestSupport.context(data, actions), null) }
        ViewTestSupport.show(view)
        var closable: Boolean? = null
        // The answer comes through a callback; with the form untouched it arrives as true without
        // any dialog.
        fx { view.canBeClosed { closable = it } }
        assertEquals(true, closable)
        fx {
            view.textFieldTitle.text = "Lunch with Ann"
            // Turning on all-day snaps the times to whole days: the start moves to the day's start
            // and the end to the next day's start, as asserted below.
            view.checkBoxAllday.isSelected = true
            view.onSave()
        }
        val saved = stored("Lunch with Ann")
        // The same pk shows that the edit updated the existing row instead of inserting a new one.
        assertEquals(stored.pk, saved.pk)
        assertEquals("Cafe", saved.location)
        assertTrue(saved.isAllday)
        assertEquals(day, saved.startTime)
        assertEquals(data.addDays(1, day), saved.endTime)
    }

    @Test
    fun theTimestampButtonWithoutTheDescriptionSectionLeavesTheEditorWorking() {
        val data = setUp()
        // Hides the description section before the editor is built, so the timestamp button fires
        // without that section present.
        PropertyUtils.setBooleanValue("editsecdesc", false)
        val work = TestData.calendar(data, "Work")
        val day = data.getDayStart(Date())
        val stored = TestData.event(data, work, "Call", TestData.hours(data, day, 9.0), TestData.hours(data, day, 10.0))
        val view = fx { EditView(data.getEvent(stored.pk), ViewTestSupport.context(data, actions), null) }
        ViewTestSupport.show(view)
        fx {
            ViewTestSupport.descendants(view).filterIsInstance<Button>()
                    .single { it.text == ViewTestSupport.bundle.getString("inserttimestamp") }.fire()
            view.textFieldTitle.text = "Call back"
            view.onSave()
        }
        // Finding a stored row under the new title proves that the click left the editor able to
        // save.
        assertEquals(stored.pk, stored("Call back").pk)
    }

    @Test
    fun aTemplateSavedFromAnEventFillsTheEditor() {
        val data = setUp()
        val work = TestData.calendar(data, "Work")
        val day = data.getDayStart(Date())
        val source = TestData.event(data, work, "Weekly review", TestData.hours(data, day, 9.0), TestData.hours(data, day, 9.5), "Board room")
        // The template keeps the source's title, its location and its 30-minute length.
        TemplatesManager.getInstance().saveAsTemplate(source, null, data)

        val event = Event()
        event.fkCalendar = work.pk
        event.startTime = TestData.hours(data, data.addDays(2, day), 14.0)
        event.endTime = TestData.hours(data, data.addDays(2, day), 15.0)
        val view = fx { EditView(event, ViewTestSupport.context(data, actions), null) }
        ViewTestSupport.show(view)
        fx { view.buttonInsertTemplate.fire() }
        fx {
            // The chooser opens in its own window, so the scene of every open window is searched
            // for the single controller.
            val chooser = javafx.stage.Window.getWindows().mapNotNull { it.scene?.root }
                    .flatMap { ViewTestSupport.descendants(it) }.filterIsInstance<TemplatesTreeViewSelectController>().single()
            // The template tree holds only the one template saved above, so single() picks it.
            chooser.tree.selectionModel.select(chooser.tree.root.children.single())
            chooser.choose()
        }
        fx {
            assertEquals("Weekly review", view.textFieldTitle.text)
            assertEquals("Board room", view.textFieldLocation.text)
            // The template keeps the chosen day but takes its duration.
            assertEquals(30, view.dateTimePickerDuration.durationInMinutes)
        }
    }

    @Test
    fun privacyAndFreeBusyChoicesAreStored() {
        val data = setUp()
        val work = TestData.calendar(data, "Work")
        val day = data.getDayStart(Date())
        val stored = TestData.event(data, work, "Doctor", TestData.hours(data, day, 8.0), TestData.hours(data, day, 9.0))
        val view = fx { EditView(data.getEvent(stored.pk), ViewTestSupport.context(data, actions), null) }
        ViewTestSupport.show(view)
        fx {
            val buttons = ViewTestSupport.descendants(view).filterIsInstance<ToggleButton>()
            // The toggles are found by their bundle texts; firing them sets the privacy and
            // free/busy choices, which are saved as visibility and transparency.
            buttons.single { it.text == ViewTestSupport.bundle.getString("privacySelectChoices2") }.fire()
            buttons.single { it.text == ViewTestSupport.bundle.getString("free") }.fire()
            view.onSave()
        }
        val saved = stored("Doctor")
        assertEquals(com.prilelia.desktop.model.db.SimpleEvent.VisibilityType.PRIVATE, saved.visibility)
        assertEquals(com.prilelia.desktop.model.db.SimpleEvent.TransparencyType.TRANSPARENT, saved.transparency)
        assertFalse(saved.isRecurring)
        assertNotNull(saved.startTime)
    }
}
