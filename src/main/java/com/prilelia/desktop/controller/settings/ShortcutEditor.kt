/*
 * Controller for the shortcut edit dialog. setShortcut fills the fields, onSave writes them back
 * and stores the shortcut through ShortcutCache, and onCancel closes the window without changing
 * the shortcut.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.foundation.ShortcutCache
import com.prilelia.desktop.model.db.Shortcut
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.TextArea
import javafx.scene.control.TextField

class ShortcutEditor : Initializable {
    @FXML
    lateinit var tfShortcut: TextField

    @FXML
    lateinit var taReplacement: TextArea

    private var shortcut: Shortcut? = null

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // Deferred so the focus request runs after FXML loading, once the field can take focus.
        Platform.runLater { focusShortcutField() }
    }

    fun setShortcut(shortcut: Shortcut) {
        this.shortcut = shortcut
        this.tfShortcut.text = shortcut.search
        this.taReplacement.text = shortcut.replacement
    }

    fun onCancel(actionEvent: ActionEvent) {
        tfShortcut.scene.window.hide()
    }

    /**
     * Requires setShortcut to have been called first, or the non-null assertions throw. The search
     * text is trimmed, but the replacement is kept as typed.
     */
    fun onSave(actionEvent: ActionEvent) {
        tfShortcut.scene.window.hide()
        shortcut!!.search = tfShortcut.text.trim()
        shortcut!!.replacement = taReplacement.text
        ShortcutCache.saveShortcut(shortcut!!)
    }

    private fun focusShortcutField() {
        tfShortcut.requestFocus()
    }
}
