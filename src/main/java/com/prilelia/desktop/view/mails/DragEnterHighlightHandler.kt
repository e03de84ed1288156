/*
 * Turns on the drop background style for a folder cell when a drag enters it, and consumes the
 * event so parents do not react.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent

internal class DragEnterHighlightHandler(private val cell: FolderTreeCell) : EventHandler<Event> {
    override fun handle(event: Event) {
        event as DragEvent
        DialogUtils.setBackgroundStyle(true, "dropbackgroundcolor", cell)
        event.consume()
    }
}
