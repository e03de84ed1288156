package com.prilelia.desktop.network.calengooserver.tasks.json

/**
 * The answer to action=tasks: the tasks of one list (JSON).
 */
class TaskSyncResult(var tasks: List<LocalSyncTask> = ArrayList())
