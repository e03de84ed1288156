/*
 * Synchronizes one tasks account with the Graph to-do service reached through ExchangeGraphAPI, in
 * both directions. Lists are downloaded and merged into the inherited lists. Tasks flagged as
 * needing upload are pushed one by one, converting note, due date, status, priority, categories,
 * first reminder, recurrence and checklist items into Graph fields, and lists flagged as deleted
 * are then removed remotely and locally. Downloading a list fetches every page of its tasks and,
 * inside one transaction, replaces all of the list's local tasks with the fetched ones before
 * reordering children behind their parents. Upload holds syncUploadMutex throughout and locks this
 * instance around list access, and it clears a task's needsUpload flag only when the stored
 * lastmodified did not change during the upload.
 */
package com.prilelia.common.exchange

import app.color.ColorUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.account.Account2
import com.prilelia.common.exchange.json.ExchangeGraphAPI
import com.prilelia.common.exchange.json.GraphCheckListItem
import com.prilelia.common.exchange.json.GraphDateTimeTimeZone
import com.prilelia.common.exchange.json.GraphPattern
import com.prilelia.common.exchange.json.GraphPatternedRecurrence
import com.prilelia.common.exchange.json.GraphRange
import com.prilelia.common.exchange.json.GraphToDoTask
import com.prilelia.common.exchange.json.GraphToDoTaskBody
import com.prilelia.common.exchange.json.GraphToDoTaskList
import com.prilelia.common.exchange.json.ResultGraphToDoTasks
import com.prilelia.common.http.HttpClientFactory
import com.prilelia.common.tasksync.TaskSyncListener
import com.prilelia.common.tasksync.TasksSyncException
import com.prilelia.desktop.model.RecurrenceFreqType
import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.TaskUpdate
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.GTasksTaskLink
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.network.SyncContext
import com.prilelia.desktop.network.tasks.TaskUtils
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.tasks.TaskListAdapter
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.common.sync.MimeTypes
import com.prilelia.common.sync.ListMerger
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.notshared.EventUtils
import unnamed.StageWindow
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import org.apache.commons.lang.StringUtils

/**
 * tasksAccount is cast to Account2 every time an API client is built, so it must be an Account2 at
 * runtime; calendarData supplies the time zone and calendars used for every date conversion in
 * both directions.
 */
class ExchangeTaskSync(tasksMustBeUpdatedListener: TaskSyncListener, private val tasksAccount: TasksAccount, private val contentResolver: ColorUtils, private val calendarData: CalendarData) : SyncContext(tasksMustBeUpdatedListener, false, tasksAccount) {
    /**
     * Support is unconditional and does not depend on the account or its settings.
     */
    override fun isSupported(): Boolean {
        return true
    }

    /**
     * Each remote list becomes a GTasksList that ListMerger reconciles with the inherited lists
     * through ListSyncCallback. Orphaned tasks are deleted only after the merge, so tasks of lists
     * dropped by the merge are removed too. The returned adapters wrap the merged lists, not the
     * downloaded objects.
     */
    override fun downloadTaskLists(contentResolver: ColorUtils, context: ConvertTranslations): List<TaskListAdapter> {
        ColorUtils.logInfo("Exchange graphapi connect")
        val api = createApi(contentResolver)
        val todoLists = api.getTodoLists()

        val googleLists = ArrayList<GraphToDoTaskList>()
        googleLists.addAll(todoLists)

        val list = ArrayList<GTasksList>()
        for (googleList in googleLists) {
            // A blank display name is replaced, so a remote name of "  " is stored as "List"; the
            // remote id becomes the local identifier, tying the local list to the server list.
            list.add(GTasksList(StringUtils.defaultIfBlank(googleList.displayName, "List"), googleList.id, this, syncAccount.pk, null))
        }
        ListMerger.merge(list, lists, ListSyncCallback(this))

        // Delete all tasks that do not have a valid list.
        DatabaseAccess.getInstance().deleteWhere("fkTasksList NOT IN (SELECT pk FROM GTasksList)", GTasksTask::class.java, null as List<*>?)

        // Built from lists after the merge, so the result reflects the merged local state.
        return lists.map { TaskListAdapter(it) }.toMutableList()
    }

    /**
     * A new client is built on every call, and the cast throws ClassCastException if the account
     * is not an Account2.
     */
    private fun createApi(contentResolver: ColorUtils): ExchangeGraphAPI {
        return ExchangeGraphAPI(tasksAccount as Account2, contentResolver)
    }

