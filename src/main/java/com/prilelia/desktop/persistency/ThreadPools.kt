/*
 * Three process-wide executors, created when the object is first used; the two single-thread ones
 * run their tasks in the order they were submitted.
 */
package com.prilelia.desktop.persistency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * The background executors of the mail code: mail work runs one task at a time, as do the
 * downloads of related messages; syncs of several accounts run side by side.
 */
object ThreadPools {

    /**
     * Daemon threads let the JVM exit while tasks are still pending, and all threads of one pool
     * share one name.
     */
    private fun daemonThreads(name: String) = ThreadFactory { r -> Thread(r, name).apply { isDaemon = true } }

    @JvmField
    val mailExecutor: ExecutorService = Executors.newSingleThreadExecutor(daemonThreads("mail"))

    @JvmField
    val relatedExecutor: ExecutorService = Executors.newSingleThreadExecutor(daemonThreads("mail-related"))

    @JvmField
    val syncExecutor: ExecutorService = Executors.newFixedThreadPool(4, daemonThreads("mail-sync"))
}
