/*
 * Drives a DetailView for one stored event through its visible labels, its task checkbox and
 * EventDetailActions, and checks each effect in the database, in the template store or in the
 * calls the actions manager records. Calls collects each action as a name paired with its
 * arguments, so the test reads the newest "openEditor" or "createTask" entry to get the object
 * handed over. The steps build on one another: the tick is stored before the actions reload the
 * event, and the conversion runs last because it deletes the event.
 */
package com.prilelia.desktop.view.detail

import com.prilelia.desktop.foundation.TaskDraft
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.view.TestData
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.ViewTestSupport.fx
import java.util.Date
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DetailViewTest {

    @Test
    fun detailsShowTheEventAndItsActionsWork() {
        val calls = ViewTestSupport.Calls()
        val actions = ViewTestSupport.actionsManager(calls)
        ViewTestSupport.newDatabase()
        val data = ViewTestSupport.calendarData(actions)
        val work = TestData.calendar(data, "Work")
        val day = data.getDayStart(Date())
        // The description's bracket lines become the event's tasks, which gives the view the
        // checkboxes used below.
        val event = TestData.event(data, work, "Release", TestData.hours(data, day, 14.0), TestData.hours(data, day, 15.0), "Lab", "Checklist\n[ ] build\n[ ] deploy")
        val context = ViewTestSupport.context(data, actions)
        val view = fx { DetailView(data.reloadEvent(event), context) }
        ViewTestSupport.show(view)

        val texts = fx { ViewTestSupport.descendants(view).filterIsInstance<Label>().map { it.text } }
        assertTrue("Release" in texts)
        assertTrue("Lab" in texts)
        assertTrue(texts.any { it.contains("Work") })

        // Ticking an event task is stored in the event's description.
        fx { ViewTestSupport.descendants(view).filterIsInstance<CheckBox>().first().isSelected = true }
        ViewTestSupport.waitUntil("task saved") { data.getEvent(event.pk).get_eventTasks().first().done }

        // Built from a fresh load, so the actions see the description with the tick stored above;
        // the lambda gives null.
        val actionsOfView = EventDetailActions(data.getEvent(event.pk), context) { null }
        fx { actionsOfView.copyEvent(view) }
        val copy = calls.last { it.first == "openEditor" }.second[0] as Event
        // A pk of 0 marks the copy as unsaved, while its title and start match the source.
        assertEquals(0, copy.pk)
        assertEquals("Release", copy.title)
        assertEquals(event.startTime, copy.startTime)

        fx { actionsOfView.saveAsTemplate() }
        // An exact one-element list, so saving must add this one template and nothing else.
        assertEquals(listOf("Release"), TemplatesManager.getInstance().templates.map { it.title })

        fx { actionsOfView.convertToTask() }
        val draft = calls.last { it.first == "createTask" }.second[0] as TaskDraft
        assertEquals("Release", draft.title)
        // Converting removes the event once the task is saved.
        fx { draft.afterSavingEvent!!.run() }
        // Passes whether the row is removed or only flagged deleted.
        assertTrue(DatabaseAccess.getInstance().findByPk(event.pk.toLong(), Event::class.java).let { it == null || it.isDeleted })
    }
}
