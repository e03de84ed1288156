/*
 * Builds a context menu holding one localized Clear item, shows it at the pointer over the owner's
 * pane, and clears that pane's recent emoji when chosen.
 */
package com.prilelia.desktop.view.mails

import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.input.ContextMenuEvent
import java.util.ResourceBundle

class EmojiContextMenuHandler<T : Event>(private val resourceBundle: ResourceBundle, private val owner: RecentEmojiPane): EventHandler<T> {
    override fun handle(event: T) {
        // T is erased at runtime, so this cast throws ClassCastException if the handler gets any
        // event other than a ContextMenuEvent.
        val event = event as ContextMenuEvent
        val contextMenu = ContextMenu()
        val clearitem = MenuItem(resourceBundle.getString("clear"))
        clearitem.setOnAction{ clearAction(owner, it) }
        contextMenu.items.add(clearitem)
        contextMenu.show(owner.pane, event.screenX, event.screenY)
        // Consuming keeps parent nodes from handling the same request.
        event.consume()
    }

    companion object {
        private fun clearAction(emojiPane: RecentEmojiPane, event: ActionEvent) {
            RecentEmojiPane.clearRecentEmojis(emojiPane)
        }
    }
}
