/*
 * Provides a two-tab description editor made of a plain text area and an HTML editor that wraps a
 * WebView. Switching tabs moves the content across. Entering the HTML tab wraps the plain text in
 * a styled HTML document, and leaving it strips redundant font markup. The text property, focus
 * and insertion all act on whichever tab is selected. Any WebView load of a non-blank location
 * gets cancelled.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.TextAreaPaste
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.desktop.view.mails.MailStyle
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.control.TextArea
import javafx.scene.control.ComboBox
import javafx.scene.input.KeyEvent
import javafx.scene.text.Font
import javafx.scene.web.WebView
import netscape.javascript.JSException
import org.apache.commons.lang.StringUtils
import org.jsoup.nodes.Element

/**
 * A text box which encapsulates a text and an HTML editing tab.
 */
class TextAreaWithHTML(programSettings: ViewContext) : TabPane() {

    private var textArea: TextArea
    private val htmlEditor: HTMLDescriptionEditor
    val textTab: Tab = Tab(programSettings.bundle.getString("text"))
    val htmlTab: Tab = Tab("HTML")

    init {
        textTab.isClosable = false
        // The paste-workaround text area is used unless the "editdescpasteworkaround" property is
        // false; the property defaults to true.
        textArea =
            if (PropertyUtils.getBooleanProperty("editdescpasteworkaround", true)) {
                TextAreaPaste()
            } else TextArea()
        textArea.isWrapText = true
        textArea.minHeight = 80.0
        MailUtils.installKeyLogger(textArea)
        textTab.content = textArea
        tabs.add(textTab)

        htmlTab.isClosable = false
        htmlEditor = HTMLDescriptionEditor(programSettings)
        val lookup = htmlEditor.lookup("WebView")
        // Every load state change checks the WebView's location, so loads that navigate to a
        // location are cancelled.
        if (lookup is WebView) {
            lookup.engine.loadWorker.stateProperty().addListener { observationValue, oldState, newState ->
                onLoadStateChanged(
                    lookup,
                    observationValue,
                    oldState,
                    newState
                )
            }
        }
        htmlEditor.addEventFilter(KeyEvent.KEY_PRESSED, SpaceKeyConsumer)

        (htmlEditor.lookup("WebView") as WebView).fontScale = 0.9
        htmlTab.content = htmlEditor
        tabs.add(htmlTab)

        styleClass.add("description-tabpane")
        maxHeight = 300.0

        // Content is converted only when the selection crosses into or out of the HTML tab.
        selectionModel.selectedItemProperty().addListener { observationValue, oldTab, newTab ->
            onTabChanged(observationValue, oldTab, newTab)
        }
    }

    /** The HTML or plain text of the visible tab. */
    var text: String?
        get() = if (selectionModel.selectedItem == htmlTab) cleanHtml() else textArea.text
        set(text) {
            // In the HTML tab the text is wrapped into a full HTML document; in the text tab it is
            // stored as it is.
            if (selectionModel.selectedItem == htmlTab)
                htmlEditor.htmlText = wrapHtml(text)
            else
                textArea.text = text
        }

    /**
     * Font tags naming Roboto, Segoe UI or Lucida Grande are unwrapped, keeping their content,
     * when they have no size, size 12pt or size 2. The body's inner HTML is returned.
     */
    private fun cleanHtml(): String {
        val document = MailUtils.parseHtmlDocument(htmlEditor.htmlText)
        document.getElementsByTag("font").forEach { e ->
            if (e.hasAttr("face")) {
                when (e.attr("face")) {
                    "Roboto", "Segoe UI", "Lucida Grande" -> {
                        if (!e.hasAttr("size") || e.attr("size") == "12pt" || e.attr("size") == "2") {
                            e.unwrap()
                        }
                    }
                }
            }
        }
        // Unwrap a single P tag (and a single font tag inside it) from the body
        var element: Element = document.body()
        // Example: a body of <p><font face="Arial">hi</font></p> returns "hi", while a body with
        // two paragraphs is returned whole.
        if (element.children().size == 1 && element.child(0).tagName().lowercase() == "p") {
            element = element.child(0)
            if (element.children().size == 1 && element.child(0).tagName().lowercase() == "font") {
                element = element.child(0)
            }

        }
        return element.html()
    }

