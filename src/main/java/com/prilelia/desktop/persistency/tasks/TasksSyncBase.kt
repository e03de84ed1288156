package com.prilelia.desktop.persistency.tasks

import com.prilelia.desktop.model.db.TasksAccount

/**
 * Base of the server clients of a task account.
 */
abstract class TasksSyncBase(protected val account: TasksAccount)
