/*
 * Deletes i characters before the caret one by one, then inserts the replacement at the caret;
 * with i of 2, "ab|" becomes "|" plus the replacement.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.IndexedStringListener
import javafx.scene.control.TextField

class TextFieldEditor internal constructor(private val textField: TextField) : IndexedStringListener {
    override fun accept(i: Int, replacement: String) {
        (0 until i).forEach {
            textField.deletePreviousChar()
        }
        textField.insertText(textField.caretPosition, replacement)
    }
}
