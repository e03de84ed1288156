package com.prilelia.common.tasksync

/**
 * A task sync request failed; the cause is the I/O error.
 */
class TasksSyncException(cause: Throwable?) : Exception(cause)
