/*
 * Passes a drop event and this handler's target folder item, which may be null, to the tree view's
 * drop handling, then consumes the event.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent

internal class DragDropHandler2(private val treeView: MailFolderTreeView, private val folderItem: MailFolderItem?)
    : EventHandler<Event> {
    override fun handle(event: Event) {
        event as DragEvent
        treeView.onDropped(event, folderItem)
        event.consume()
    }
}
