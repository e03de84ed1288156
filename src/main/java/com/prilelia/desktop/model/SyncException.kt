package com.prilelia.desktop.model

import com.prilelia.desktop.model.db.TasksAccount

/**
 * The sign-in of a tasks account failed during sync, e.g. its token could not be refreshed.
 */
class SyncException(val account: TasksAccount) : RuntimeException()
