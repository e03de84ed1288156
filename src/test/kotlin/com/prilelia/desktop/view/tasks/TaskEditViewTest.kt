/*
 * Drives the task editor end to end on the JavaFX thread and checks the outcome by reading the
 * account's tasks back from the database. setUp gives every test a fresh database, controller,
 * detail pane and Local task account. open() starts the editor and waits for it to appear, and
 * save() fires Save and waits until it is gone. Because editor() returning null is the only sign
 * that the editor has closed, a test must open at most one editor at a time. stored() reloads from
 * the database, so assertions see what was persisted and not what the view holds in memory.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.desktop.controller.CalendarActionsManagerImpl
import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.ModuleProperties
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.DetailPaneView
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.ViewTestSupport.fx
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.TimeZone
import javafx.scene.control.Button
import javafx.scene.control.TextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * The task editor as the main window opens it (File > New task, a task opened from the task view)
 * through CalendarActionsManagerImpl into the detail pane, on a new Local task account.
 */
class TaskEditViewTest {

    private lateinit var actions: CalendarActionsManagerImpl
    private lateinit var detailPane: DetailPaneView
    private lateinit var account: TasksAccount

    @BeforeEach
    fun setUp() {
        ViewTestSupport.newDatabase()
        // Sets the program's general time zone to the JVM default, so the due date test can
        // compare against TimeZone.getDefault() and ZoneId.systemDefault() without an offset
        // between them.
        PropertyUtils.setProperty("generaltimezone", ZoneId.systemDefault().id)
        // Clears the singleton so that getInstance below builds CalendarData on this test's new
        // database instead of reusing the previous test's.
        CalendarData.instance = null
        val controller = Controller()
        controller.resourceBundle = ViewTestSupport.bundle
        actions = CalendarActionsManagerImpl(controller)
        // Assigned only after actions exists, because getInstance takes actions as an argument.
        controller.calendarData = CalendarData.getInstance(ViewTestSupport.bundle, actions)
        // Made now, as at the program's start: its first look at the accounts runs in the background.
        val taskManager = controller.calendarData.taskManager
        detailPane = fx { DetailPaneView(actions.context, ModuleProperties()) }
        controller.detailPane = detailPane
        ViewTestSupport.show(detailPane)
        // Runs on the FX thread like the menu action does. The account is then looked up through
        // the task manager obtained above, and single() fails the setup if no Local account or
        // more than one exists.
        fx { MailUtils.addLocalTasksAccount(actions.context) }
        account = taskManager.accounts.items.single { it.accountType == TasksAccount.TasksAccountType.LOCAL }
    }

    /**
     * Returns null when no editor is shown, and open() and save() use that as the shown/closed
     * signal.
     */
    private fun editor(): TaskEditView? = fx { detailPane.children.filterIsInstance<TaskEditView>().firstOrNull() }

    /** Opens the editor (File > New task when task is null), types the title and waits for it. */
    private fun open(task: GTasksTask? = null, title: String? = null): TaskEditView {
        // A null task goes through newTask, as File > New task does. An existing task is reopened
        // through openTask.
        fx { if (task == null) actions.newTask(null, null) else actions.openTask(task, null) }
        ViewTestSupport.waitUntil("the editor shows") { editor() != null }
        val editor = editor()!!
        // The first TextField in descendant order is taken as the title box. first() throws if the
        // editor has none.
        if (title != null) fx { ViewTestSupport.descendants(editor).filterIsInstance<TextField>().first().text = title }
        return editor
    }

    private fun save(editor: TaskEditView) {
        fx { editor.buttonSave.fire() }
        ViewTestSupport.waitUntil("the editor closes") { editor() == null }
        // Settles before returning, so a following stored() reads after the save has been handled.
        ViewTestSupport.settle()
    }

    /** The account's tasks as the program reads them again from the database (as after a restart). */
    private fun stored(): List<GTasksTask> {
        // Reloads first and then flattens list by list, so the result is ordered by list and then
        // by each list's own task order. The move test relies on that order.
        account._tasksManager!!.reload()
        return account._tasksManager!!.tasksLists.flatMap { it.get_tasks() }
    }

    @Test
    fun newTaskOfANewLocalAccountIsSavedIntoItsList() {
        // A new Local account starts with exactly one list, named by the bundle key "tasklist".
        assertEquals(listOf(ViewTestSupport.bundle.getString("tasklist")), account._tasksManager!!.tasksLists.map { it.name })
        save(open(title = "Water plants"))
        assertEquals(listOf("Water plants"), stored().map { it.name })
    }

    @Test
    fun tasksModuleOfTheLayoutShowsANewTaskAtOnce() {
        // Made as the layout's "taskList" entry makes it.
        val module = fx { ModuleTaskView(actions.context, ModuleProperties(), null) }
        ViewTestSupport.show(module)
        save(open(title = "Water plants"))
        // Polled, because the module shows the saved task some time after the editor closes.
        ViewTestSupport.waitUntil("the Tasks module lists the new task") {
            ViewTestSupport.descendants(module).filterIsInstance<TaskListEntry>().any { it.task.name == "Water plants" }
        }
    }

