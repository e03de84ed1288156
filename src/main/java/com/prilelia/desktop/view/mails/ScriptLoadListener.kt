/*
 * Finishes loading HTML into the mail editor once the load succeeds and the editor's HTML contains
 * either the marker or the value held in markerRef. It then strips fonts (only when defaults are
 * on), comments, meta elements and spans, applies the font CSS and detaches itself. Later FX
 * pulses focus the view, place the caret at the marker, select the font menu and re-inject the app
 * bridge.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.view.mails.MailHtmlEditor.Companion.buildRemoveFontScript
import com.prilelia.desktop.view.mails.MailHtmlEditor.Companion.getInitWebViewScript
import com.prilelia.desktop.view.mails.MailHtmlEditor.Companion.setCursorScript
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.concurrent.Worker
import javafx.scene.web.WebView
import kotlin.jvm.internal.Ref
import netscape.javascript.JSException
import org.apache.commons.lang.StringUtils

/** Listener that is triggered when a site is loaded. */
class ScriptLoadListener(
    private val editor: MailHtmlEditor,
    private val marker: String?,
    private val markerRef: Ref.ObjectRef<String>,
    private val webView: WebView,
    private val retries: Int
) : ChangeListener<Worker.State> {
    override fun changed(value: ObservableValue<out Worker.State>, oldState: Worker.State?, newState: Worker.State?) {
        // StringUtils.contains returns false for a null argument, and if neither marker is present
        // the listener stays attached for the next load.
        if (newState == Worker.State.SUCCEEDED && (StringUtils.contains(editor.editor.htmlText, marker) || StringUtils.contains(editor.editor.htmlText, markerRef.element))) {

            // Remove all fonts from the HTML code
            if (editor.useDefaults) editor.evaluate(buildRemoveFontScript(editor, editor.isLoaded))

            // Remove comments
            editor.evaluate(editor.removeCommentsScript)

            // Remove meta elements
            editor.evaluate(editor.removeMetaScript)

            // Remove spans
            editor.evaluate(editor.removeSpanScript)

            // Apply CSS
            editor.evaluate(getInitWebViewScript(editor, getFontCss()))

            // Detaching keeps later loads of the same engine from running the cleanup again.
            webView.engine.loadWorker.stateProperty().removeListener(this)
            Platform.runLater { finishLoad(editor, webView, marker, retries, markerRef) }
        }
    }

    companion object {
        /**
         * A JSException gets one more try after 100 ms, and a second failure reloads the editor
         * HTML with retries + 1. For example, with retries at 4 the reload gets 5, and a failure
         * at 5 is dropped because 5 < 5 is false.
         */
        private fun retryInjectScript(editor: MailHtmlEditor, marker: String, retries: Int, markerRef: Ref.ObjectRef<String>) {
            try {
                editor.evaluate(setCursorScript(marker))
            } catch (e: JSException) {
                if (retries < 5) {
                    Thread.sleep(100)
                    try {
                        editor.evaluate(setCursorScript(marker))
                    } catch (e: JSException) {
                        Thread.sleep(100)
                        editor.loadEditorHtml(markerRef.element, marker, retries + 1)
                    }
                }
            }
        }

        private fun refreshView(editor: MailHtmlEditor, webView: WebView) {
            editor.injectAppBridge(webView)
        }

        private fun finishLoad(editor: MailHtmlEditor, webView: WebView, marker: String?, retries: Int, markerRef: Ref.ObjectRef<String>) {
            if (editor.isInitialized) webView.requestFocus()
            if (marker != null) {
                Platform.runLater { retryInjectScript(editor, marker, retries, markerRef) }
            }
            editor.selectFontMenu()

            Platform.runLater { refreshView(editor, webView) }
        }
    }
}
