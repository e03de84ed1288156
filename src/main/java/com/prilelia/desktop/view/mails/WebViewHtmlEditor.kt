/*
 * Implements the WebView editor by giving every anchor a sequential id and a javalink onclick, and
 * by exposing a JavaLinkBridge as window.javalink whenever the load state changes. The bridge
 * receives editLinkById, which reparses the HTML, reads the link's text and href, and opens the
 * edit dialog with a LinkChangeCallback. LinkInsertCallback shares nextLinkId and
 * wrapSelectedTextScript with this class.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.network.JavaLinkBridge
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.application.Platform
import javafx.scene.web.WebView
import netscape.javascript.JSObject
import org.jsoup.nodes.Document
import java.util.Collections
import java.util.WeakHashMap

class WebViewHtmlEditor(private val programSettings: ViewContext, private val getHTMLText: () -> String): HtmlEditor {

    /**
     * Reading it before assignment throws, and both link callbacks evaluate their scripts through
     * it.
     */
    override lateinit var executeInWebView: WebScriptBridge

    /**
     * LinkInsertCallback increments this same counter, so parsed links and inserted links draw
     * from one sequence.
     */
    var nextLinkId = 1

    val wrapSelectedTextScript = """
(function wrapSelectedText() {
    var selection = window.getSelection().getRangeAt(0);
    return selection.extractContents();
})()
"""

    private var cancelLoadOnChanged = false

    /**
     * Weak-keyed sets record which views already have listeners, so each view gets them only once
     * and discarded views can still be collected.
     */
    private val cancelListenerViews: MutableSet<WebView> = Collections.newSetFromMap(WeakHashMap())

    private val bridgeListenerViews: MutableSet<WebView> = Collections.newSetFromMap(WeakHashMap())

    /**
     * Strips id and onclick from every anchor, undoing what assignLinkIds and LinkInsertCallback
     * add.
     */
    private val removeFontSizeScript = """
(function removeDefaultFontSize() {
    var spans = document.getElementsByTagName('a');
    for(var i=0; i<spans.length; i++) {
        var span = spans[i];
        span.removeAttribute("id");
        span.removeAttribute("onclick");
    }
})()
"""

    override fun prepareHtml(html: String?, webView: WebView): String? {
        if (html == null) {
            return null
        }

        val doc = MailUtils.parseHtmlDocument(html)
        assignLinkIds(doc)

        // add returns false for a view seen before. The bridge is reinstalled on every state or
        // work-done change.
        if (bridgeListenerViews.add(webView)) {
            webView.engine.loadWorker.stateProperty().addListener { _, _, _ ->
                installJavaBridge(webView)
            }
            webView.engine.loadWorker.workDoneProperty().addListener { _, _, _ ->
                installJavaBridge(webView)
            }
        }

        return doc.outerHtml()
    }

    override fun assignLinkIds(doc: Document) {
        for (link in doc.getElementsByTag("a")) {
            val id = "a" + nextLinkId++
            link.attr("id", id)
            link.attr("onclick", "javalink.clickedOnLink(\"$id\")")
        }
    }

    override fun insertLink(selectedText: String) {
        val callback = LinkInsertCallback(selectedText, this)

        DialogUtils.openDialog<EditLinkController>(programSettings.resourceBundle.getString("insertlink"), "/com/prilelia/desktop/controller/editlink.fxml", programSettings, { m -> m.setData(selectedText, "", false, callback) }, true)
    }

    override fun installJavaBridge(webview: WebView) {
        val window: JSObject = webview.engine.executeScript("window") as JSObject
        // Each call creates a new JavaLinkBridge, which replaces the previous window.javalink.
        window.setMember("javalink", JavaLinkBridge(webview, programSettings.resourceBundle, this::editLinkById))

        if (cancelListenerViews.add(webview)) {
            webview.engine.loadWorker.stateProperty().addListener { _, _, _ ->
                if (cancelLoadOnChanged) {
                    // The cancel is deferred with runLater instead of being run inside the
                    // listener that is handling the state change.
                    Platform.runLater { webview.engine.loadWorker.cancel() }
                }
            }
        }
    }

    override fun setCancelLoadOnChange(cancelLoadOnChanged: Boolean) {
        this.cancelLoadOnChanged = cancelLoadOnChanged
    }

    override fun getRemoveFontSizeScript(): String = removeFontSizeScript

    private fun editLinkById(tagID: String) {
        // Parses the HTML from getHTMLText anew to find the element carrying this id.
        val doc = MailUtils.parseHtmlDocument(getHTMLText())
        val link = doc.getElementById(tagID)

        val linkText = link.text()
        var href = link.attr("href")
        var mailto = false
        if (href.startsWith("mailto:")) {
            // Drops the seven-character prefix, so "mailto:x" gives "x" with mailto true.
            href = href.substring(7)
            mailto = true
        }

        DialogUtils.openDialog<EditLinkController>(programSettings.resourceBundle.getString("insertlink"), "/com/prilelia/desktop/controller/editlink.fxml", programSettings, { m -> m.setData(linkText, href, mailto, LinkChangeCallback(this, tagID)) }, true)
    }

}
