/*
 * Waits for the web engine's load worker to reach SUCCEEDED. On a later FX pulse it then detaches
 * itself, sets the links delegate to cancel loads on change and runs the optional callback. Every
 * other state leaves the listener attached.
 */
package com.prilelia.desktop.view.mails

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.concurrent.Worker
import javafx.scene.web.WebView

/** Runs the callback once the page has loaded and removes itself. */
class OneShotLoadListener(
    private val webView: WebView,
    private val editor: MailHtmlEditor,
    private val onLoaded: (() -> Unit)?
) : ChangeListener<Worker.State> {
    override fun changed(value: ObservableValue<out Worker.State>, oldState: Worker.State?, newState: Worker.State?) {
        if (newState == Worker.State.SUCCEEDED) {
            Platform.runLater { onLoadSucceeded(webView, this, editor, onLoaded) }
        }
    }

    companion object {
        private fun onLoadSucceeded(wv: WebView, listener: OneShotLoadListener, editor: MailHtmlEditor, onLoaded: (() -> Unit)?) {
            // Removal happens in the deferred call rather than inside changed, and always before
            // the callback runs.
            wv.engine.loadWorker.stateProperty().removeListener(listener)
            editor.linksDelegate.setCancelLoadOnChange(true)
            onLoaded?.invoke()
        }
    }
}
