/*
 * Drives a local tasks account through TaskManager, on a fresh database for each test. The helpers
 * create lists and tasks by saving them and registering them with the account's task store.
 * stored() reloads that store, so assertions see what reached the database rather than objects
 * kept in memory. The tests cover editing, completing and moving tasks between lists, order and
 * subtasks, the sort orders, and what completion does to a recurring task.
 */
package com.prilelia.desktop.network

import app.color.ColorUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.model.Task2
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.tasks.TaskUtils
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.ViewTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * Tasks of a local account through the program's TaskManager and task store, on an in-memory
 * database: saving, moving and indenting, sorting and recurring tasks.
 */
class TaskManagerTest {

    private lateinit var calendarData: CalendarData
    private lateinit var taskManager: TaskManager
    private lateinit var account: TasksAccount

    @BeforeEach
    fun setUp() {
        ViewTestSupport.newDatabase()
        PropertyUtils.setProperty("generaltimezone", "UTC")
        // Clearing the singleton keeps getInstance from handing back the CalendarData, and so the
        // taskManager, of an earlier test.
        CalendarData.instance = null
        calendarData = CalendarData.getInstance(ViewTestSupport.bundle, ViewTestSupport.actionsManager())
        taskManager = calendarData.taskManager
        account = TasksAccount()
        account.name = "Local"
        account.accountType = TasksAccount.TasksAccountType.LOCAL
        // The account is added to the manager's account items. The helpers below rely on its
        // _tasksManager being set afterwards and fail through !! otherwise.
        taskManager.accounts.items.add(account)
    }

    private fun newList(name: String): GTasksList {
        val list = GTasksList()
        list.name = name
        list.fkAccount = account.pk
        // The list is saved first so it has the primary key the tasks will refer to. Only then is
        // it inserted into the account's store, where findTaskListByPk looks for it.
        DatabaseAccess.getInstance().save(list)
        account._tasksManager!!.insertTasksList(list)
        return list
    }

    private fun newTask(list: GTasksList, name: String, due: String? = null): GTasksTask {
        val task = GTasksTask()
        task.name = name
        task.dueDate = due
        // Both the list key and the list object are set before saving.
        task.setFkTasksList(list.pk, list)
        taskManager.saveTask(task)
        return task
    }

    /** The stored tasks of the list, as a fresh store reads them from the database. */
    private fun stored(list: GTasksList): List<GTasksTask> {
        account._tasksManager!!.reload()
        // The list is looked up again after the reload, and !! fails the test if it is missing.
        return taskManager.findTaskListByPk(list.pk)!!.get_tasks()
    }

    @Test
    fun taskCreatedEditedCompletedAndMovedIsSaved() {
        val inbox = newList("Inbox")
        val work = newList("Work")
        val task = newTask(inbox, "Buy milk", "20240301")
        assertEquals(listOf("Buy milk"), stored(inbox).map { it.name })

        // The edits are made on the copy read back from the database, so they show up in the next
        // stored() call only if saveTask and the completion call write them.
        val edited = stored(inbox)[0]
        edited.name = "Buy oat milk"
        edited.priority = 1
        taskManager.saveTask(edited)
        edited.setCompletedAndPerformUpload(true, ColorUtils(), ConvertTranslations(), calendarData, true)
        val reread = stored(inbox)[0]
        assertEquals("Buy oat milk", reread.name)
        assertEquals(1, reread.priority)
        assertTrue(reread.isCompleted)

        val oldListId = reread.fkTasksList
        // The task's list key is changed before moveTask, and moveTask is given the old list,
        // found through the key saved earlier.
        reread.setFkTasksList(work.pk, work)
        // With null as the task to follow and 0 as the level step, the task goes to the top of its
        // new list, as it does in the later move tests.
        taskManager.moveTask(taskManager.findTaskListByPk(oldListId), reread, null, 0)
        assertEquals(emptyList<String>(), stored(inbox).map { it.name })
        val moved = stored(work)
        assertEquals(listOf("Buy oat milk"), moved.map { it.name })
        assertTrue(moved[0].isCompleted)
        assertEquals("20240301", moved[0].dueDate)
        // The first save gave a primary key to the object that newTask returned.
        assertFalse(task.pk == 0)
    }

