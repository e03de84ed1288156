/*
 * Keeps the stored task lists and tasks of one account in step with the task folders of an
 * Exchange server, through the EWS Java API. downloadTaskLists fetches the folders under Tasks and
 * merges them with the lists this context holds. uploadChanges pushes new lists, flagged tasks and
 * deleted lists to the server. downloadTasks pulls item changes for each list, using a sync state
 * kept in the list, and mergeDownloadedTasks then rebuilds that list's rows and order. Converting
 * a server Task into a GTasksTask happens in convertToGTasksTask, and the reverse happens inline
 * in uploadChanges. Both the upload path and the download path end with reload() once anything
 * changed.
 */
package com.prilelia.common.exchange

import app.color.AndroidVersion
import app.color.ColorUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.http.HttpClientFactory
import com.prilelia.common.tasksync.TaskSyncListener
import com.prilelia.common.tasksync.TasksSyncException
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.common.sync.ListMerger
import com.prilelia.common.sync.MimeTypes
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.SyncException
import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.GTasksTaskLink
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.SyncContext
import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.network.tasks.TaskUtils
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.tasks.TaskListAdapter
import com.prilelia.notshared.EventUtils
import com.prilelia.desktop.persistency.PropertyUtils
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.logging.Logger
import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType
import microsoft.exchange.webservices.data.core.enumeration.property.Importance
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.core.service.folder.TasksFolder
import microsoft.exchange.webservices.data.core.service.item.Task
import microsoft.exchange.webservices.data.core.service.schema.AppointmentSchema
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence
import com.prilelia.desktop.model.RecurrenceFreqType
import com.prilelia.desktop.model.db.ParsedRecurrence
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.ItemId
import microsoft.exchange.webservices.data.property.complex.MessageBody
import microsoft.exchange.webservices.data.property.complex.StringList
import microsoft.exchange.webservices.data.search.FindFoldersResults
import microsoft.exchange.webservices.data.search.FolderView
import org.apache.commons.lang.StringUtils
import unnamed.StageWindow

/**
 * The tasksAccount goes to SyncContext first, so the init block below can already read
 * this.tasksAccount; contentResolver is only used to read the account password.
 */
