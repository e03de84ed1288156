/*
 * Adapts a Kotlin lambda to a JavaFX EventHandler by passing each handled event straight to that
 * lambda.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler

internal class DragDropHandler<T: Event>(private val callback: (T) -> Unit) : EventHandler<T> {

    override fun handle(event: T) {
        this.callback(event)
    }
}
