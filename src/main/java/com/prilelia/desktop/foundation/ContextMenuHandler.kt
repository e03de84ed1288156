/*
 * Shows a context menu on secondary click, after passing the event to the base handler and an
 * optional parent, building a fresh menu for every click.
 */
package com.prilelia.desktop.foundation

import javafx.scene.Node
import javafx.scene.control.ContextMenu
import javafx.scene.input.MouseEvent

open class ContextMenuHandler(
   private val parent: MouseClickHandler?,
   private val node: Node,
   private val addMenuItems: (ContextMenu) -> Any,
): MouseClickHandler() {

   final override fun onSecondaryClick(event: MouseEvent) {
      super.onSecondaryClick(event)
      parent?.onSecondaryClick(event)
      val menu = ContextMenu()
      addMenuItems(menu)
      menu.show(node, event.screenX, event.screenY)
   }


}