    /**
     * Runs in fixed order: create new lists, upload changed and deleted tasks, delete removed
     * lists, then re-download or finish. Holding syncUploadMutex for the whole body keeps two
     * uploads from interleaving. The Wi-Fi-only check runs only when calendarsMustBeUploaded is
     * false and the synconlywifi property is true.
     */
    override fun uploadChanges(contentResolver: ColorUtils, context: ConvertTranslations, account: TasksAccount, calendarsMustBeUploaded: Boolean, userTimeZone: TimeZone, afterSyncChange: Boolean) {
        synchronized(syncUploadMutex) {
            val api = createApi(contentResolver)
            if (!calendarsMustBeUploaded && PropertyUtils.getBooleanProperty("synconlywifi", false)) {
                HttpClientFactory.checkWifiOnly()
            }
            var taskListChanged = false
            // The lock on this instance keeps taskLists stable while new lists are posted and
            // their identifiers written back.
            synchronized(this) {
                for (list in taskLists) {
                    if (list.fkAccount == account.pk) {
                        // A blank identifier means the list has never been created on the server.
                        if (StringUtils.isBlank(list.identifier)) {

                            // upload new list
                            list.isModified = false
                            // The list is saved once before the network call, with its modified
                            // flag cleared, and again after the id arrives. If postTodoTaskList
                            // throws, the identifier stays blank, so the next upload posts the
                            // list again.
                            DatabaseAccess.getInstance().save(list)
                            val googleList = GraphToDoTaskList()
                            googleList.displayName = list.name
                            list.identifier = api.postTodoTaskList(googleList).id
                            DatabaseAccess.getInstance().save(list)
                            // A newly created list counts as a change even when no task changed,
                            // so finish and applyTaskUpdates still run.
                            taskListChanged = true
                        } else if (list.isModified) {
                            // modified lists are not uploaded
                        }
                    }
                }
            }

            // Tasks flagged for upload are collected from the account's in-memory tasks. Deleted
            // tasks that still need upload are then added by a database query limited to lists of
            // this account.
            val modifiedTasks = ArrayList<GTasksTask>()
            forEachTaskOfAccount(account) {
                if (it.isNeedsUpload) {
                    modifiedTasks.add(it)
                }
            }

            StageWindow.logInfo("PrileLiaTest", "modified tasks: " + modifiedTasks.size)
            val tasks = DatabaseAccess.getInstance().findWhere(GTasksTask::class.java, """deleted=${EventUtils.sqlTrue} AND needsUpload=${EventUtils.sqlTrue} AND fkTasksList IN (SELECT pk FROM GTasksList WHERE fkAccount=?)""", account.pk.toString()) as List<GTasksTask>
            modifiedTasks.addAll(tasks)

            var changed = taskListChanged
            // Example: no new lists and three modified tasks gives changed = true.
            changed = changed or modifiedTasks.isNotEmpty()

            // Holds at most one adapter per list pk, for lists that must be downloaded again after
            // the upload.
            val completedRecurrentTasklists = ArrayList<TaskListAdapter>()
            for (modifiedTask in modifiedTasks) {
                try {
                    // Captured before any network call and compared with the stored value after
                    // the upload, to detect a local edit made while the upload was in progress.
                    val lastmodified = modifiedTask.lastmodified
                    try {
                        // upload task to server
                        val tasklist = findTaskList(modifiedTask.fkTasksList)
                        // A task whose list is not found is not sent, but its needsUpload flag is
                        // still cleared below if lastmodified is unchanged.
                        if (tasklist != null) {
                            // does the task exist?
                            val todoTask = if (modifiedTask.identifier != null) {
                                // An existing task is fetched fresh from the server, so
                                // originalStatus and originalRecurrence reflect the server's
                                // current state, and fields this method does not set keep their
                                // server values.
                                api.getTodoTask(tasklist.identifier, modifiedTask.identifier)
                            } else {
                                GraphToDoTask()
                            }
                            val originalStatus = todoTask.status
                            val originalRecurrence = todoTask.recurrence
                            // True only for a task already on the server that is completed locally
                            // but not remotely. Example: local completed, server "notStarted", id
                            // present gives true; a new task without an id always gives false.
                            val justCompleted = todoTask.id != null && modifiedTask.isCompleted && originalStatus != "completed"

                            if (modifiedTask.isDeleted) {
                                // A task deleted locally before it ever reached the server makes
                                // no API call, and only its flag is cleared afterwards.
                                if (todoTask.id != null) {
                                    api.deleteTodoTask(tasklist.identifier, modifiedTask.identifier)
                                }
                            } else {
                                todoTask.title = modifiedTask.nameWithoutPriority
                                val todoTaskBody = GraphToDoTaskBody()
                                todoTaskBody.contentType = if (modifiedTask.isHtml) "html" else "text"
                                // The body is the note passed through
                                // StageWindow.stripRecurrenceTokens. Download appends recurrence
                                // text to the note, so this step separates that text from the body
                                // sent to the server.
                                todoTaskBody.content = StageWindow.stripRecurrenceTokens(modifiedTask.note)
                                todoTask.body = todoTaskBody
                                val dueDate = modifiedTask.getDueDateAsDate(calendarData.getTimeZone())
                                if (dueDate != null) {
                                    val calendar = calendarData.createCalendar()
                                    calendar.time = dueDate
                                    val todoTaskDate = GraphDateTimeTimeZone()
                                    // The due date is written as wall-clock time in the calendar's
                                    // zone, without an offset, and the zone id is sent alongside
                                    // it. A task without a due date sends null and clears the
                                    // remote due date.
                                    val format = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss", Locale.ENGLISH)
                                    format.timeZone = calendar.timeZone
                                    todoTaskDate.dateTime = format.format(calendar.time)
                                    todoTaskDate.timeZone = calendar.timeZone.id
                                    todoTask.dueDateTime = todoTaskDate
                                } else {
                                    todoTask.dueDateTime = null
                                }
                                val status = if (modifiedTask.isCompleted) "completed" else "notStarted"
                                // On an existing task the status is left null when the server
                                // already has the same value; new tasks always carry an explicit
                                // status.
                                todoTask.status = if (todoTask.id != null && originalStatus == status) null else status
                                // Priority 1 or below, but above zero, maps to "high". Priority 4
                                // or 5 maps to "low". Everything else maps to "normal", including
                                // 0, 2, 3 and above 5. Example: 4 gives "low" and 7 gives
                                // "normal". Download maps these back to 1, 5, and 0 or 3.
                                val priority: String? = if (modifiedTask.priority > 0) {
                                    if (modifiedTask.priority <= 1) {
                                        "high"
                                    } else if (modifiedTask.priority > 3 && modifiedTask.priority <= 5) {
                                        "low"
                                    } else {
                                        "normal"
                                    }
                                } else {
                                    "normal"
                                }
                                todoTask.importance = priority
                                // The stored category string is split and decoded, the reverse of
                                // encodeAndJoin on download; no stored categories sends an empty
                                // list.
                                if (modifiedTask.exchangeCategories != null) {
                                    todoTask.categories = MimeTypes.splitAndDecode(StringUtils.defaultString(modifiedTask.exchangeCategories))
                                } else {
                                    todoTask.categories = listOf()
                                }

                                // Only the first reminder is sent. An absolute time is used as is.
                                // A relative reminder is subtracted from the due date: 15 minutes
                                // gives due time minus 900000 ms.
                                val reminders = modifiedTask.getRawReminders(calendarData.getTimeZone(), calendarData, false, calendarData)
                                todoTask.isReminderOn = reminders != null && reminders.isNotEmpty()
                                todoTask.reminderDateTime = null
                                if (reminders != null && reminders.isNotEmpty()) {
                                    val reminder = reminders[0]
                                    if (reminder.absoluteTime != null) {
                                        todoTask.reminderDateTime = with(StageWindow) { GraphDateTimeTimeZone().toGraphDateTime(reminder.absoluteTime, calendarData.getTimeZoneId()) }
                                    } else {
                                        todoTask.reminderDateTime = with(StageWindow) { GraphDateTimeTimeZone().toGraphDateTime(Date(modifiedTask.getDueDateAsDate(calendarData.getTimeZone()).time - reminder.minutes * 60 * 1000L), calendarData.getTimeZoneId()) }
                                    }
                                }
                                // A task completed in an earlier upload has its reminder turned
                                // off. A task completed in this upload keeps the reminder here and
                                // has it disabled by a separate call after the update.
                                if (modifiedTask.isCompleted && !justCompleted) {
                                    todoTask.isReminderOn = false
                                    todoTask.reminderDateTime = null
                                }

                                val hasRecurrence = modifiedTask.isRecurring

                                if (hasRecurrence) {
                                    // the recurrence is defined in the notes field
                                    val parsedRecurrence = modifiedTask.parseIntoRecurrenceFromNotes(calendarData)
                                    // The result is null when nothing parses from the notes, the
                                    // task has no due date, or the frequency is unsupported. In
                                    // that case an existing task keeps the recurrence fetched from
                                    // the server, and a new task gets none.
                                    val desiredRecurrence = buildDesiredRecurrence(modifiedTask, parsedRecurrence)
                                    if (desiredRecurrence != null) {
                                        // keep the server's end of the recurrence if it has one and the local recurrence has none
                                        if (desiredRecurrence.range?.type == "noEnd" && listOf("numbered", "endDate").contains(originalRecurrence?.range?.type)) {
                                            desiredRecurrence.range = originalRecurrence?.range
                                        }
                                        // Sending null for an equivalent recurrence leaves the
                                        // server's series untouched; the same comparison treats a
                                        // server end as matching a local noEnd, consistent with
                                        // the range kept above.
                                        todoTask.recurrence = if (todoTask.id != null && recurrenceEquivalent(desiredRecurrence, originalRecurrence)) null else desiredRecurrence
                                    } else if (todoTask.id == null) {
                                        todoTask.recurrence = null
                                    }
                                } else {
                                    todoTask.recurrence = null
                                }

                                // Checklist items are not sent with the task object; they are
                                // synced item by item through the checklist calls below.
                                todoTask.checklistItems = null

                                StageWindow.logInfo(
                                    "PrileLia",
                                    "Graph ToDo upload: localTaskPk=${modifiedTask.pk}, operation=${if (todoTask.id != null) "update" else "create"}, recurring=$hasRecurrence, completed=${modifiedTask.isCompleted}, dueDatePresent=${modifiedTask.dueDate != null}, reminderOn=${todoTask.isReminderOn == true}",
                                )

                                if (todoTask.id != null) {
                                    api.updateTodoTask(tasklist.identifier, todoTask)
                                    if (justCompleted && todoTask.isReminderOn == true) {
                                        // The reminder is disabled only after the update, and only
                                        // for a task that existed remotely and was completed
                                        // during this upload.
                                        api.disableTodoTaskReminder(tasklist.identifier, todoTask.id!!)
                                    }
                                    // Each list holding a completed recurring task is added once
                                    // to completedRecurrentTasklists, and the loop below skips
                                    // lists whose pk is already present.
                                    if (modifiedTask.isCompleted && hasRecurrence) {
                                        // remember the list so that it is downloaded again after the upload
                                        var already = false
                                        for (c in completedRecurrentTasklists) {
                                            if (c.taskList.pk == tasklist.pk) {
                                                already = true
                                                break
                                            }
                                        }

                                        if (!already) {
                                            completedRecurrentTasklists.add(
                                                TaskListAdapter(
                                                    tasklist,
                                                )
                                            )
                                        }
                                    }
                                } else {
                                    // A new task takes the server-assigned id, which the checklist
                                    // sync below also needs.
                                    todoTask.id = api.createTodoTask(tasklist.identifier, todoTask).id
                                    modifiedTask.identifier = todoTask.id
                                }

                                if (modifiedTask.exchangeChecklistItems != null) {
                                    val om = ObjectMapper()
                                    val localItems = om.readValue(modifiedTask.exchangeChecklistItems, Array<GraphCheckListItem>::class.java)
                                    val remoteItems = api.getChecklistItems(tasklist.identifier, todoTask.id!!)

                                    ListMerger.merge(localItems.toList(), remoteItems.value, ChecklistSyncCallback(api, tasklist, todoTask))
                                    modifiedTask.exchangeChecklistItems = om.writeValueAsString(localItems)
                                }
                            }
                        }
                    } catch (e: TasksSyncException) {
                        e.printStackTrace()
                        ColorUtils.logThrowable(e)
                    }
                    val obj = DatabaseAccess.getInstance().findByPk(modifiedTask.pk.toLong(), GTasksTask::class.java)
                    // The flag is cleared only if the stored task was not edited during the
                    // upload. Otherwise it stays flagged and goes up again in the next run.
                    if (StringUtils.equals(obj!!.lastmodified, lastmodified)) {
                        modifiedTask.isNeedsUpload = false
                        DatabaseAccess.getInstance().save(modifiedTask)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    ColorUtils.logThrowable(e)
                    throw e
                }
            }

            // delete all lists
            synchronized(this) {
                // Each deleted list is removed from the server when it has an identifier. The list
                // row and all of its tasks are then deleted locally, whether or not it ever
                // reached the server.
                val deletedLists = DatabaseAccess.getInstance().findWhere(GTasksList::class.java, "deleted=${EventUtils.sqlTrue} AND fkAccount=?", account.pk.toString()) as List<GTasksList>
                changed = changed or deletedLists.isNotEmpty()
                for (deletedList in deletedLists) {
                    if (deletedList.identifier != null) {
                        if (deletedList.identifier != null) {
                            deletedList.identifier?.let { api.deleteTodoList(it) }
                        }
                    }
                    DatabaseAccess.getInstance().delete(deletedList)
                    val hql = "fkTasksList=" + deletedList.pk
                    DatabaseAccess.getInstance().deleteWhere(hql, GTasksTask::class.java, null as List<*>?)

                }
            }

            if (changed) {
                // A re-download runs only for lists with a newly completed recurring task, and
                // only when afterSyncChange is set. downloadTasks calls finish itself, and a
                // failed download still reaches finish in the catch. Listeners are notified only
                // when something changed.
                if (afterSyncChange && completedRecurrentTasklists.isNotEmpty()) {
                    try {
                        downloadTasks(calendarData, contentResolver, context, completedRecurrentTasklists, null)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ColorUtils.logThrowable(e)
                        finish()
                    }
                } else {
                    finish()
                }

                listener.applyTaskUpdates()
            }
        }
    }

    /**
     * Returns null when there is no parsed recurrence, no due date, or an unsupported frequency.
     * The interval is at least 1, so a parsed interval of 0 becomes 1. Day, weekday and month
     * fallbacks come from the due date in the calendar's zone.
     */
    private fun buildDesiredRecurrence(task: GTasksTask, recurrence: ParsedRecurrence?): GraphPatternedRecurrence? {
        if (recurrence == null) return null
        val dueDate = task.getDueDateAsDate(calendarData.getTimeZone()) ?: return null
        val interval = max(1, recurrence.interval)
        val calendar = calendarData.createCalendar().apply { time = dueDate }

        val pattern = GraphPattern().apply {
            when (recurrence.freq) {
                RecurrenceFreqType.DAILY -> {
                    type = "daily"
                    this.interval = interval
                }
                RecurrenceFreqType.WEEKLY -> {
                    type = "weekly"
                    this.interval = interval
                    this.daysOfWeek = weekdaysFor(recurrence, calendar)
                    firstDayOfWeek = "sunday"
                }
                RecurrenceFreqType.MONTHLY -> {
                    this.interval = interval
                    // relativeMonthly requires a selected weekday and a nonzero monthWeek.
                    // monthWeek 1 to 4 maps to "first" through "fourth", and a negative value or
                    // one of 5 or more maps to "last": 2 gives "second", -1 gives "last".
                    // Otherwise the due date's day of month is used.
                    if (recurrence.isWeekdaySelected() && recurrence.monthWeek != 0) {
                        type = "relativeMonthly"
                        this.daysOfWeek = weekdaysFor(recurrence, calendar)
                        this.index = when (recurrence.monthWeek) {
                            in Int.MIN_VALUE..-1 -> "last"
                            else -> when (recurrence.monthWeek) {
                                in 5..Int.MAX_VALUE -> "last"
                                else -> listOf("first", "second", "third", "fourth")[recurrence.monthWeek - 1]
                            }
                        }
                    } else {
                        type = "absoluteMonthly"
                        this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
                    }
                }
                RecurrenceFreqType.YEARLY -> {
                    type = "absoluteYearly"
                    this.interval = interval
                    this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
                    // Calendar.MONTH is zero-based, so a due date in March (2) is sent as month 3.
                    this.month = calendar.get(Calendar.MONTH) + 1
                }
                else -> return null
            }
        }

        // The start date is the due date in the calendar's zone. A positive countlimit takes
        // precedence and gives "numbered". An until date gives "endDate". Otherwise the range is
        // "noEnd".
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        format.timeZone = calendarData.getTimeZone()

        return GraphPatternedRecurrence().apply {
            this.pattern = pattern
            this.range = GraphRange().apply {
                this.startDate = format.format(dueDate)
                this.recurrenceTimeZone = calendarData.getTimeZoneId()
                when {
                    recurrence.countlimit > 0 -> {
                        type = "numbered"
                        numberOfOccurrences = recurrence.countlimit
                    }
                    recurrence.untilDatetime != null -> {
                        type = "endDate"
                        endDate = format.format(recurrence.untilDatetime)
                    }
                    else -> type = "noEnd"
                }
            }
        }
    }

    /**
     * Compares only pattern type, interval (1 when missing), the pattern fields that matter for
     * that type, and the range's type, end and count. Start date and recurrence time zone are
     * never compared. A missing pattern or range on either side counts as different.
     */
    private fun recurrenceEquivalent(desired: GraphPatternedRecurrence, current: GraphPatternedRecurrence?): Boolean {
        if (current == null) return false
        val currentPattern = current.pattern ?: return false
        val desiredPattern = desired.pattern ?: return false
        if (currentPattern.type != desiredPattern.type) return false
        if ((currentPattern.interval ?: 1) != (desiredPattern.interval ?: 1)) return false
        when (desiredPattern.type) {
            "weekly" -> {
                // Weekdays are compared as sets, so ["monday","friday"] equals
                // ["friday","monday"].
                if (currentPattern.daysOfWeek?.toSet() != desiredPattern.daysOfWeek?.toSet()) return false
                if ((currentPattern.firstDayOfWeek ?: "sunday") != (desiredPattern.firstDayOfWeek ?: "sunday")) return false
            }
            "absoluteMonthly", "absoluteYearly" -> {
                if (currentPattern.dayOfMonth != desiredPattern.dayOfMonth ||
                    currentPattern.month != desiredPattern.month
                ) return false
            }
            "relativeMonthly", "relativeYearly" -> {
                if (currentPattern.daysOfWeek?.toSet() != desiredPattern.daysOfWeek?.toSet() ||
                    currentPattern.index != desiredPattern.index ||
                    currentPattern.month != desiredPattern.month
                ) return false
            }
        }
        val currentRange = current.range ?: return false
        val desiredRange = desired.range ?: return false
        // A local noEnd against a server "numbered" or "endDate" range counts as equal, matching
        // the rule in uploadChanges that keeps the server's end.
        if (desiredRange.type == "noEnd" && listOf("numbered", "endDate").contains(currentRange.type)) {
            return true
        }
        return currentRange.type == desiredRange.type &&
            currentRange.endDate == desiredRange.endDate &&
            currentRange.numberOfOccurrences == desiredRange.numberOfOccurrences
    }

    /**
     * Categories are uploaded first, and a failure there is only logged. Without an explicit list
     * every known list is downloaded. Each list is paged through nextLink until no link remains. A
     * task that fails to convert is skipped, and a failing page is only printed. finish runs once
     * after all lists.
     */
    override fun downloadTasks(calendarData: CalendarData, contentResolver: ColorUtils, context: ConvertTranslations, list: List<TaskListAdapter>?, progressListener: SyncListener?) {
        val api = ExchangeGraphAPI(tasksAccount as Account2, contentResolver)

        // upload categories
        try {
            ExchangeCalendarUploader(api, syncAccount.pk, ExchangeCategory.AccountType.TASKS).upload()
        } catch (e: Exception) {
            e.printStackTrace()
            ColorUtils.logThrowable(e)
        }

        val lists = list ?: this.lists.map { TaskListAdapter(it) }

        for (adapter in lists) {
            val googleList = adapter.taskList
            val exchangeTaskIds = HashSet<String>()

            progressListener?.syncProgress(googleList)

            val gTasksTasks = ArrayList<GTasksTask>()
            // The first page comes from the list's identifier; later pages are fetched from each
            // page's nextLink.
            var tasks: ResultGraphToDoTasks? = api.getTodoTasks(googleList.identifier)
            do {
                try {
                    val tasksValue = tasks!!.value
                    if (tasksValue != null) {
                        for (exchangeTask in tasksValue) {
                            try {
                            val localTask = GTasksTask()
                            localTask.identifier = exchangeTask.id
                            localTask.setFkTasksList(googleList.pk, googleList)
                            localTask.name = exchangeTask.title


                            localTask.note = exchangeTask.body?.content
                            localTask.isHtml = exchangeTask.body?.contentType == "html"

                            localTask.setDueDateFromDate(exchangeTask.dueDateTime?.let { with(StageWindow) { it.parseGraphDate() } }, false)
                            localTask.isCompleted = exchangeTask.status == "completed"

                            // The property decides the local value for "normal": 3 when set, 0
                            // otherwise; a missing or unknown importance gives 0.
                            val exchangePrio = PropertyUtils.getBooleanProperty("taskoutlooknormalprio3", false)
                            when (exchangeTask.importance) {
                                null -> localTask.priority = 0
                                "high" -> localTask.priority = 1
                                "normal" -> localTask.priority = if (exchangePrio) 3 else 0
                                "low" -> localTask.priority = 5
                                else -> localTask.priority = 0
                            }

                            localTask.exchangeCategories = exchangeTask.categories?.let { with(StageWindow) { it.encodeAndJoin() } }
                            // Checklist items are kept as raw JSON, which the upload parses back
                            // into GraphCheckListItem objects.
                            localTask.exchangeChecklistItems = if (exchangeTask.checklistItems != null) ObjectMapper().writeValueAsString(exchangeTask.checklistItems) else null

                            // The server recurrence is converted to text and appended to the note,
                            // the form that upload later parses with parseIntoRecurrenceFromNotes.
                            if (exchangeTask.recurrence != null) {
                                val parsedRecurrence = with(StageWindow) { exchangeTask.recurrence!!.toParsedRecurrence() }
                                val stringBuilder = StringBuilder()
                                TaskUtils.appendRecurrence(parsedRecurrence, this.calendarData, stringBuilder)
                                localTask.note = localTask.note + stringBuilder
                            }

                            ColorUtils.logInfo("Loaded Exchange task ${localTask.identifier}")

                            // A reminder is created only when it is switched on and has a time,
                            // and it is always stored as an absolute time.
                            if (exchangeTask.isReminderOn == true && exchangeTask.reminderDateTime != null) {
                                val reminder = Reminder()
                                reminder.absoluteTime = exchangeTask.reminderDateTime?.let { with(StageWindow) { it.parseGraphDate() } }
                                localTask.addReminder(reminder, this.calendarData)
                            }
                            gTasksTasks.add(localTask)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                ColorUtils.logThrowable(e)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (tasks!!.nextLink == null) {
                    break
                }
                tasks = api.getTodoTasksFromLink(tasks.nextLink!!)
            } while (true)

            // saveDownloadedTasks links each saved task to the one saved before it through
            // prevTaskPk, so reversing here sets the order of that chain.
            gTasksTasks.reverse()

            // The deletion of the list's old tasks and the insertion of the new ones run in one
            // database transaction.
            DatabaseAccess.getInstance().runInTransaction(Runnable { saveDownloadedTasks(googleList, gTasksTasks, exchangeTaskIds, this as ExchangeTaskSync)})

        }
        finish()
    }

    /**
     * Completed tasks are only flagged as deleted and needing upload; they are removed from the
     * server and the database by the next upload. The result is always true.
     */
    override fun deleteCompletedTasks(contentResolver: ColorUtils, context: ConvertTranslations, list: TaskList?): Boolean {
        forEachTask {
            deleteIfCompleted(list, it)
        }
        return true
    }

    companion object {
        /**
         * Indexes 1 to 7 start at Sunday, matching Calendar.DAY_OF_WEEK. With no weekday selected,
         * the due date's weekday is used: DAY_OF_WEEK 4 gives names[3], "wednesday".
         */
        private fun weekdaysFor(recurrence: ParsedRecurrence, calendar: Calendar): List<String> {
            val names = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")
            val selected = (1..7).filter { recurrence.isActiveOnWeekday(it) }.map { names[it - 1] }
            return if (selected.isEmpty()) listOf(names[calendar.get(Calendar.DAY_OF_WEEK) - 1]) else selected
        }

        /**
         * All of the list's stored tasks, and links pointing to tasks that no longer exist, are
         * deleted before the downloaded tasks are saved as new rows. The children are then moved
         * behind their parents, and tasks missing from the remote set are deleted. The list is
         * rebuilt with roots in order and each parent's children right after it.
         */
        private fun saveDownloadedTasks(list: GTasksList, gTasksTasks: ArrayList<GTasksTask>, exchangeTaskIds: HashSet<String>, sync: ExchangeTaskSync) {
            DatabaseAccess.getInstance().deleteWhere("fkTasksList=" + list.pk, GTasksTask::class.java, null as List<*>?)
            DatabaseAccess.getInstance().deleteWhere("fkTask NOT IN (SELECT pk FROM GTasksTask)", GTasksTaskLink::class.java, null as List<*>?)
            list.tasks.clear()
            StageWindow.logInfo("PrileLia", "Downloaded tasklist import ${list.name}")
            // The first saved task gets prevTaskPk 0, and each later one gets the pk that save
            // assigned to the task before it.
            var prevTaskPk = 0
            for (remoteTask in gTasksTasks) {
                val newLocalTask = GTasksTask()
                newLocalTask.identifier = remoteTask.identifier
                newLocalTask.setFkTasksList(list.pk, list)
                newLocalTask.name = remoteTask.name
                newLocalTask.note = remoteTask.getNote()
                newLocalTask.isCompleted = remoteTask.isCompleted
                newLocalTask.isHtml = remoteTask.isHtml
                newLocalTask.priority = remoteTask.priority
                newLocalTask.dueDate = remoteTask.getDueDate()
                newLocalTask.dtstart = remoteTask.getDtstart()
                newLocalTask.isHasDueTime = remoteTask.isHasDueTime
                newLocalTask.dueHour = remoteTask.getDueHour()
                newLocalTask.dueMinute = remoteTask.getDueMinute()
                newLocalTask.set_relatedTo(remoteTask.get_relatedTo())
                newLocalTask.title = remoteTask.title
                newLocalTask.url = remoteTask.getUrl()
                newLocalTask.exchangeCategories = remoteTask.exchangeCategories
                newLocalTask.exchangeChecklistItems = remoteTask.exchangeChecklistItems
                newLocalTask.prevTaskPk = prevTaskPk
                DatabaseAccess.getInstance().save(newLocalTask)
                prevTaskPk = newLocalTask.pk
                list.addTask(newLocalTask)
                // The identifiers collected here form the remote set used by the deletion pass
                // below.
                exchangeTaskIds.add(remoteTask.identifier)
            }
            // move each task directly behind its parent task
            val localTasks = ArrayList(list.get_tasks())
            for (locaTask in localTasks) {
                if (!StringUtils.isBlank(locaTask.get_relatedTo())) {
                    var parentTask: GTasksTask? = null
                    for(l in localTasks) {
                        if (StringUtils.equals(l.identifier, locaTask.get_relatedTo())) {
                            parentTask = l
                            break
                        }
                    }
                    // The child's parentId is set to the parent's new pk, then the child is moved
                    // so that it sits right after its parent. The parent's index is read after the
                    // child's removal, so the position stays correct when the child was ahead of
                    // the parent.
                    if (parentTask != null) {
                        locaTask.parentId = parentTask.pk
                        DatabaseAccess.getInstance().save(locaTask)
                        list.get_tasks().remove(locaTask)
                        list.get_tasks().add(list.get_tasks().indexOf(parentTask) + 1, locaTask)
                    }
                }
            }

            val listClone = ArrayList(list.get_tasks())
            for (locaTask in listClone) {
                // delete all tasks that are not in the remote task list (anymore)
                if (!StringUtils.isBlank(locaTask.identifier) && !exchangeTaskIds.contains(locaTask.identifier) || locaTask.identifier == null && !locaTask.isNeedsUpload) {
                    DatabaseAccess.getInstance().delete(locaTask)
                    list.get_tasks().remove(locaTask)
                }
            }
            val ordered = ArrayList<GTasksTask>()
            // Tasks without a related id are kept in order as roots, and the others are grouped
            // under their related id.
            val recurrenting = MultiValueMap<String, GTasksTask>()
            for (elem in list.get_tasks()) {
                if (elem.get_relatedTo() == null) {
                    ordered.add(elem)
                } else {
                    recurrenting.put(elem.get_relatedTo(), elem)
                }
            }

            var i = 0
            // The loop re-reads ordered.size, so inserted children are visited too, and their own
            // children follow them. Example: root A, B related to A, C related to B. At i=0 B goes
            // to index 1, and at i=1 C goes to index 2.
            while (i < ordered.size) {
                val task = ordered[i]
                // Add the related tasks after the parent task
                if (task.identifier != null && recurrenting.containsKey(task.identifier)) {
                    var j = 1
                    val list = recurrenting.get(task.identifier)!!
                    for (child in list) {
                        // j counts up from 1, so the children keep the order in which they were
                        // grouped.
                        ordered.add(i + j++, child)
                    }
                }
                i++
            }
            list.get_tasks().clear()
            list.get_tasks().addAll(ordered)
            // After the final order is set, the prev links are rebuilt from it.
            list.fixPrevTaskConnections(false, true)
            StageWindow.logInfo("PrileLia", "Downloaded tasklist " + list.name)
        }

        /**
         * A null list means tasks of every list qualify. A completed task is flagged only when it
         * and every task returned by getArrayWithChildrenOf are completed, so a completed parent
         * with an open child is kept.
         */
        private fun deleteIfCompleted(list: TaskList?, task: GTasksTask) {
            if ((list == null || task.fkTasksList == list.pk) && task.isCompleted) {
                val taskArray = task.get_thistaskslist().getArrayWithChildrenOf(task)
                var allCompleted = true
                for (subTask in taskArray) {
                    if (!subTask.isCompleted) {
                        allCompleted = false
                        break
                    }
                }
                if (allCompleted) {
                    task.isDeleted = true
                    task.isNeedsUpload = true
                    DatabaseAccess.getInstance().save(task)
                }
            }
        }
    }
}
