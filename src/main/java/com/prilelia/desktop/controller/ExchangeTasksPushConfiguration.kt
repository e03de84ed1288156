/*
 * Names the Exchange folder to watch for tasks. When that folder changes, it resynchronizes the
 * matching local task lists and applies the task updates. getFolderIds must run before
 * onFolderChanged, because it records the unique id of the default Tasks folder that the change
 * handler compares against. Local lists are matched by comparing their identifier with the changed
 * folder's unique id.
 */
package com.prilelia.desktop.controller

import app.color.ColorUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.ExchangeTasksSync
import com.prilelia.common.exchange.FolderType
import com.prilelia.desktop.model.TaskUpdate
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.persistency.DateFormats
import com.prilelia.desktop.persistency.tasks.TaskListAdapter
import com.prilelia.desktop.view.modularlayout.ViewContext
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.notification.FolderEvent
import microsoft.exchange.webservices.data.property.complex.FolderId
import java.util.logging.Logger

class ExchangeTasksPushConfiguration(private val exchangeConnection: ExchangeTasksSync, private val programSettings: ViewContext): PushExchangeConfiguration {

    private var exchangeTasksFolderId: String? = null

    /**
     * Binds to the Tasks folder only to record its unique id. The id it returns is still the
     * well-known name, which the subscription listener resolves to a concrete id again.
     */
    override fun getFolderIds(): MutableList<FolderId> {
        val exchangeService = exchangeConnection.exchangeService
        val tasksFolder = WellKnownFolderName.Tasks
        val folder = exchangeService.bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(tasksFolder), PropertySet.FirstClassProperties)
        exchangeTasksFolderId = folder.id.uniqueId
        return mutableListOf(FolderId(WellKnownFolderName.Tasks))
    }

    override fun onFolderChanged(folderEvent: FolderEvent) {
        Logger.getGlobal().info("Exchange tasks changed")

        val tasklisttemp: MutableList<TaskListAdapter> = mutableListOf()

        // Collects the lists whose identifier equals the changed folder's unique id. Entries that
        // are not GTasksList never match.
        programSettings.settings.taskManager.taskLists.filter { taskListTemp ->
            (taskListTemp as? GTasksList)?.identifier == folderEvent.folderId.uniqueId
        }.forEach { tasklisttemp.add(TaskListAdapter(it as GTasksList)) }
        // exchangeTasksFolderId stays null until getFolderIds has run. An event for the default
        // Tasks folder also resyncs this account's lists whose identifier is the
        // PRILELIA_EXCHANGE_TASKS marker rather than a folder id.
        if (exchangeTasksFolderId == folderEvent.folderId.uniqueId) {
            val connection = exchangeConnection
            programSettings.settings.taskManager.taskLists.filter {
                (it as? GTasksList)?.let {
                    it.fkAccount == connection.syncScheduler.pk && it.identifier == FolderType.PRILELIA_EXCHANGE_TASKS.folderId
                } ?: false
            }.let { taskLists ->
                with (taskLists) { tasklisttemp.addAll(taskLists.mapNotNull { TaskListAdapter(it as GTasksList) }) }
            }
        }

        // Synchronizes only the collected lists, which may be an empty list when nothing matched.
        // applyTaskUpdates is called after synchronize returns.
        exchangeConnection.synchronize(ColorUtils(), ConvertTranslations(), (programSettings.settings as DateFormats), tasklisttemp, false, null, programSettings)
        val taskManager = programSettings.settings.taskManager
        ConvertTranslations()
        taskManager.applyTaskUpdates()
    }

}
