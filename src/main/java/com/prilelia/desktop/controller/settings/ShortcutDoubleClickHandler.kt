/*
 * Mouse handler for the shortcuts table: a primary-button double click asks the view to edit the
 * selected shortcut.
 */
package com.prilelia.desktop.controller.settings

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

internal class ShortcutDoubleClickHandler<T : Event>(private var shortcutsView: SettingsListViewShortcutsView) :
    EventHandler<Event> {

    override fun handle(event: Event) {
        // Any event passed here is cast to MouseEvent, so the handler must only be registered for
        // mouse events.
        val mouseEvent = event as MouseEvent
        // Single clicks and other buttons are ignored.
        if (mouseEvent.clickCount == 2 && mouseEvent.button == MouseButton.PRIMARY) {
            shortcutsView.onEditShortcut(
                shortcutsView.tableShortcuts.selectionModel.selectedItem
            )
        }
    }
}