    @Test
    fun movingAndIndentingKeepsTheOrderAndTheParents() {
        val list = newList("List")
        val a = newTask(list, "A")
        val b = newTask(list, "B")
        val c = newTask(list, "C")
        // New tasks go to the top of their list.
        assertEquals(listOf("C", "B", "A"), stored(list).map { it.name })

        // C becomes a subtask of A: after A, one level deeper.
        val l = taskManager.findTaskListByPk(list.pk)!!
        // The third argument is the task to follow and the fourth is the indent step: with 1, C
        // goes after A as its child. The list is fetched again because stored() reloaded the
        // store.
        taskManager.moveTask(l, l.getTaskWithPk(c.pk), l.getTaskWithPk(a.pk), 1)
        var tasks = stored(list)
        assertEquals(listOf("B", "A", "C"), tasks.map { it.name })
        assertEquals(a.pk, tasks[2].parentId)
        assertEquals(1, tasks[2].indent)

        // B moves after A on A's level: behind A's subtree.
        val l2 = taskManager.findTaskListByPk(list.pk)!!
        // With 0, B follows A on A's level, so it lands behind A's subtask C. parentId 0 marks B
        // as a top-level task.
        taskManager.moveTask(l2, l2.getTaskWithPk(b.pk), l2.getTaskWithPk(a.pk), 0)
        tasks = stored(list)
        assertEquals(listOf("A", "C", "B"), tasks.map { it.name })
        assertEquals(0, tasks[2].parentId)

        // Moving A to the top takes its subtask along.
        val l3 = taskManager.findTaskListByPk(list.pk)!!
        // With no task to follow, B moves to the top. A and its subtask C stay together behind it,
        // and C keeps A as its parent.
        taskManager.moveTask(l3, l3.getTaskWithPk(b.pk), null, 0)
        tasks = stored(list)
        assertEquals(listOf("B", "A", "C"), tasks.map { it.name })
        assertEquals(a.pk, tasks[2].parentId)
    }

    @Test
    fun sortOrdersOfTheTaskListsAndTheCalendarViews() {
        val list = newList("List")
        val late = newTask(list, "late", "20240503")
        val early = newTask(list, "early", "20240501")
        val urgent = newTask(list, "urgent", "20240502")
        // The priority is set only on the object in memory after it was saved. The sorts below
        // work on these objects in all.
        urgent.priority = 1
        val noDate = newTask(list, "none")
        val all = ArrayList<Task2>(listOf(late, early, urgent, noDate))

        TaskUtils.sortTasks(all, TaskUtils.ViewType.SORT_DUEDATE_REMINDER_PRIORITY, calendarData, false, false)
        // Tasks are ordered by earliest due date (0501, 0502, 0503), and the task without a date
        // comes last.
        assertEquals(listOf("early", "urgent", "late", "none"), all.map { it.name })

        TaskUtils.sortTasks(all, TaskUtils.ViewType.SORT_PRIORITY_DUE, calendarData, false, false)
        // Priority 1 puts urgent first, the others follow by due date, and none is still last.
        assertEquals(listOf("urgent", "early", "late", "none"), all.map { it.name })

        TaskUtils.sortTasks(all, TaskUtils.ViewType.SORT_DUEDATE_REVERSE, calendarData, false, false)
        // The dates run backwards, yet the task without a date still comes last.
        assertEquals(listOf("late", "urgent", "early", "none"), all.map { it.name })

        // The calendar views' second sort choice is "due date, reverse", completed or not.
        val day = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.parse("2024-05-02")
        val second = newTask(list, "second", "20240502")
        second.isHasDueTime = true
        second.dueHour = 15
        second.isCompleted = true
        urgent.isHasDueTime = true
        urgent.dueHour = 9
        PropertyUtils.setIntProperty("taskssortcalendarviews", 2)
        // Only tasks due that day appear. The 15:00 task comes before the 9:00 one, and second is
        // listed even though it is completed.
        assertEquals(listOf("second", "urgent"), taskManager.getTasksForDay(day, false, false, false).map { it.name })
    }

    @Test
    fun completingARecurringTaskMovesItToItsNextDueDate() {
        val list = newList("List")
        val weekly = newTask(list, "Weekly", "20240101")
        weekly.note = "Water plants\n[rr:1;W;0]"
        taskManager.saveTask(weekly)
        weekly.setCompletedAndPerformUpload(true, ColorUtils(), ConvertTranslations(), calendarData, true)
        var task = stored(list)[0]
        assertFalse(task.isCompleted)
        // The repeat tag moves the due date from 20240101 to 20240108, seven days later, and
        // clears the completed flag.
        assertEquals("20240108", task.dueDate)

        val ending = newTask(list, "Ending", "20240101")
        // The end date is formatted with calendarData.dateFormat, and it equals the task's due
        // date.
        ending.note = "[rr:1;D;0]" + "[runtil:" + calendarData.dateFormat.format(
                SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.parse("2024-01-01")) + "]"
        taskManager.saveTask(ending)
        ending.setCompletedAndPerformUpload(true, ColorUtils(), ConvertTranslations(), calendarData, true)
        task = stored(list).first { it.name == "Ending" }
        assertTrue(task.isCompleted)
        // The end date is already reached, so completing leaves the task completed on its old due
        // date.
        assertEquals("20240101", task.dueDate)
    }
}
