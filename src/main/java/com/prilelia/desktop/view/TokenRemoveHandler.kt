/*
 * Removes the given chip node from the field's hBox children on a mouse event.
 */
package com.prilelia.desktop.view

import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.input.MouseEvent

/**
 * Removes an address chip from its field.
 */
internal class TokenRemoveHandler(private val field: MultiAutocompleteField, private val chip: Node) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        field.hBox.children.remove(chip)
        // Consumed so the click goes no further up to the field.
        event.consume()
    }
}