    @Test
    fun dueDateTypedInTheEditorIsReadBackAndShowsOnItsDay() {
        val editor = open(title = "Pay rent")
        val due = LocalDateTime.of(2026, 12, 20, 0, 0)
        fx {
            // Typed into the empty box as the picker itself shows the day.
            editor.dueDatePicker.setDateTimeValue(due)
            val typed = editor.dueDatePicker.editor.text
            // Clearing the value before retyping the picker's own text means commitValue must
            // parse the text. Otherwise the value would already equal due, and the test would pass
            // without any parsing.
            editor.dueDatePicker.setDateTimeValue(null)
            editor.dueDatePicker.editor.text = typed
            editor.dueDatePicker.commitValue()
        }
        save(editor)
        val task = stored().single()
        // Midnight on 20 December 2026 in the system zone, as the Date that getDueDateAsDate must
        // return.
        val day = Date.from(due.atZone(ZoneId.systemDefault()).toInstant())
        assertEquals(day, task.getDueDateAsDate(TimeZone.getDefault()))
        assertEquals(listOf("Pay rent"), actions.context.settings.taskManager.getTasksForDay(day, false, false, false).map { it.name })
    }

    @Test
    fun editorClosesOnSaveCancelAndDelete() {
        save(open(title = "Call Ann"))
        // The task is reopened from storage, so the Cancel and Delete below act on a persisted
        // task.
        val editor = open(stored().single())
        fx { editor.buttonCancel.fire() }
        ViewTestSupport.waitUntil("the editor closes on Cancel") { editor() == null }
        // Cancel changes nothing that is stored.
        assertEquals(listOf("Call Ann"), stored().map { it.name })
        val again = open(stored().single())
        // The Delete button is found by its localised text, and single() also checks that there is
        // exactly one.
        fx { ViewTestSupport.descendants(again).filterIsInstance<Button>().single { it.text == ViewTestSupport.bundle.getString("delete") }.fire() }
        ViewTestSupport.waitUntil("the editor closes on Delete") { editor() == null }
        assertEquals(emptyList<String>(), stored().map { it.name })
    }

    @Test
    fun savingATaskKeptOnAServerLeavesItsNoteAlone() {
        save(open(title = "Shelf"))
        val task = stored().single()
        task.note = "front and back"
        // note and url are written straight through saveTask, bypassing the editor.
        task.url = "/alice/chores/srv-task-1.ics"
        fx { actions.context.settings.taskManager.saveTask(task) }
        // Two open/save rounds in the editor, so a note that survives the first save but not a
        // later one also fails.
        repeat(2) { save(open(stored().single())) }
        assertEquals("front and back", stored().single().note)
    }

    @Test
    fun savingATaskAgainKeepsItsSubtaskOnce() {
        save(open(title = "Pay rent"))
        val editor = open(stored().single())
        // last() picks the final "newtask" button in descendant order, which adds a subtask row.
        // The next step then types into the last TextField, the new row.
        fx { ViewTestSupport.descendants(editor).filterIsInstance<Button>().last { it.text == ViewTestSupport.bundle.getString("newtask") }.fire() }
        fx { ViewTestSupport.descendants(editor).filterIsInstance<TextField>().last().text = "Get cash" }
        save(editor)
        // Saved again without touching the subtask row.
        save(open(stored().single { it.name == "Pay rent" }))
        // Sorted because storage order is not under test here. Exactly two names means the subtask
        // was not stored a second time.
        assertEquals(listOf("Get cash", "Pay rent"), stored().map { it.name }.sorted())
    }

    @Test
    fun taskMovedInTheEditorWithANewSubtaskIsInTheOtherListOnce() {
        save(open(title = "Pay rent"))
        val errands = GTasksList()
        errands.setName("Errands")
        // fkAccount ties the new list to this account before it is saved and inserted into the
        // manager.
        errands.fkAccount = account.pk
        DatabaseAccess.getInstance().save(errands)
        fx { account._tasksManager!!.insertTasksList(errands) }
        val editor = open(stored().single())
        fx { ViewTestSupport.descendants(editor).filterIsInstance<Button>().last { it.text == ViewTestSupport.bundle.getString("newtask") }.fire() }
        fx {
            ViewTestSupport.descendants(editor).filterIsInstance<TextField>().last().text = "Get cash"
            val box = ViewTestSupport.descendants(editor).filterIsInstance<TaskListComboBox>().single()
            // Selecting Errands in the list box is what moves the task on Save.
            box.value = box.items.first { it.name == "Errands" }
        }
        save(editor)
        // Called only for its reload. The lists are then read per list below.
        stored()
        val lists = account._tasksManager!!.tasksLists
        val moved = lists.single { it.name == "Errands" }.get_tasks()
        assertEquals(listOf("Pay rent", "Get cash"), moved.map { it.name })
        // The subtask's parentId must still point at the moved parent's pk.
        assertEquals(moved[0].pk, moved[1].parentId)
        // The original list is left empty, so neither task was left behind or copied.
        assertEquals(emptyList<String>(), lists.single { it.name != "Errands" }.get_tasks().map { it.name })
    }
}
