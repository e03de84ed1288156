/*
 * Shows a context menu on the contact photo with a remove item and a cancel item. Choosing remove
 * clears the controller's photo state, marks it changed and shows the unknown-person placeholder.
 * The cancel item has no action and just closes the menu.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.network.contacts.ContactRepository
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.image.ImageView
import javafx.scene.input.ContextMenuEvent

/**
 * Context menu for a contact photo (remove option).
 */
internal class ImageContextMenuHandler<T : Event>(
  private val controller: ContactEditController,
  private val imageView: ImageView
) : EventHandler<T> {

  /**
   * Clears both the raw bytes and the Image, so neither can survive a removal.
   */
  private fun onRemoveImage(controller: ContactEditController, imageView: ImageView, event: ActionEvent) {
    controller.photoData = null
    controller.photo = null
    controller.photoChanged = true
    imageView.image = ContactRepository.getUnknownPersonImage()
  }

  override fun handle(event: T) {
    // Any event that is not a ContextMenuEvent fails here with a ClassCastException.
    event as ContextMenuEvent
    val contextMenu = ContextMenu()

    val removeItem = MenuItem(controller.translate("remove"))
    removeItem.setOnAction { onRemoveImage(controller, imageView, it) }
    contextMenu.items.add(removeItem)
    contextMenu.items.add(SeparatorMenuItem())
    contextMenu.items.add(MenuItem(controller.translate("cancel")))

    // The menu opens at the screen position of the event, and consuming it keeps the event from
    // being handled further.
    contextMenu.show(imageView as Node, event.screenX, event.screenY)
    event.consume()
  }
}
