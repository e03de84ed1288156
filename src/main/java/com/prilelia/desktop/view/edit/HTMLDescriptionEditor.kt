/*
 * Extends the JavaFX HTML editor with an insert-link toolbar button and helpers that run
 * JavaScript in its embedded WebView. The button is added after two deferred runLater passes.
 * Clicking it reads the selected text by script and opens the edit-link dialog with an
 * HtmlLinkInserter for that text; the link itself is placed by insertLinkAfterCursor.
 * executeInWebView and executeCommand both find the WebView by selector lookup on each call.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.view.mails.EditLinkController
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.scene.control.Button
import javafx.scene.control.ColorPicker
import javafx.scene.control.Tooltip
import javafx.scene.layout.HBox
import javafx.scene.web.HTMLEditor
import javafx.scene.web.WebView
import netscape.javascript.JSException

class HTMLDescriptionEditor(val programSettings: ViewContext) : HTMLEditor() {
    private var insertLinkButton: Button? = null;

    init {
        Platform.runLater { addInsertLinkButtonLater(this) }
    }

    /**
     * Runs a script and returns its result only if it is a String; a JSException is printed and
     * yields null. setupWebView is reapplied after every call.
     */
    fun executeInWebView(javascript: String): String? =
        try {
            val webview = this.lookup("WebView") as WebView;
            val ok = webview.engine.executeScript(javascript);
            DialogUtils.setupWebView(webview, programSettings.bundle)
            ok as? String;
        } catch (e: JSException) {
            e.printStackTrace();
            null
        }

    var tagNrForATags = 1;

    private fun onInsertLinkClicked(event: ActionEvent) {
        // The selection script throws when no range exists. That surfaces as a JSException, so the
        // dialog then opens with empty text.
        val selectedText = executeInWebView(selectedTextScript) ?: ""
        onInsertLink(selectedText);
    }

    fun onInsertLink(selectedText: String) {
        DialogUtils.openDialog(
                programSettings.bundle.getString("insertlink"), "/com/prilelia/desktop/controller/editlink.fxml", programSettings, {
            editLinkController: EditLinkController -> openEditLinkDialog(selectedText, this, editLinkController);
        }, true);
    }

    /**
     * Text and href are escaped for a single-quoted JS literal, backslashes first so the added
     * ones are not doubled; for example, it's becomes it\'s. Newlines in the text become <br>. The
     * anchor's onclick calls javalink.clickedOnLink with the id, and the caret is collapsed just
     * before the new anchor.
     */
    fun insertLinkAfterCursor(text: String, href: String, id: String) {
        executeInWebView("""
(function insertText() {
    var sel, range;

    if (window.getSelection) {
        sel = window.getSelection();
        if (sel.rangeCount) {
            range = sel.getRangeAt(0);

            var newNode = document.createElement('a');
            newNode.innerHTML = '${text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "<br>")}';
            newNode.id = '$id';
            newNode.href = '${href.replace("\\", "\\\\").replace("'", "\\'")}';
            newNode.setAttribute('onclick', 'javalink.clickedOnLink("$id")');
            range.insertNode(newNode);

            // move the cursor
            sel.removeAllRanges();
            var newRange = document.createRange();
            newRange.setStartBefore(newNode);
            newRange.setEndBefore(newNode);
            sel.addRange(newRange);
        }
    }
})()
""")
    }

    private val selectedTextScript = """
(function wrapSelectedText() {
    var selection = window.getSelection().getRangeAt(0);
    return selection.toString();
})()
"""

    /**
     * Unlike selectedTextScript, this removes the selected contents from the document and returns
     * the fragment.
     */
    internal val extractSelectedTextScript = """
(function wrapSelectedText() {
    var selection = window.getSelection().getRangeAt(0);
    return selection.extractContents();
})()
"""

    /**
     * Runs document.execCommand with the value escaped for a double-quoted literal; both \r and \n
     * become a \n escape.
     */
    internal fun executeCommand(command: String, value: String) {
        val webview = this.lookup("WebView") as WebView;
        webview.engine.executeScript("document.execCommand(\"$command\", true, \"${value.replace("\n", "\\n").replace("\r", "\\n").replace("\"", "\\\"")}\");");
    }

    private fun addInsertLinkButton(htmlEditor: HTMLDescriptionEditor) {
        val hboxOfTopToolbox = htmlEditor.lookup(".top-toolbar").lookup(".container") as? HBox ?: return;
        // Returns early when this editor's button is already in the toolbar, so repeated calls add
        // no duplicate.
        if (htmlEditor.insertLinkButton != null && hboxOfTopToolbox.children.contains(htmlEditor.insertLinkButton)) {
            return;
        }

        try {
            val insertLinkButton = Button(null, EventFormatter.createAdjustedIcon("htmllink.png", null, 16));
            insertLinkButton.tooltip = Tooltip(htmlEditor.programSettings.bundle.getString("insertlink"))

            val htmlEditorBackground = htmlEditor.lookup(".top-toolbar").lookup(".html-editor-background") as? ColorPicker
            // The button's disabled state follows the background colour picker's, so it is enabled
            // and disabled together with the toolbar.
            htmlEditorBackground?.disabledProperty()?.let { backgroundDisabledProperty ->
                insertLinkButton.disableProperty().bind(backgroundDisabledProperty);
            }

            insertLinkButton.setOnAction { event -> htmlEditor.onInsertLinkClicked(event) }

            htmlEditor.insertLinkButton = insertLinkButton;
            hboxOfTopToolbox.children.add(insertLinkButton);
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    /**
     * This is queued on top of the runLater in init, so the toolbar lookup runs two deferred
     * passes after construction.
     */
    private fun addInsertLinkButtonLater(htmlEditor: HTMLDescriptionEditor) {
        Platform.runLater {
            addInsertLinkButton(htmlEditor)
        }
    }

    private fun openEditLinkDialog(selectedText: String, htmlEditor: HTMLDescriptionEditor, editLinkController: EditLinkController) {
        editLinkController.setData(selectedText, "", false, HtmlLinkInserter(selectedText, htmlEditor))
    }

}