    /** Requests focus for the editor of the selected tab. */
    override fun requestFocus() {
        if (selectionModel.selectedItem == htmlTab) {
            htmlEditor.requestFocus()
        } else
            textArea.requestFocus()
    }

    private fun wrapHtml(s: String?): String {
        val text = StringUtils.defaultString(s)
        val style = MailStyle.getFontCss()
        // The MailStyle font stylesheet goes into the head. The text becomes the body unescaped,
        // and empty when null.
        return "<html><head><style>$style</style></head><body style=\"font-family: Roboto, san-serif\">${text}</body></html>"
    }

    fun bindFontProperty(fontProperty: ObjectProperty<Font>) {
        textArea.fontProperty().bind(fontProperty)
    }

    fun insertAtCursor(text: String) {
        if (selectionModel.selectedItem == htmlTab) {
            // JavaScript inserts a text node at the start of the current selection and places the
            // caret before it, or appends the node to the body when there is no range.
            // Backslashes, single quotes and carriage returns are escaped so the text fits inside
            // the single-quoted script literal.
            executeScript2("""
(function insertText() {
    var sel, range;

    if (window.getSelection) {
        sel = window.getSelection();
        if (sel.rangeCount) {
            range = sel.getRangeAt(0);

            var newNode = document.createTextNode('${text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "<br>")}');
            range.insertNode(newNode);

            // move the cursor
            sel.removeAllRanges();
            var newRange = document.createRange();
            newRange.setStartBefore(newNode);
            newRange.setEndBefore(newNode);
            sel.addRange(newRange);
        } else {
            var newNode = document.createTextNode('${text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "<br>")}');
            var elements = document.getElementsByTagName('body');
            elements[0].appendChild(newNode);
        }
    }
})()
""")
        } else {
            textArea.insertText(textArea.caretPosition, text)
        }
    }

    /**
     * Returns the script's result only when it is a string. Script errors are logged and give
     * null.
     */
    private fun executeScript2(s: String?): String? {
        try {
            val lookup = htmlEditor.lookup("WebView")
            val jsResult: Any? = (lookup as WebView).engine.executeScript(s)
            return if (jsResult is String)
                jsResult
            else
                null
        } catch (e: JSException) {
            e.printStackTrace()
            return null
        }
    }

    private fun cancelLoad(c: WebView) {
        c.engine.loadWorker.cancel()
    }
    private fun onLoadStateChanged(
        webView: WebView,
        observationValue: Any?,
        oldState: Any?,
        newState: Any?
    ) {
        // Only loads with a non-blank location are cancelled, and the cancel is queued to run
        // later on the FX application thread.
        if (StringUtils.isNotBlank(webView.engine.location)) {
            Platform.runLater {
                cancelLoad(
                    webView
                )
            }
        }
    }

    private fun onTabChanged(observationValue: Any?, oldTab: Tab?, newTab: Tab?) {
        // Entering the HTML tab replaces the editor's HTML with the wrapped plain text and queues
        // selection of the Roboto font. Leaving it writes the cleaned HTML back to the text area.
        if (oldTab != htmlTab && newTab == htmlTab) {
            htmlEditor.htmlText = wrapHtml(textArea.text)
            Platform.runLater {
                selectDefaultFont()
            }
        } else if (oldTab == htmlTab && newTab != htmlTab) {
            textArea.text = cleanHtml()
        }
    }

    private fun selectDefaultFont() {
        // The font-family combo box is taken as the second child of the font menu button's parent.
        // If the button or parent is missing, or that child is not a ComboBox, nothing is
        // selected.
        val fontMenuButton = htmlEditor.lookup(".font-menu-button")
        val parentNode = fontMenuButton?.parent?.childrenUnmodifiable
        val comboBox = if (fontMenuButton?.parent != null && parentNode != null) parentNode[1] else null
        @Suppress("UNCHECKED_CAST")
        val box = comboBox as? ComboBox<String>
        box?.selectionModel?.select("Roboto")
    }

}
