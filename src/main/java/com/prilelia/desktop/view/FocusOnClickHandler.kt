/*
 * Moves focus to the target's drop overlay node every time the handled event fires, whatever the
 * event contains.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.DialogUtils
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Node

class FocusOnClickHandler<T : Event>(private val target: DropTargetOverlay): EventHandler<T> {
    override fun handle(t: T) {
        DialogUtils.focusNode(target.dropOverlay as Node)
    }
}
