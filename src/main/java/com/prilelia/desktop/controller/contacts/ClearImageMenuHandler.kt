/*
 * Shows a context menu on the contact image whose Remove item clears the photo. Clearing writes a
 * null photo and null bytes into the shared controller, sets its change flag and puts the
 * placeholder image back in the view.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.network.contacts.ContactRepository
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.image.ImageView
import javafx.scene.input.ContextMenuEvent

internal class ClearImageMenuHandler(
    private val controller: ContactEditExchangeController,
    private val imageView: ImageView
) : EventHandler<Event> {

    private fun clearImage(controller: ContactEditExchangeController, imageView: ImageView, actionEvent: ActionEvent) {
        controller.photoBytes = null
        controller.photo = null
        // The flag is set along with the nulled values, so the removal is recorded as a change.
        controller.photoChanged = true
        imageView.image = ContactRepository.getUnknownPersonImage()
    }

    override fun handle(event: Event) {
        // The cast throws ClassCastException if the handler is registered for any other event
        // type.
        event as ContextMenuEvent

        ContextMenu().apply {
            items.add(MenuItem(controller.getString("remove")).apply {
                setOnAction { clearImage(controller, imageView, it) }
            })
            items.add(SeparatorMenuItem())
            // Cancel has no action; choosing it only closes the menu.
            items.add(MenuItem(controller.getString("cancel")))
        }.show(imageView, event.screenX, event.screenY)
        event.consume()
    }
}
