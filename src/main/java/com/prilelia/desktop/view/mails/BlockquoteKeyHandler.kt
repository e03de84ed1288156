/*
 * Runs on every key event but acts only on Enter, when it first wraps line breaks through the
 * editor's script and then asks the page whether the caret sits inside a BLOCKQUOTE. The answer
 * goes back through editor.htmlUtils, which is published on the JavaScript window as
 * htmlMailEditorUtils, and EditorKeyHandler later reads it through isInBlockquote.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.view.mails.MailHtmlEditor.Companion.getEncapsulateBrScript
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.web.WebView
import netscape.javascript.JSObject

internal class BlockquoteKeyHandler<T : Event>(
    private val editor: MailHtmlEditor,
    private val webView: WebView
) : EventHandler<Event> {
    override fun handle(event: Event) {
        val keyEvent = event as KeyEvent
        if (keyEvent.code == KeyCode.ENTER) {
            editor.evaluate(getEncapsulateBrScript(editor))
            val win = webView.engine.executeScript("window") as JSObject
            // Must come before the next script, which calls htmlMailEditorUtils.setInBlockquote
            // after walking parent nodes from the selection up to BODY.
            win.setMember("htmlMailEditorUtils", editor.htmlUtils)
            editor.evaluate("\n(function isCursorInBlockQuote() {\n    var selection = window.getSelection().getRangeAt(0);\n \tvar testNode = selection.commonAncestorContainer.parentNode;\n\n    var result = testNode.tagName == \"BLOCKQUOTE\";\n    while(testNode.tagName != \"BODY\" && !result) {\n    \ttestNode = testNode.parentNode;\n      result |= testNode.tagName == \"BLOCKQUOTE\";\n    }\n\n    htmlMailEditorUtils.setInBlockquote(result);\n})()\n")
        }
    }
}
