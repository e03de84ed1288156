/*
 * Lays out a removable chip from its content plus a close control. Clicking that control calls a
 * remove handler with the group, the listener and the content. Under the modern theme, the close
 * icon comes after the content, spacing is 6 and the style class is chip, whatever the position.
 * Otherwise a small close button goes before or after the content by position, with the style
 * class emailelement.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.SceneStyler
import javafx.geometry.Insets
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.layout.StackPane
import unnamed.StageWindow

class RemoveableGroup<T: Node>(content: T, rowRemovedListener: RowRemovalListener<T>): RemoveableRow<T>(5, content, RemoveableRow.Position.LEFT, rowRemovedListener) {
    override fun addContent(content: T, position: Position?, rowRemovedListener: RowRemovalListener<T>?) {
        if (SceneStyler.isModernTheme()) {
            val chip = this
            val node: Node = content
            val removeButton = StackPane(
                StageWindow.createModernIcon(
                    "M6 6l12 12M18 6L6 18",
                    12.0
                )
            ).apply {
                styleClass.add("chip-close")
                // Setting min, pref and max to 18 pins the close button at 18 by 18 whatever the
                // layout offers.
                minWidth = 18.0
                minHeight = 18.0
                prefWidth = 18.0
                prefHeight = 18.0
                maxWidth = 18.0
                maxHeight = 18.0
                setOnMouseClicked(RemoveableGroupRemoveActionHandler(chip, rowRemovedListener, node))
                cursor = Cursor.HAND
            }

            chip.spacing = 6.0
            chip.children.add(node)
            chip.children.add(removeButton)
            chip.styleClass.add("chip")
            // Returning early keeps the classic close button below from being added as well.
            return
        }

        val closeButtonViewSmall = CloseButtonViewSmall()
        closeButtonViewSmall.padding = Insets(8.0, 5.0, 9.0, 5.0)
        closeButtonViewSmall.setOnMouseClicked(RemoveableGroupRemoveHandler(this, rowRemovedListener, content))
        // Any position other than LEFT, including null, puts the close button after the content.
        if (position == Position.LEFT) {
            children.add(closeButtonViewSmall)
            children.add(content)
        } else {
            children.add(content)
            children.add(closeButtonViewSmall)
        }
        styleClass.add("emailelement")
    }
}
