/*
 * Handles keys in the editor's web view along three paths. Enter outside lists outdents and wraps
 * line breaks. Shortcut+Z reloads an undo snapshot, or a redo snapshot with Shift. Other keys that
 * produce text re-inject the app bridge when the last update is over a second old. The Enter path
 * reads the blockquote flag that BlockquoteKeyHandler's page script stores in editor.htmlUtils.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.view.mails.MailHtmlEditor.Companion.getEncapsulateBrScript
import io.reactivex.Observable
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.ColorPicker
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.paint.Color
import javafx.scene.web.WebView

internal class EditorKeyHandler<T : Event>(
    private val editor: MailHtmlEditor,
    private val webView: WebView
) : EventHandler<Event> {
    override fun handle(event: Event) {
        val e = event as KeyEvent
        // Inside bullet or numbered lists, Enter is left to the editor's own list handling.
        if (e.code == KeyCode.ENTER && !editor.queryCommandState2("insertUnorderedList") && !editor.queryCommandState2("insertOrderedList")) {
            editor.executeCommandStatic("outdent")
            editor.evaluate(getEncapsulateBrScript(editor))
            if(editor.htmlUtils.isInBlockquote){
                Platform.runLater {
                    // After Enter inside a quote, the foreground colour picker is set back to
                    // black on a later FX pulse.
                    resetPickerColor(editor)
                }
            }
        }
        if (e.text.equals("z", ignoreCase = true) && e.isShortcutDown) {
            if (editor.getUndoHistory().isNotEmpty()) {
                val historyEntry = (if (e.isShiftDown) editor.undoManager.redoText else editor.undoManager.undoText) ?: return

                editor.loadHtml(historyEntry.htmlText, onComplete = {
                    Observable.just("")
                        .subscribeOn(JavaFxScheduler.platform())
                        .map {
                            webView.requestFocus()
                            ""
                        }
                        .delay(100, TimeUnit.MILLISECONDS, JavaFxScheduler.platform())
                        .map {
                            // Runs 100 ms after the focus request, on the FX thread, and puts the
                            // caret back at the snapshot's start offset.
                            editor.restoreRangePosition2(historyEntry.startOffset)
                        }.subscribe()
                })
            }
        } else if (e.text.isNotEmpty()) {
            // For example, with the last update at 10,000 ms and now at 11,200 ms, the gap of
            // 1,200 exceeds 1,000, so the bridge is re-injected. At 10,800 ms it is not.
            if(System.currentTimeMillis() - editor.getLastUpdateMillis() > 1000L){
                editor.injectAppBridge(webView)
            }
        }
    }

    companion object {
        private fun resetPickerColor(editor: MailHtmlEditor) {
            (editor.editor.lookup(".html-editor-foreground") as? ColorPicker)?.let { picker ->
                picker.value = Color.BLACK
                // Invokes the picker's action handler directly, with a null event.
                picker.onAction.handle(null)
            }

        }


    }
}
