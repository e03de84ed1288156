/*
 * Shows up to ten recently used emoji, newest first, as clickable size-20 nodes in a pane, and
 * stores their shortnames in the emailrecemoji string-list property. init loads the saved list and
 * installs the clear menu; addRecentEmoji and clearRecentEmojis each change the list, redraw the
 * pane and save.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.persistency.PropertyUtils
import com.uz.emojione.Emoji
import com.uz.emojione.EmojiOne
import javafx.scene.input.ContextMenuEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Pane
import java.util.ResourceBundle

class RecentEmojiPane(val pane: Pane, private val insertEmoji: (Emoji) -> Unit, resourceBundle: ResourceBundle) {
    private val maxRecentEmojis = 10
    private val recentEmojis = mutableListOf<Emoji>()

    init {
        // Each stored string is looked up through EmojiOne and added as returned, with no
        // shortname check or limit.
        val savedEmojiNumbers = PropertyUtils.getStringListProperty("emailrecemoji", "")
        savedEmojiNumbers.forEach {
            val emoji = EmojiOne.getInstance().getEmoji(it)
            recentEmojis.add(emoji)
        }
        refreshPane()

        // Context menu support with a "Clear" command.
        pane.setOnContextMenuRequested(EmojiContextMenuHandler<ContextMenuEvent>(resourceBundle, this))
    }

    /**
     * Example with [a, b, c]: adding b gives [a, c, b]; adding a new emoji to ten entries drops
     * index 0, the oldest, and one removal suffices since the list grows by at most one.
     */
    fun addRecentEmoji(emoji: Emoji) {
        // Remove emojis that are equal (by their shortname, rather than instance), and append.
        recentEmojis.removeIf{ isSameEmoji(emoji, it) }
        recentEmojis.add(emoji)

        // Remove overflowing at the beginning.
        if (recentEmojis.size > maxRecentEmojis) {
            recentEmojis.removeAt(0)
        }

        refreshPane()
        saveRecentEmojis()
    }

    private fun saveRecentEmojis() {
        PropertyUtils.setStringCollectionProperty("emailrecemoji", recentEmojis.map { emoji -> emoji.shortname })
    }

    private fun refreshPane() {
        pane.children.clear()
        // Start adding from the end, so the most recently used emoji are on top.
        recentEmojis.reversed().forEach { emoji ->
            // Set size to 20.
            val node = DialogUtils.createEmojiNode(emoji, 20.0)
            // Each node's handler captures its own emoji and this pane.
            node.setOnMouseClicked { event -> handleEmojiClick(this, emoji, event) }
            pane.children.add(node)
        }
    }

    companion object {

        fun clearRecentEmojis(emojiPane: RecentEmojiPane) {
            emojiPane.recentEmojis.clear()
            emojiPane.saveRecentEmojis()
            emojiPane.refreshPane()
        }

        private fun isSameEmoji(emoji: Emoji, b: Emoji): Boolean {
            return b.shortname == emoji.shortname
        }

        private fun handleEmojiClick(emojiPane: RecentEmojiPane, emoji: Emoji, event: MouseEvent) {
            // Only LMB should invoke it.
            if (event.button == MouseButton.PRIMARY) {
                emojiPane.insertEmoji(emoji)
                event.consume()
            }
        }

    }

}
