/*
 * Casts each handled event to KeyEvent and passes it to the message's onKeyTyped, so it fits
 * key-event handlers only.
 */
package com.prilelia.desktop.controller

import com.prilelia.notshared.LogMemSync
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyEvent

internal class KeyEventMessageHandler<T: Event>(private val message: LogMemSync.Message) : EventHandler<T> {
    override fun handle(event: T?) {
        message.onKeyTyped(event as KeyEvent)
    }
}
