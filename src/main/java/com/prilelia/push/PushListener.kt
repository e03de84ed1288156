/*
 * The callback that the poller calls once for each received JSON message, on its own background
 * thread.
 */
package com.prilelia.push

import org.codehaus.jackson.JsonNode

/**
 * Receives the messages the program's server pushes to this installation.
 */
fun interface PushListener {
    fun onMessage(message: JsonNode)
}
