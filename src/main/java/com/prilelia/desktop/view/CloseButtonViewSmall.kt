/*
 * Draws a small X as two crossing lines inset by the padding, and resizes itself to a 6-unit cross
 * plus padding whenever the padding changes.
 */
package com.prilelia.desktop.view

import javafx.beans.value.ObservableValue
import javafx.geometry.Insets
import javafx.scene.layout.Region
import javafx.scene.shape.Line

class CloseButtonViewSmall: Region() {
    init {
        paddingProperty().addListener(this::updateSize)
    }

    override fun layoutChildren() {
        // Both lines are rebuilt on each layout pass so they follow the current width and height.
        children.clear()
        children.add(Line(padding.left, padding.top, width - padding.right, height - padding.bottom).apply {
            styleClass.add("closebuttonviewsmall")
        })
        children.add(Line(width - padding.right, padding.top, padding.left, height - padding.bottom).apply {
            styleClass.add("closebuttonviewsmall")
        })
    }

    private fun updateSize(observable: ObservableValue<out Insets>, oldValue: Insets, newValue: Insets) {
        // Example: padding 2 on every side gives a preferred and minimum size of 10 by 10; until
        // the padding first changes, no size is set here.
        setPrefSize(6.0 + padding.left + padding.right, 6.0 + padding.top + padding.bottom)
        setMinSize(6.0 + padding.left + padding.right, 6.0 + padding.top + padding.bottom)
    }

}
