/*
 * Specializes the context menu handler with a single copy entry, labelled from the resource bundle
 * key copy, whose action puts the given text on the clipboard.
 */
package com.prilelia.desktop.foundation

import java.util.ResourceBundle

import javafx.event.ActionEvent
import javafx.scene.Node
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem

class CopyContextMenuHandler(
    parent: MouseClickHandler?,
    node: Node,
    private val text: String?,
    private val resourceBundle: ResourceBundle,
) : ContextMenuHandler(parent, node, { addCopyItem(resourceBundle, text, it) }) {

    companion object {
        private fun addCopyItem(resourceBundle: ResourceBundle, text: String?, contextMenu: ContextMenu): Boolean {
            val copyItem = MenuItem(resourceBundle.getString("copy"))
            copyItem.setOnAction { onCopyAction(text, it) }
            return contextMenu.items.add(copyItem)
        }

        private fun onCopyAction(text: String?, event: ActionEvent) {
            // A null text still shows the entry, but choosing it copies nothing.
            if (text != null) {
                copyToClipboard(text)
            }
        }

    }

}
