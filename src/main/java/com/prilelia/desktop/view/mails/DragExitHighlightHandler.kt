/*
 * Counterpart of the enter handler: it clears the drop background style from the folder cell when
 * the drag leaves, then consumes the event.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent

internal class DragExitHighlightHandler(private val cell: FolderTreeCell) : EventHandler<Event> {
    override fun handle(event: Event) {
        event as DragEvent
        DialogUtils.setBackgroundStyle(false, "dropbackgroundcolor", cell)
        event.consume()
    }
}
