/*
 * Replaces text before the caret: removes index characters to its left one at a time, then inserts
 * the replacement at the new caret; index 0 removes nothing.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.IndexedStringListener
import javafx.scene.control.TextArea

class TextAreaEditor internal constructor(private val textArea: TextArea) : IndexedStringListener {
    override fun accept(index: Int, replacement: String) {
        (0 until index).forEach {
            textArea.deletePreviousChar()
        }
        textArea.insertText(textArea.caretPosition, replacement)
    }
}