class ExchangeTasksSync(tasksMustBeUpdatedListener: TaskSyncListener,

            tasksAccount: TasksAccount, contentResolver: ColorUtils, calendarData: CalendarData)
    : SyncContext(tasksMustBeUpdatedListener, false, tasksAccount), ExchangeCalendarSyncManager2 {

    
    /**
     * The connection to the Exchange server.
     */
    private val exchangeConnection: ExchangeConnection
    
    
    /**
     * Calendar data used for calendars, time zones and reminders.
     */
    private val syncLoggingData: CalendarData
    /**
     * Started at the beginning of each downloadTasks; if starting it fails, the error is logged
     * and the download goes on.
     */
    var syncScheduler: ServerSession

    init {
        // Built once from the account's username, its password read through contentResolver, and
        // its URL; the credential and service getters below all delegate to it.
        this.exchangeConnection = ExchangeConnection(tasksAccount.username, tasksAccount.getPassword(contentResolver),
            tasksAccount.url, tasksAccount, contentResolver)
        this.syncLoggingData = calendarData

        // Created with this context, the account pk and the TASKS account type.
        this.syncScheduler = ServerSession(this, this.tasksAccount.pk, ExchangeCategory.AccountType.TASKS)
    }

    /**
     * The server's lists are a fixed default "Tasks" entry plus one entry per folder found; they
     * are merged into the stored lists, tasks of vanished lists are removed, and adapters over the
     * merged lists are returned.
     */
    override fun downloadTaskLists(contentResolver: ColorUtils, context: ConvertTranslations): List<TaskListAdapter>? {
        ColorUtils.logInfo("Exchange connect")
        val folders: FindFoldersResults
        try {
            // FolderView(Int.MAX_VALUE) requests every child folder of the well-known Tasks folder
            // in a single page.
            folders = exchangeConnection.service.findFolders(WellKnownFolderName.Tasks, FolderView(Int.MAX_VALUE))
        } catch (e: AutodiscoverLocalException) {
            // Only an autodiscover failure is turned into a SyncException for this account; any
            // other exception propagates unchanged.
            throw SyncException(tasksAccount)
        }

        val gtaskslists = ArrayList<GTasksList>()

        // Add default folder.
        gtaskslists.add(GTasksList("Tasks", FolderType.PRILELIA_EXCHANGE_TASKS.folderId, this, tasksAccount.pk, null))

        for (folder in folders.folders) {
            // A blank display name falls back to the folder class; the folder's unique id becomes
            // the list identifier that toFolderId later turns back into a FolderId.
            gtaskslists.add(GTasksList(StringUtils.defaultIfBlank(folder.displayName, folder.folderClass), folder.id.getUniqueId(), this, tasksAccount.pk , null))
        }

        // Reconciles the fetched lists with the lists this context holds, with ListSyncCallback
        // doing the work for each list.
        ListMerger.merge(gtaskslists, this.getLists(), ListSyncCallback(this))
        // The merge can remove lists, so this deletes every task row whose fkTasksList no longer
        // matches the pk of any GTasksList.
        DatabaseAccess.getInstance().deleteWhere("fkTasksList NOT IN (SELECT pk FROM GTasksList)", GTasksTask::class.java, null as List<*>?)

        // getLists() is read again after the merge, so the adapters reflect the merged state.
        return this.getLists().map { TaskListAdapter(it ) }.toMutableList()
    }

    /**
     * The order matters: new lists get folder identifiers first, so tasks in them can be saved
     * into those folders, then tasks are uploaded, then deleted lists are removed. syncUploadMutex
     * keeps two uploads from interleaving.
     */
    override fun uploadChanges(contentResolver: ColorUtils, context: ConvertTranslations, account: TasksAccount, silent: Boolean, userTimeZone: TimeZone, manualSync: Boolean) {
        synchronized(syncUploadMutex) {
            // The Wi-Fi-only check runs only for non-silent syncs when the synconlywifi property
            // is true.
            if (!silent && PropertyUtils.getBooleanProperty("synconlywifi", false)) {
                HttpClientFactory.checkWifiOnly()
            }


            // Create new lists.
            var listchanges = false
            // The lists are walked while holding the monitor of this object, the same monitor held
            // below while deleted lists are removed.
            synchronized(this) {

                for (list in this.lists) {
                    if (list.fkAccount == account.pk) {
                        // A blank identifier marks a list that has no server folder yet.
                        if (StringUtils.isBlank(list.getIdentifier())) {
                            // Create the list.

                            list.isModified = false
                            // The list is saved with isModified cleared before the server call. If
                            // createFolder throws, the identifier is still blank, so the next
                            // upload tries to create the folder again.
                            DatabaseAccess.getInstance().save(list)

                            val folder = TasksFolder(exchangeConnection.service)
                            folder.displayName = list.name
                            exchangeConnection.service.createFolder(folder, FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Tasks))
                            list.setIdentifier(folder.id.getUniqueId())
                            DatabaseAccess.getInstance().save(list)
                            listchanges = true
                        } else if (list.isModified) {
                        }
                    }
                }

            }

            // Create a map with tasks.
            val tasksToUpload = ArrayList<GTasksTask>()
            // Collects every task of the account whose needsUpload flag is set.
            this.forEachTask(account) { this.addIfNeedsUpload(tasksToUpload, it) }

            StageWindow.logInfo("PrileLiaTest", "modified tasks: ${tasksToUpload.size}")

            // Adds the rows marked both deleted and needsUpload that belong to any list of this
            // account, so their server items can be removed.
            tasksToUpload.addAll(DatabaseAccess.getInstance().findWhere(GTasksTask::class.java,
                    "deleted=" + EventUtils.sqlTrue + " AND needsUpload=" + EventUtils.sqlTrue + " AND fkTasksList IN (SELECT pk FROM GTasksList WHERE fkAccount=?)",
                    account.pk.toString()) as List<GTasksTask>)

            // Upload the tasks.
            listchanges = listchanges or !tasksToUpload.isEmpty()
            for (task in tasksToUpload) {
                try {
                    // Captured before the upload so it can be compared with a fresh copy of the
                    // row afterwards, to detect a local edit made while the upload ran.
                    var lastModified = task.lastmodified
                    try {
                        val list = this.findTaskList(task.fkTasksList)

                        if (list != null) {
                            // A task with an identifier is bound to its server item, loading
                            // first-class properties plus the body as HTML. A task without one, or
                            // whose bind fails with a ServiceResponseException, starts as a new
                            // unsaved Task and is therefore created anew.
                            var calendarTask: Task = try {
                                if (task.identifier != null) {
                                    val t = Task.bind(exchangeConnection.service, ItemId.getItemIdFromString(task.identifier))
                                    val properties = PropertySet(BasePropertySet.FirstClassProperties, AppointmentSchema.Body)
                                    properties.setRequestedBodyType(BodyType.HTML)
                                    t.load(properties)
                                    t
                                } else {
                                    Task(exchangeConnection.service)
                                }
                            } catch (e: ServiceResponseException) {
                                e.printStackTrace()
                                Task(exchangeConnection.service)
                            }

                            if (task.isDeleted) {
                                // An unsaved Task has a null id, so a deleted task that never
                                // reached the server sends nothing; otherwise the server item is
                                // soft-deleted.
                                if (calendarTask.id != null) {
                                    calendarTask.delete(DeleteMode.SoftDelete)
                                }
                            } else {
                                // Create the task.
                                calendarTask.subject = task.name
                                // The note is trimmed and its "r" and "rm" tag values are removed
                                // before it becomes the body; a null note gives an empty body.
                                val note = EventFormatter.removeTagValues("rm", EventFormatter.removeTagValues("r", StringUtils.trim(task.note)))
                                calendarTask.body = MessageBody(if (task.isHtml) BodyType.HTML else BodyType.Text, note ?: "")
                                val duedateasdate = task.getDueDateAsDate(TimeZone.getDefault())

                                // The due day is kept but its hour is set to 12 in the calendar
                                // from createCalendar, so a due time of 00:00 is sent as 12:00 on
                                // the same day; minutes and seconds are left as they were.
                                if (duedateasdate != null) {
                                    val cal = this.syncLoggingData.createCalendar()
                                    cal.time = duedateasdate
                                    cal[Calendar.HOUR_OF_DAY] = 12
                                    calendarTask.dueDate = cal.time
                                } else {
                                    calendarTask.dueDate = null
                                }
                                // The start date is read in the calendar data's time zone, while
                                // the due date above is read in the JVM default zone.
                                calendarTask.startDate = (task.getDtstartDateAsDate(this.syncLoggingData.getTimeZone()))

                                // Completion is all or nothing on the server: 100 percent when
                                // completed, 0 otherwise.
                                calendarTask.percentComplete = (if (task.isCompleted) 100.0 else 0.0)
                                val importance = task.priority
                                // Priority 1 maps to High, 2 to 3 to Normal, and 4 to 5 to Low; 0,
                                // negatives and values above 5 map to Normal. Download maps these
                                // back to 1, 0 and 5, so a local priority of 3 returns as 0 and a
                                // 4 returns as 5.
                                val exImportance = if (importance > 0) {
                                    if (importance <= 1) {
                                        Importance.High
                                    } else if (importance <= 3) {
                                        Importance.Normal
                                    } else if (importance <= 5) {
                                        Importance.Low
                                    } else {
                                        Importance.Normal
                                    }
                                } else {
                                    Importance.Normal
                                }
                                calendarTask.importance = (exImportance)
                                // Categories are sent only when the stored string is non-null;
                                // splitAndDecode reverses the encodeAndJoin used on download.
                                if (task.exchangeCategories != null) {
                                    calendarTask.categories = (StringList(MimeTypes.splitAndDecode(StringUtils.defaultString(task.exchangeCategories))))
                                }

                                // Locale.toLanguageTag exists on Android only from API 21, so
                                // older devices send no culture.
                                if (AndroidVersion.sdkInt() >= 21) {
                                    calendarTask.culture = (Locale.getDefault().toLanguageTag())
                                }

                                // Only the first reminder is sent, as minutes before start plus an
                                // absolute due-by time; IsReminderSet is true exactly when at
                                // least one reminder exists.
                                val reminders = task.getRawReminders(this.syncLoggingData.getTimeZone(), this.syncLoggingData, false, this.syncLoggingData)

                                calendarTask.setIsReminderSet(reminders != null && !reminders.isEmpty())

                                if (reminders != null && !reminders.isEmpty()) {
                                    val reminder = reminders[0]
                                    calendarTask.setReminderMinutesBeforeStart(reminder.minutes)
                                    calendarTask.setReminderDueBy(reminder.getAbsoluteTime())
                                }

                                // Uploads the task:
                                if (calendarTask.id != null) {
                                    // A bound item has an id and is updated with AutoResolve; a
                                    // new item is saved into the list's folder, and its new unique
                                    // id is copied onto the local task.
                                    calendarTask.updateTask(ConflictResolutionMode.AutoResolve)
                                } else {
                                    calendarTask.save(this.toFolderId((list.getIdentifier())))
                                    task.setIdentifier(calendarTask.id.getUniqueId())
                                }
                            }
                        }
                    } catch (e: TasksSyncException) {
                        // A TasksSyncException is logged and the bookkeeping below still runs for
                        // this task.
                        e.printStackTrace()
                        ColorUtils.logThrowable(e)
                    }

                    // Reloads the row from the database by pk to see whether it changed during the
                    // upload; the !! assumes the row still exists.
                    val lmtask = DatabaseAccess.getInstance().findByPk(task.getPk().toLong(), GTasksTask::class.java)!!

                    // If the row is unchanged, needsUpload is cleared and the task is saved, which
                    // also stores a new identifier. If the row changed, needsUpload stays set so
                    // the edit goes out next time, and only the identifier is copied so that
                    // upload updates the same server item instead of creating another.
                    if (StringUtils.equals(lmtask.getLastmodified(), lastModified)) {
                        task.setNeedsUpload(false)
                        DatabaseAccess.getInstance().save(task)
                    } else if (!StringUtils.equals(lmtask.identifier, task.identifier)) {
                        lmtask.setIdentifier(task.identifier)
                        DatabaseAccess.getInstance().save(lmtask)
                    }
                } catch (e: IOException) {
                    // After an IOException the task's bookkeeping is skipped, so its needsUpload
                    // flag stays set, and the error is shown to the user before the loop moves on.
                    e.printStackTrace()
                    ColorUtils.logThrowable(e)
                    DialogUtils.showThrowable(e)
                }

            }

            // Remove deleted lists.
            synchronized(this) {
                // Each deleted list of this account is soft-deleted on the server if it has a
                // folder identifier, and then removed locally together with all its task rows.
                val deletedLists = DatabaseAccess.getInstance().findWhere(GTasksList::class.java, "deleted=" + EventUtils.sqlTrue + " AND fkAccount=?", account.pk.toString()) as List<GTasksList>

                listchanges = listchanges or !deletedLists.isEmpty()

                for (list in deletedLists) {

                    if (list.getIdentifier() != null) {
                        exchangeConnection.service.deleteFolder(this.toFolderId(list.getIdentifier()), DeleteMode.SoftDelete)
                    }
                    DatabaseAccess.getInstance().delete(list)
                    DatabaseAccess.getInstance().deleteWhere("fkTasksList=" + list.getPk(), GTasksTask::class.java, null as List<*>?)
                }
            }

            // Lists are reloaded and the listener is told only when a list was created, a task was
            // uploaded or a list was deleted.
            if (listchanges) {
                this.reload()

                this.tasksMustBeUpdatedListener.applyTaskUpdates()
            }
        }
    }


    /**
     * For each list this fetches the changes since the stored sync state, merges them with the
     * stored tasks in one transaction, and saves the new sync state.
     */
    override fun downloadTasks(calendarData: CalendarData, contentResolver: ColorUtils, context: ConvertTranslations, tasklistLists: List<TaskListAdapter>?, syncListener: SyncListener?) {
        try {
            syncScheduler.start()
        } catch (e: Exception) {
            e.printStackTrace()
            ColorUtils.logThrowable(e)
        }

        // With no lists passed in, every list of this context is synchronized.
        val tasklists = tasklistLists ?: this.getLists().map { TaskListAdapter(it) }

        for (list: TaskListAdapter in tasklists) {
            val tasksList = list.tasksList

            // Filled by mergeDownloadedTasks with each identifier it writes; rows whose identifier
            // is not in the set are then removed.
            val uidsInList = HashSet<String>()

            syncListener?.syncProgress(tasksList)
                
            // The sync state of the last download is kept in the list's "updated" field, so a run
            // fetches only the changes since then, in pages of up to 250 changes.
            val storedToken = tasksList.updated
            var syncToken: String? = storedToken
            val tasks = ArrayList<GTasksTask>()
            val removedIds = HashSet<String>()

            try {
                do {

                    // The arguments are no ignored item ids, pages of at most 250 changes, and
                    // normal items only. A null syncToken asks the server for the whole folder,
                    // reported as creations.
                    val changes = exchangeConnection.service.syncFolderItems(this.toFolderId(tasksList.identifier), PropertySet.FirstClassProperties, null, 250, SyncFolderItemsScope.NormalItems, syncToken)
                    ColorUtils.logInfo("Loaded " + changes.count + " changes for Exchange tasks.")

                    for (change in changes) {
                        val item = change?.item
                        // For a deletion only the item id is recorded; other changes are kept only
                        // when the item is a Task, which is then converted.
                        if (change?.changeType == ChangeType.Delete) {
                            removedIds.add(change.itemId.uniqueId)
                        } else if (item is Task) {
                            tasks.add(convertToGTasksTask(item, tasksList!!))
                        }
                    }

                    // Each page's sync state feeds the next request, and the loop runs until the
                    // server reports no more changes.
                    syncToken = changes.syncState
                } while (changes.moreChangesAvailable)

            } catch (e: Exception) {
                // The token is reset to null, so the next run downloads the whole list again.
                // Without a stored token, meaning a full download failed, the list is skipped and
                // left untouched. With a stored token, the changes gathered so far are still
                // merged and the list is saved with a null token.
                e.printStackTrace()
                syncToken = null
                if (storedToken == null) continue
            }

            // Reversing the collected changes decides the order in which mergeDownloadedTasks
            // chains them through prevTaskPk.
            tasks.reverse()
            // On an incremental run, stored tasks that have an identifier and were neither changed
            // nor removed are placed before the changes. For example, stored A, B, C with B
            // changed and C deleted gives A followed by the new B.
            if (storedToken != null) {
                // Only the changes arrived: the other tasks of the list stay as they are.
                val changedIds = tasks.map { it.identifier }.toHashSet()
                tasks.addAll(0, tasksList.get_tasks().filter { it.identifier != null && it.identifier !in changedIds && it.identifier !in removedIds })
            }

            // The delete and rebuild of the list's rows runs in one transaction.
            DatabaseAccess.getInstance().runInTransaction(Runnable { mergeDownloadedTasks(tasksList, tasks, uidsInList, this) })
            // The new state is stored only after the merge; it is null after a failed fetch.
            tasksList.updated = syncToken
            DatabaseAccess.getInstance().save(tasksList)
        }

        this.reload()
    }

    /**
     * Maps one server Task onto a new, unsaved GTasksTask. load() fetches the item's first-class
     * properties first, which costs one request per changed task.
     */
    private fun convertToGTasksTask(task: Task, tasksList: GTasksList): GTasksTask {
        task.load()

        val gtTask = GTasksTask()
        gtTask.identifier = task.id.getUniqueId()
        gtTask.setFkTasksList(tasksList.pk, tasksList)
        gtTask.name = task.subject
        // The body text becomes the note, and isHtml records whether the server body was HTML.
        gtTask.note = task.body.toString()
        gtTask.isHtml = (task.body.bodyType == BodyType.HTML)
        gtTask.setDueDateFromDate(task.dueDate, false)
        gtTask.setDtstartFromDate(this.syncLoggingData, task.startDate)
        gtTask.setCompleted(task.isComplete)
        val importance = task.importance
        // Inverse of the upload mapping: High becomes 1, Normal becomes 0 and Low becomes 5.
        gtTask.priority = (when (importance) {
            Importance.High -> 1
            Importance.Normal -> 0
            Importance.Low -> 5
        })

        val categories = task.categories
        // Categories are encoded and joined into a single string, which splitAndDecode splits
        // again on upload.
        gtTask.exchangeCategories = with(StageWindow) { categories.encodeAndJoin() }

        // The recurrence is not kept in a field here: it is converted, rendered as text by
        // TaskUtils.appendRecurrence, and appended to the note.
        if (task.recurrence != null) {
            val parsedRecurrence = toParsedRecurrence(task.recurrence)

            val sb = StringBuilder()
            TaskUtils.appendRecurrence(parsedRecurrence, this.syncLoggingData, sb)
            gtTask.note = gtTask.note + sb.toString()
        }

        ColorUtils.logInfo("Loaded Exchange task " + gtTask.identifier)
        
        // If the reminder properties are not available, the ServiceObjectPropertyException is only
        // logged and the task gets no reminder.
        try {
            if (task.isReminderSet) {
                val reminder = Reminder()
                reminder.minutes = task.reminderMinutesBeforeStart
                reminder.setAbsoluteTime(task.reminderDueBy)
                gtTask.addReminder(reminder, this.syncLoggingData)
            }
        } catch (e: ServiceObjectPropertyException) {
            Logger.getGlobal().info("ServiceObjectPropertyException: isReminderSet")
        }
        

        
        return gtTask;
    }

    private fun addIfNeedsUpload(tasksToUpload: ArrayList<GTasksTask>, task: GTasksTask) {
        if (task.isNeedsUpload) {
            tasksToUpload.add(task)
        }
    }


    /**
     * First deletes every stored task row of the list and every task link whose task is gone, then
     * recreates one row per downloaded task. After that it links children to parents, drops rows
     * that were not downloaded, and reorders the list so that subtasks follow their parents.
     */
    private fun mergeDownloadedTasks(tasksList: GTasksList, tasks: ArrayList<GTasksTask>, uidsInList: HashSet<String>, exchangeTasksSync: ExchangeTasksSync) {
        DatabaseAccess.getInstance().deleteWhere("fkTasksList=" + tasksList.pk, GTasksTask::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkTask NOT IN (SELECT pk FROM GTasksTask)", GTasksTaskLink::class.java, null as List<*>?)
        tasksList.tasks.clear()

        StageWindow.logInfo("PrileLia", "Downloaded tasklist import " + tasksList.name)

        // Chains each new row to the one saved before it. For downloaded X, Y, Z this gives X 0, Y
        // the pk of X, and Z the pk of Y.
        var prevTaskPk = 0

        for (t in tasks) {
            val task = GTasksTask()
            task.identifier = (t.identifier)
            task.setFkTasksList(tasksList.pk, tasksList)
            task.name = (t.name)
            task.note = (t.note)
            task.setCompleted(t.isCompleted)
            task.isHtml = (t.isHtml)
            task.priority = (t.priority)

            task.setDueDate(t.dueDate)
            task.setDtstart(t.dtstart)
            task.setHasDueTime(t.isHasDueTime)

            task.dueHour = (t.dueHour)
            task.dueMinute = (t.dueMinute)
            task.set_relatedTo(t.get_relatedTo())
            task.title = (t.title)
            task.url = (t.url)
            
            task.exchangeCategories = (t.exchangeCategories)
            task.reminders = t.reminders

            task.prevTaskPk = prevTaskPk

            DatabaseAccess.getInstance().save(task)
            // The pk is read after save(), which assigns it, so the next task can link to this
            // one.
            prevTaskPk = task.getPk()
            tasksList.addTask(task)

            uidsInList.add(t.identifier)
        }

        // Parents and children.
        val tasksWithExistingParents = ArrayList(tasksList.get_tasks())
        // Loops over a copy because the live list is reordered inside the loop.
        for (task in tasksWithExistingParents.toList()) {
            if (!StringUtils.isBlank(task.get_relatedTo())) {
                var parent: GTasksTask? = null
                for (possibleParent in tasksWithExistingParents) {
                    if (StringUtils.equals(possibleParent.identifier, task.get_relatedTo())) {
                        parent = possibleParent
                        break
                    }
                }

                if (parent != null) {
                    task.setParentId(parent.pk)
                    DatabaseAccess.getInstance().save(task)

                    tasksList.get_tasks().remove(task)
                    tasksList.get_tasks().add(tasksList.get_tasks().indexOf(parent) + 1, task)
                }
            }
        }

        // Remove any orphaned entries.
        val tasksRemaining = ArrayList(tasksList.get_tasks())
        for (task in tasksRemaining) {
            // Removes a row whose non-blank identifier was not written in this merge, or a row
            // with no identifier that has no pending upload.
            if (!StringUtils.isBlank(task.identifier) && !uidsInList.contains(task.identifier) || task.identifier == null && !task.isNeedsUpload) {
                DatabaseAccess.getInstance().delete(task)
                tasksList.get_tasks().remove(task)
            }
        }


        // Repair hierarchical errors:
        val fixedTasksTmp: MutableList<GTasksTask> = ArrayList()
        // Top-level tasks keep their order, and subtasks are grouped by their relatedTo value.
        val subtasksTmp = MultiValueMap<String, GTasksTask>()
        for (next in tasksList.get_tasks()) {
            if (next.get_relatedTo() == null) {
                fixedTasksTmp.add(next)
            } else {
                subtasksTmp.put(next.get_relatedTo(), next)
            }
        }

        var i = 0
        // Each task's children are spliced in right after it. Because spliced children are walked
        // by the same index, grandchildren follow too. For example, P, Q with P having child C and
        // C having child G gives P, C, G, Q. A subtask whose parent identifier is absent never
        // gets inserted and leaves the in-memory list.
        while (i < fixedTasksTmp.size) {
            val next = fixedTasksTmp[i++]
            if (next.identifier == null || !subtasksTmp.containsKey(next.identifier)) {
                continue
            }

            var pos = 0
            for (t in subtasksTmp.get(next.identifier)!!) {
                fixedTasksTmp.add(i + pos, t)
                pos++
            }
        }
        tasksList.get_tasks().clear()
        tasksList.get_tasks().addAll(fixedTasksTmp)

        // Runs on the final order, after the in-memory list has been replaced.
        tasksList.fixPrevTaskConnections(false, true)

        StageWindow.logInfo("PrileLia", "Downloaded tasklist " + tasksList.name)
    }
    
    /**
     * Marks a completed task deleted and needing upload only when it and every task returned by
     * getArrayWithChildrenOf are completed; the next uploadChanges removes it on the server. A
     * null list covers all lists, and the result is true in every case.
     */
    override fun deleteCompletedTasks(contentResolver: ColorUtils, context: ConvertTranslations, list: TaskList?): Boolean {
        forEachTask { task: GTasksTask ->
            if (list == null || task.fkTasksList == list.pk) {
                if (task.isCompleted) {
                    var allCompleted = true;
                    val theTasksList = task.get_thistaskslist()
                    for (ttask in theTasksList.getArrayWithChildrenOf(task)) {
                        allCompleted = allCompleted and ttask.isCompleted
                    }
                    
                    if (allCompleted) {
                        task.isDeleted = true
                        task.isNeedsUpload = true
                        DatabaseAccess.getInstance().save(task)
                    }
                }
            }
        }

        return true
    }

    /**
     * These overrides expose the connection's credentials and service to callers that see only
     * ExchangeCalendarSyncManager2.
     */
    override val username: String?
        get() = exchangeConnection.username

    override val password: String?
        get() = exchangeConnection.password

    override val serverUrl: String?
        get() = exchangeConnection.serverUrl

    override val exchangeService: ExchangeService
        get() = exchangeConnection.service

    /**
     * Turns a stored identifier back into a FolderId through ExchangeConnection.
     */
    private fun toFolderId(idurl: String): FolderId {
        return ExchangeConnection.toFolderId(idurl)
    }

    /**
     * Delegates to the connection and returns its result.
     */
    override fun connect(exchangeCalendarSyncManager: ExchangeCalendarSyncManager2): Boolean {
        return exchangeConnection.connect(exchangeCalendarSyncManager)
    }

    companion object {
        /**
         * The recurrence of an Exchange task as the program keeps it: a regeneration pattern
         * repeats from the completion date, and the weekday patterns keep their days.
         */
        private fun toParsedRecurrence(recurrence: Recurrence): ParsedRecurrence {
            val parsed = ParsedRecurrence()
            // Only the four regeneration patterns set _byCompletionDate.
            parsed._byCompletionDate = recurrence is Recurrence.DailyRegenerationPattern || recurrence is Recurrence.WeeklyRegenerationPattern
                    || recurrence is Recurrence.MonthlyRegenerationPattern || recurrence is Recurrence.YearlyRegenerationPattern
            // Patterns that are not daily, weekly or monthly, the yearly ones included, all become
            // YEARLY.
            parsed.freq = when (recurrence) {
                is Recurrence.DailyPattern, is Recurrence.DailyRegenerationPattern -> RecurrenceFreqType.DAILY
                is Recurrence.WeeklyPattern, is Recurrence.WeeklyRegenerationPattern -> RecurrenceFreqType.WEEKLY
                is Recurrence.MonthlyPattern, is Recurrence.RelativeMonthlyPattern, is Recurrence.MonthlyRegenerationPattern -> RecurrenceFreqType.MONTHLY
                else -> RecurrenceFreqType.YEARLY
            }
            // Only interval-based patterns carry an interval; all other patterns leave the parsed
            // default.
            if (recurrence is Recurrence.IntervalPattern) {
                parsed.interval = recurrence.interval
            }
            // Weekly patterns supply all their days, a relative monthly pattern supplies its one
            // day, and every other pattern supplies none.
            val days = when (recurrence) {
                is Recurrence.WeeklyPattern -> recurrence.daysOfTheWeek.toList()
                is Recurrence.RelativeMonthlyPattern -> listOf(recurrence.dayOfTheWeek)
                else -> emptyList()
            }
            // Sunday to Saturday are the first seven days and map to Calendar.SUNDAY (1) onwards.
            for (day in days.filter { it.ordinal < 7 }) {
                // For example, Sunday at ordinal 0 becomes 1 and Saturday at ordinal 6 becomes 7.
                parsed.setActiveOnWeekday(day.ordinal + 1, true)
            }
            if (recurrence is Recurrence.RelativeMonthlyPattern) {
                // First, Second, Third and Fourth become 1 to 4 from their ordinals, so Third
                // gives 3, and Last becomes -1.
                parsed.monthWeek = if (recurrence.dayOfTheWeekIndex == DayOfTheWeekIndex.Last) -1 else recurrence.dayOfTheWeekIndex.ordinal + 1
            }
            // A count limit is set only when the server gives a number of occurrences; the end
            // date is copied as given, including null.
            recurrence.numberOfOccurrences?.let { parsed.countlimit = it }
            parsed.untilDatetime = recurrence.endDate
            return parsed
        }
    }
}
