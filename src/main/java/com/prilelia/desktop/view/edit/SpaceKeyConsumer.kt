/*
 * Key filter that consumes space key presses; the HTML description editor installs it.
 */
package com.prilelia.desktop.view.edit

import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

internal object SpaceKeyConsumer : EventHandler<KeyEvent> {
    override fun handle(event: KeyEvent) {
        // consume space key presses
        if (event.eventType == KeyEvent.KEY_PRESSED && event.code == KeyCode.SPACE)
            event.consume()
    }

}
