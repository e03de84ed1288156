/*
 * Keeps the Settings given to start, so that connect can later restart PushClient with their
 * listener. stop, isConnected and checkServer pass straight through to PushClient.
 */
package com.prilelia.push

/**
 * Starts and stops the push connection (PushClient).
 */
object AppInitializer {
    private var settings: Settings? = null

    @JvmStatic
    fun start(settings: Settings) {
        this.settings = settings
        connect()
    }

    @JvmStatic
    fun stop() = PushClient.stop()

    @JvmStatic
    fun isConnected(): Boolean = PushClient.isConnected

    /**
     * Asks the push server once, on a background thread, without taking any message: the callback
     * gets null when it answered, else the failure.
     */
    @JvmStatic
    fun checkServer(callback: ResultCallback) {
        Thread {
            val result = try {
                PushClient.check()
                null
            } catch (e: Exception) {
                e
            }
            // The callback runs on the new background thread, not on the caller's thread.
            callback.onResult(result)
        }.start()
    }

    @JvmStatic
    fun connect() {
        // Does nothing until start has stored settings that carry a non-null listener. Each call
        // restarts the poller through PushClient.start.
        settings?.listener?.let { PushClient.start(it) }
    }
}
