package com.prilelia.desktop.network.calengooserver.tasks.json

/**
 * The answer to action=tasklists: the task lists of the local sync account (JSON).
 */
class TaskListsSyncResult(var taskLists: MutableList<LocalSyncTaskList> = ArrayList())
