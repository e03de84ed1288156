/*
 * Shows a note as a row: the title, which is always present and empty when null, and below it a
 * preview of the note text. The content is parsed as html with Jsoup and reduced to plain text, so
 * no markup shows. The preview (first 120 characters) and a tooltip (first 1000 characters) are
 * added only when that text is not blank.
 */
package com.prilelia.desktop.view.evernote

import com.prilelia.desktop.model.db.Note
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import javafx.scene.layout.VBox
import org.jsoup.Jsoup

/**
 * A note as a row: its title, with the start of its text below and as tooltip.
 */
class EvernoteNoteView(val note: Note, private val context: ViewContext) : VBox(2.0) {
    init {
        styleClass.add("evernote-note")
        val text = Jsoup.parse(note.content ?: "").text()
        children.add(Label(note.title ?: ""))
        if (text.isNotBlank()) {
            val preview = Label(text.take(120))
            preview.styleClass.add("evernote-note-text")
            children.add(preview)
            Tooltip.install(this, Tooltip(text.take(1000)))
        }
    }
}
