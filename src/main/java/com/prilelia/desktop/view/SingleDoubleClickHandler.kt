/*
 * Splits primary-button clicks into single and double clicks. A first click only marks a single
 * click as pending and schedules a check through TimerManager after 200. A later click in the same
 * sequence clears that mark and fires the double-click handler at once. Both handlers run through
 * Platform.runLater on the JavaFX thread.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.TimerManager
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

/**
 * A handler that waits a short time to see if a second click arrives.
 * If yes, the single click handler is not called.
 */
class SingleDoubleClickHandler(singleClick: EventHandler<MouseEvent>, doubleClick: EventHandler<MouseEvent>): EventHandler<MouseEvent> {
    private val singleClickHandler = singleClick
    private val doubleClickHandler = doubleClick
    private var pendingSingleClick = false

    private fun fireSingleClick(event: MouseEvent) {
        singleClickHandler.handle(event)
    }

    private fun handleDelayedClick(event: MouseEvent) {
        // Example: counts 1 then 2 before the delay ends; the second click set pendingSingleClick
        // to false, so nothing fires here.
        if(pendingSingleClick) {
            Platform.runLater { fireSingleClick(event) }
            pendingSingleClick = false
        }
    }

    private fun fireDoubleClick(event: MouseEvent) {
        doubleClickHandler.handle(event)
    }

    override fun handle(event: MouseEvent) {
        // Other buttons pass through unconsumed, and single clicks are not consumed either.
        if(event.button == MouseButton.PRIMARY) {
            if(event.clickCount == 1) {
                pendingSingleClick = true
                TimerManager.scheduleKeyedDelayed(this, { handleDelayedClick(event) }, 200)
            } else {
                pendingSingleClick = false
                Platform.runLater { fireDoubleClick(event) }
                event.consume()
            }
        }
    }
}
