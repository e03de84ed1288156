/*
 * Renders an invalid URL entry as the URL above its result line, stacked in a VBox.
 */
package com.prilelia.desktop.view.mails

import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.layout.VBox

/** Invalid URL Cell. */
class InvalidUrlCell : ListCell<InvalidURLEntry>() {
    public override fun updateItem(item: InvalidURLEntry?, empty: Boolean) {
        super.updateItem(item, empty)
        // Cells are reused, so empty rows must clear the previous graphic.
        if (empty || item == null) {
            graphic = null
        } else {
            // Code 404 with message Not Found gives "404: Not Found", and a null code shows only
            // the message.
            val resultString = if (item.resultCode != null)
                "${item.resultCode}: ${item.resultMessage}" else item.resultMessage

            val p1 = Label(item.url)
            p1.styleClass.add("invalidurl-url")
            val p2 = Label(resultString)
            p2.styleClass.add("invalidurl-error")

            graphic = VBox(5.0, p1, p2)
        }
    }
}
