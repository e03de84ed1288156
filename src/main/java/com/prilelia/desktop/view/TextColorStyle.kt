/*
 * Converts the stored int with DialogUtils.toColor and sets it as the fill of the Text it is
 * applied to.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.TextStyle2
import javafx.scene.text.Text

/**
 * Gives a text range a color (an ARGB int).
 */
class TextColorStyle(private val color: Int) : TextStyle2 {
    override fun applyStyle(text: Text) {
        text.fill = DialogUtils.toColor(color)
    }
}
