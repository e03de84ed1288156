/*
 * Turns a JavaFX HTMLEditor into a mail composer by injecting fonts and CSS into its embedded
 * WebView, adding a link button and a read-receipt checkbox to its toolbar, and running JavaScript
 * snippets through evaluate for all editing. Incoming mail passes through loadEditorHtml, which
 * cleans the markup with jsoup before handing it to loadHtml. Outgoing text comes from
 * getMailHtml, which runs cleanup scripts on the live DOM, serializes and post-processes the
 * result, then reloads the text it saved first. Caret positions travel between JavaScript and the
 * undo manager as JSON index paths, with history kept in a bounded list shared with
 * WebUndoManager. Nearly every step needs the skin's WebView, so the constructor forces a skin
 * before any lookup.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.common.account.BoundedList
import com.prilelia.desktop.controller.GoogleBrowserLoginController
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.HtmlRenderUtils
import com.prilelia.desktop.foundation.ThrottledRunner
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.json.HtmlMailEditorUtils
import com.prilelia.desktop.persistency.FontSpec
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.notshared.LogMemSync
import com.uz.emojione.a_2
import com.sun.javafx.webkit.Accessor
import java.io.File
import java.awt.image.RenderedImage
import javafx.application.Platform
import javafx.embed.swing.SwingFXUtils
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ColorPicker
import javafx.scene.control.ComboBox
import javafx.scene.control.Tooltip
import javafx.scene.image.Image
import javafx.scene.input.Clipboard
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseEvent
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.web.HTMLEditor
import javafx.scene.web.HTMLEditorSkin
import javafx.scene.web.WebView
import javax.imageio.ImageIO
import kotlin.jvm.internal.Ref
import netscape.javascript.JSException
import netscape.javascript.JSObject
import org.apache.commons.lang.StringEscapeUtils
import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.SystemUtils
import org.jsoup.nodes.TextNode

/**
 * Implements WebScriptBridge so the links delegate can run script in this editor, and forwards the
 * rest of HtmlEditor to that delegate. The private constructor receives the delegate; the public
 * one builds a WebViewHtmlEditor.
 */
class MailHtmlEditor private constructor(
        internal val htmlEditor: HTMLEditor,
        private val fontInfo: FontSpec,
        private val programSettings: ViewContext,
        internal val useDefaults: Boolean,
        internal val htmlLinksDelegate: HtmlEditor
): WebScriptBridge, HtmlEditor by htmlLinksDelegate {

    private val baseCss = "p { padding: 0px; margin: 0px;} @font-face {font-family: \"Arial\";src: url(\"${GoogleBrowserLoginController::class.java.getResource("fonts/Roboto/Roboto-Regular.ttf").toExternalForm()}\")} * {font-family: Roboto, san-serif;}h2 {font-family: Helvetica, san-serif;}"

    /**
     * Holds at most 30 undo snapshots. The same list is handed to undoManager, so both work on one
     * history.
     */
    private val undoHistory = BoundedList<HtmlClipboardData>(30, ArrayList())
    /**
     * Collects every file made by createTempAttachment, so the owner can find the copies it
     * inserted into the mail.
     */
    internal val tempFiles = HashSet<File>()

    internal val htmlUtils = HtmlMailEditorUtils()
    /**
     * Resize events for width and height are submitted here with a 500 ms setting, so a burst of
     * size changes does not rebuild the toolbar on every pixel.
     */
    private val throttler = ThrottledRunner(500L, true)
    internal var initialized = true
    internal var enabled = true
    /**
     * Built with a WebTextReplacer that holds this editor, so text replacement works against this
     * editor's web view.
     */
    internal val messageSync = LogMemSync.Message(WebTextReplacer(this))

    internal var pendingHtml: String? = null
    private var linkButton: Button? = null
    /**
     * Created lazily by updateReadReceipt and left public so callers can read whether a read
     * receipt was requested.
     */
    var readReceiptBox: CheckBox? = null

    internal val editor: HTMLEditor get() = htmlEditor
    internal val linksDelegate: HtmlEditor get() = htmlLinksDelegate
    internal val isLoaded: Boolean get() = loaded
    internal val isInitialized: Boolean get() = initialized
    internal val isEnabled: Boolean get() = enabled
    internal val removeSpanScript: String get() = removeSpanFontsScript
    val html: String? get() = getMailHtml()
    /**
     * These instance wrappers forward to the companion functions of the same name, passing this
     * editor explicitly.
     */
    internal fun queryCommandState2(command: String) = queryCommandState2(this, command)
    internal fun executeCommandStatic(command: String) = executeCommandStatic(this, command)
    internal fun getUndoHistory() = getUndoHistory(this)
    internal fun getLastUpdateMillis() = getLastUpdateMillis(this)
    internal fun restoreRangePosition2(positionJson: String) = restoreRangePosition2(this, positionJson)
    internal fun injectAppBridge(view: WebView) = injectAppBridge(this, view)
    internal fun selectFontMenu() = selectFontMenu(this)

    /**
     * Kotlin runs property initializers and init blocks in declaration order. This block therefore
     * runs before the script strings, lastUpdateMillis, undoManager and loaded further down are
     * assigned, and it may use only constructor properties, the fields above and companion values.
     */
    init {
        // Hands this bridge to the delegate, so the delegate's scripts run through this editor's
        // evaluate and callFunction.
        htmlLinksDelegate.executeInWebView = this
        // The editor's web view is made by its skin, which a control only gets once it is shown.
        if (htmlEditor.skin == null) {
            htmlEditor.skin = HTMLEditorSkin(htmlEditor)
        }

        (htmlEditor.lookup("WebView") as WebView).let {
            // Lets the web view take all spare width and height in the skin's grid instead of
            // keeping its preferred size.
            GridPane.setHgrow(it, Priority.ALWAYS)
            GridPane.setVgrow(it, Priority.ALWAYS)
        }


        // initialize empty for at least String.Empty
        htmlEditor.htmlText = ""

        DialogUtils.initWebEngine()

        // Sets body font size and family from fontInfo and appends the companion's font-face CSS
        // to the head. The CSS must match exactly what getMailHtml later strips out.
        evaluate(initWebViewScript(fontCss))

        // Deferred with runLater so the skin's toolbar can exist first. getToolbar yields null
        // when the container is not an HBox, and then nothing is added.
        Platform.runLater { updateToolbarOnStart(this) }

        // A skin may rebuild its toolbar when resized. Re-running updateToolbar adds the link
        // button and checkbox back only when they are missing from the current container.
        htmlEditor.widthProperty().addListener { _, _, _ -> throttler.submit({ scheduleWidthUpdate(this) }, null) }
        htmlEditor.heightProperty().addListener { _, _, _ -> throttler.submit({ scheduleHeightUpdate(this) }, null) }
        // The paste button and key filters depend on skin nodes, so they are installed on a later
        // FX pulse, after the constructor returns.
        Platform.runLater { installPasteFilters(this) }
    }

    companion object {

        /**
         * Computed once on first use and shared by every editor instance, because the OS and the
         * resource URL don't change at runtime.
         */
        private val fontCss by lazy { buildBaseCss() }

        internal val baseCss: String get() = fontCss

        /**
         * Windows aliases only "Lucida Grande" to the bundled Roboto file. Other systems also
         * alias Arial, Segoe UI and Roboto, so text in any of these families renders with the same
         * font.
         */
        private fun buildBaseCss(): String =
            if (SystemUtils.IS_OS_WINDOWS) {
                "p { padding: 0px; margin: 0px;} ${joinFontFacesWith("Lucida Grande")}"
            } else {
                "p { padding: 0px; margin: 0px;} ${joinFontFacesWith("Lucida Grande", "Arial", "Segoe UI", "Roboto")}"
            }

        // Declares each given font family as an alias of the bundled Roboto font
        private fun joinFontFacesWith(vararg fontFamilies: String): String {
            // The path resolves relative to GoogleBrowserLoginController's package. The same font
            // file backs every alias.
            val webFontFileUrl = GoogleBrowserLoginController::class.java.getResource("fonts/Roboto/Roboto-Regular.ttf").toExternalForm()
            // With two families, the result is "@font-face {font-family: "Lucida Grande";src:
            // url("…")} @font-face {font-family: "Arial";…}", one rule per family joined by
            // spaces.
            return fontFamilies.joinToString(" ") { "@font-face {font-family: \"$it\";src: url(\"$webFontFileUrl\")}" }
        }

        private fun getEditorHtml(htmlEditor: HTMLEditor): String = htmlEditor.htmlText

        /**
         * Puts a collapsed caret just before the element with id tagId, then removes that element,
         * so the element serves only as a marker. The element must exist, or text.parentNode
         * fails.
         */
        fun setCursorScript(tagId: String) = """
(function setCursor() {
    var text = document.getElementById('$tagId');

    var selection = window.getSelection();
    var range = document.createRange();
    range.setStartBefore(text);
    range.setEndBefore(text);
    selection.removeAllRanges();
    selection.addRange(range);
    text.parentNode.removeChild(text);
})()
"""

        /**
         * Offers a width option only if the image is at least that wide. For a 450 px image, 100,
         * 200, 300 and 400 are added and 500 is skipped.
         */
        private fun addSizeOption(width: Double, size: Int, list: ArrayList<String>) {
            if (width >= size) {
                list.add(size.toString())
            }
        }

        private fun copyFile(file: File, tmpFile: File) {
            // Overwrites tmpFile, which createTempAttachment has already created as an empty file.
            file.copyTo(tmpFile, true)
        }

        /**
         * Detaches the signature div and counts its previous siblings, unwraps every font tag,
         * clears font family and size on spans, divs and paragraphs, deletes all style elements,
         * and then reinserts the signature. With signatureAtEnd it is appended last; otherwise it
         * goes back before the child at its old index. For example, a signature that had two
         * earlier siblings returns before childNodes[2].
         */
        fun buildRemoveFontScript(editor: MailHtmlEditor, signatureAtEnd: Boolean): String = """
(function removeFontTags() {
    // Signatur aufheben
    var signatureDiv = document.getElementById('calengoosignature');
    var signatureParent = null;
    var signatureIndex = 0;

    if (signatureDiv != null) {
        signatureParent = signatureDiv.parentNode;

        var child = signatureDiv;
        while( (child = child.previousSibling) != null ) signatureIndex++;

        signatureParent.removeChild(signatureDiv);
    }

    var fonttags = document.getElementsByTagName('font');
    for(var i=0; i<fonttags.length; i++) {
        var fonttag = fonttags[i];

        var parent = fonttag.parentNode;
        while(fonttag.childNodes.length > 0) {
            var child = fonttag.childNodes[0];
            fonttag.removeChild(child);
            parent.insertBefore(child, fonttag);
        }
        parent.removeChild(fonttag);
        i--;
        fonttags = document.getElementsByTagName('font');
    }

    var spans = document.getElementsByTagName('span');
    for(var i=0; i<spans.length; i++) {
        var span = spans[i];
        span.style.fontFamily = null;
        span.style.fontSize = null;
    }

    var divs = document.getElementsByTagName('div');
    for(var i=0; i<divs.length; i++) {
        var div = divs[i];
        div.style.fontFamily = null;
        div.style.fontSize = null;
    }

    var ps = document.getElementsByTagName('p');
    for(var i=0; i<ps.length; i++) {
        var p = ps[i];
        p.style.margin = "";
        p.style.fontFamily = null;
        p.style.fontSize = null;
    }

    var styles = document.getElementsByTagName('style');
    while(styles.length > 0) {
        var style = styles[0];
        style.parentNode.removeChild(style);
        styles = document.getElementsByTagName('style');
    }

    if (signatureDiv != null) {
        ${if (signatureAtEnd) "signatureParent.appendChild(signatureDiv)" else "signatureParent.insertBefore(signatureDiv,signatureParent.childNodes[signatureIndex])"};
    }
})()
"""

        fun isLoaded(editor: MailHtmlEditor): Boolean {
            return editor.loaded
        }

        fun getRemoveCommentsScript(editor: MailHtmlEditor): String {
            return editor.removeCommentsScript
        }

        fun getRemoveMetaScript(editor: MailHtmlEditor): String {
            return editor.removeMetaScript
        }

        fun getRemoveSpanScript(editor: MailHtmlEditor): String {
            return editor.removeSpanFontsScript
        }

        fun getInitWebViewScript(editor: MailHtmlEditor, css: String): String {
            return editor.initWebViewScript(css)
        }

        /**
         * Order matters here. window.app must point to undoManager before saveRangeScript runs,
         * because that script ends by calling app.receiveCursorPositionAndCreateUndoPosition with
         * the current caret path.
         */
        fun injectAppBridge(editor: MailHtmlEditor, view: WebView) {
            (view.engine.executeScript("window") as JSObject).let {
                it.setMember("app", editor.undoManager)
            }

            editor.evaluate(editor.saveRangeScript)

            // Records when the bridge and first undo position were set up, for callers of
            // getLastUpdateMillis.
            editor.lastUpdateMillis = System.currentTimeMillis()
        }

        fun selectFontMenu(editor: MailHtmlEditor) {
            // Deferred to the FX thread, because the font combo box is part of the skin's toolbar.
            Platform.runLater { selectFontInCombo(editor) }
        }

        fun getEncapsulateBrScript(editor: MailHtmlEditor): String {
            return editor.encapsulateBrScript
        }

        private fun selectFontInCombo(editor: MailHtmlEditor) {
            // Treats the second child of the font menu button's parent as the font combo. Any
            // missing node or a non-ComboBox child makes the safe calls do nothing.
            editor.htmlEditor.lookup(".font-menu-button")?.parent?.childrenUnmodifiable?.get(1)?.let {
                @Suppress("UNCHECKED_CAST")
                (it as? ComboBox<String>)?.selectionModel?.select(editor.fontInfo.fontFamily ?: FontFamilies.fontFamily)
            }
        }

        fun queryCommandState2(editor: MailHtmlEditor, command: String): Boolean {
            // Asks the WebKit page behind the editor's engine whether a command such as bold
            // currently applies to the selection.
            return Accessor.getPageFor((editor.htmlEditor.lookup("WebView") as WebView).engine).queryCommandState(command)
        }

        fun executeCommandStatic(editor: MailHtmlEditor, command: String) {
            return editor.execCommand(command)
        }

        fun restoreRangePosition2(editor: MailHtmlEditor, positionJson: String) {
            return editor.restoreRangePosition(positionJson)
        }

        fun insertImageFromFiles(editor: MailHtmlEditor, tmpFile: File, file: File) {
            return editor.insertImageScript(tmpFile, file)
        }

        internal fun getUndoHistory(editor: MailHtmlEditor): BoundedList<HtmlClipboardData> {
            return editor.undoHistory
        }

        fun getUndoManager(editor: MailHtmlEditor): WebUndoManager {
            return editor.undoManager
        }

        fun getLastUpdateMillis(editor: MailHtmlEditor): Long {
            return editor.lastUpdateMillis
        }

        /**
         * Returns false when the clipboard holds no image, so the caller can fall back to normal
         * pasting. Otherwise the image is written as a PNG temp file and passed to insertImage2,
         * which copies it into a tracked attachment and may show the size dialog.
         */
        fun pasteClipboardImage(editor: MailHtmlEditor): Boolean {
            val clipboard = Clipboard.getSystemClipboard()
            if (clipboard.hasImage()) {
                val fximage = clipboard.image
                val swingimage = SwingFXUtils.fromFXImage(fximage, null)

                val imgfile = File.createTempFile("image", ".png")
                ImageIO.write(swingimage as RenderedImage, "png", imgfile)

                editor.insertImage2(imgfile)
                return true
            }
            return false
        }

        private fun updateToolbarOnStart(editor: MailHtmlEditor) {
            editor.updateToolbar()
        }

        private fun updateToolbarOnLoad(editor: MailHtmlEditor) {
            editor.updateToolbar()
        }

        /**
         * The throttled task may run on any thread. runLater keeps the toolbar change on the
         * JavaFX application thread, where scene nodes must be changed.
         */
        private fun scheduleWidthUpdate(editor: MailHtmlEditor) {
            Platform.runLater { updateToolbarOnLoad(editor) }
        }

        private fun updateToolbarOnHeight(editor: MailHtmlEditor) {
            editor.updateToolbar()
        }

        private fun scheduleHeightUpdate(editor: MailHtmlEditor) {
            Platform.runLater { updateToolbarOnHeight(editor) }
        }

        private fun installPasteFilters(editor: MailHtmlEditor) {
            // The mouse filter sits only on the toolbar's paste control, while the key filter
            // covers the whole editor. Both handlers receive this editor.
            val node = editor.htmlEditor.lookup(".html-editor-paste")

            node.addEventFilter(MouseEvent.MOUSE_PRESSED, MouseConsumeHandler<MouseEvent>(editor))
            editor.htmlEditor.addEventFilter(KeyEvent.KEY_PRESSED, KeyForwardHandler<KeyEvent>(editor))

        }
    }

    /**
     * Builds the default delegate with a supplier that reads the editor's current htmlText
     * whenever the delegate asks for it.
     */
    constructor(htmlEditor: HTMLEditor, fontInfo: FontSpec, programSettings: ViewContext, useDefaults: Boolean = true):
            this(htmlEditor, fontInfo, programSettings, useDefaults, WebViewHtmlEditor(programSettings) {getEditorHtml(htmlEditor)} )

    private fun updateToolbar() {
        getToolbar()?.let {
            updateLinkButton(it)

            updateReadReceipt(it)
        }
    }

    /**
     * Adds the read receipt checkbox
     */
    private fun updateReadReceipt (toolbar: HBox) {
        // Adds the filler and checkbox only when no checkbox exists or the current toolbar lacks
        // it. The filler grows to push the checkbox to the right edge. A rebuilt toolbar gets a
        // new CheckBox, which starts unchecked.
        if (readReceiptBox == null || !toolbar.children.contains(readReceiptBox)) {
            val filler = Pane()
            filler.maxWidth = Double.MAX_VALUE
            toolbar.children.add(filler)
            HBox.setHgrow(filler, Priority.ALWAYS)
            readReceiptBox = CheckBox(programSettings.bundle.getString("requestreadreceipt"))
            readReceiptBox!!.tooltip = (Tooltip(programSettings.bundle.getString("requestreadreceipttooltip")))
            toolbar.children.add(readReceiptBox!!)
        }
    }

    private fun getToolbar() =
        (htmlEditor.lookup(".top-toolbar").lookup(".container") as? HBox)


    /**
     * Add link button
     */
    private fun updateLinkButton(it: HBox) {
        // Creates the button only once per toolbar instance, using the same contains check as the
        // read-receipt box.
        if (linkButton == null || !it.children.contains(linkButton)) {
            val link = Button(null, EventFormatter.createAdjustedIcon("htmllink.png", null, 16))
            link.tooltip = (Tooltip(programSettings.bundle.getString("insertlink")))
            (htmlEditor.lookup(".top-toolbar").lookup(".html-editor-background") as? ColorPicker)?.let {
                // Binds the link button's disabled state to the background color picker's, so the
                // button follows the toolbar's other formatting controls.
                link.disableProperty().bind(it.disabledProperty())
            }
            link.setOnAction {
                // Sends the current selection's text as the link text, or an empty string when
                // evaluate returns null.
                insertLink(evaluate(selectedTextScript) ?: "")
            }
            linkButton = link
            it.children.add(link)
        }
    }

    /**
     * The CSS is placed inside a single-quoted JavaScript string, so it must contain no single
     * quotes or line breaks. The companion CSS uses only double quotes. The font family falls back
     * to FontFamilies.fontFamily.
     */
    private fun initWebViewScript(css: String) = """
(function initWebView() {
     document.body.style.lineHeight = "normal";
     document.body.style.fontStyle = "normal";
     document.body.style.fontSize = "${fontInfo.fontSize}pt";
     document.body.style.fontFamily = "${fontInfo.fontFamily ?: FontFamilies.fontFamily}, san-serif";

     var cssstyle = '$css';
     var style=document.createElement('style');
     style.type='text/css';
     if (style.styleSheet) {
         style.styleSheet.cssText = cssstyle;
     } else {
         style.appendChild(document.createTextNode(cssstyle));
     }
     document.getElementsByTagName('head')[0].appendChild(style);
})()
"""

    /**
     * Every call also reinstalls the image context menu and the delegate's Java bridge, so they
     * come back after any reload. Non-string results become null, and a JSException is printed and
     * also returns null.
     */
    override fun evaluate(javascript: String): String? {
        try {
            val view = (htmlEditor.lookup("WebView") as WebView)
            val result = view.engine.executeScript(javascript)
            DialogUtils.installImageContextMenu(view, programSettings.bundle)
            htmlLinksDelegate.installJavaBridge(view)
            return result as? String
        } catch (e: JSException) {
            e.printStackTrace()
            return null
        }
    }

    private fun removeCommentNodes(node: org.jsoup.nodes.Node) {
        var i = 0
        // After a removal the index is not advanced, because the next sibling slides into that
        // slot. For children [comment, p, comment], i stays 0, then the p is searched at 0 and the
        // second comment is removed at 1.
        while (i < node.childNodeSize()) {
            val child = node.childNode(i)
            if (child.nodeName() == "#comment") {
                child.remove()
                continue
            }
            removeCommentNodes(child)
            i++
        }
    }

    private fun getEditorHtmlWithoutComments(): String {
        // Parses the live editor HTML, removes comments at every depth, lets HtmlRenderUtils clean
        // the document, and serializes it.
        val doc = MailUtils.parseHtmlDocument(htmlEditor.htmlText)
        removeCommentNodes(doc)
        HtmlRenderUtils.cleanupDocument(doc)
        return doc.html()
    }

    fun loadHtml(html: String?, onComplete: (() -> Unit)? = null) {
        htmlLinksDelegate.setCancelLoadOnChange(false)
        val view = (htmlEditor.lookup("WebView") as WebView)
        // Both listeners are registered before htmlText is assigned, so they observe the load this
        // assignment starts.
        view.engine.loadWorker.stateProperty().addListener(OneShotLoadListener(view, this, onComplete))
        view.engine.loadWorker.stateProperty().addListener(TaskCountListener(this))
        // The HTML is rendered first, falling back to the raw input when rendering yields null,
        // and then prepared for the editor. A null argument is passed through as null.
        htmlEditor.htmlText = if (html != null) MailUtils.prepareEditorHtml(HtmlRenderUtils.renderHtml(html) ?: html) else null
    }

    fun getMailHtml(): String? {
        // Saved before the cleanup scripts change the live DOM, so the editor can be reloaded with
        // the user's unchanged text afterwards.
        val htmlText = htmlEditor.htmlText
        evaluate(replaceParagraphsScript)
        evaluate(removeDefaultFontsScript)
        evaluate(removeDefaultFontSizeScript)
        evaluate(htmlLinksDelegate.getRemoveFontSizeScript())
        evaluate(removeContentEditableScript)
        // Removes the style block added by initWebViewScript. This is an exact string match, so it
        // works only while the serialized text equals fontCss.
        val html = StringUtils.replace(getEditorHtmlWithoutComments(), "<style type=\"text/css\">$fontCss</style>", "")
        // Reloads the saved HTML, which restores the live editor after the destructive cleanup
        // scripts above.
        loadHtml(htmlText, null)

        val doc = MailUtils.parseHtmlDocument(html)
        // The signature's id is only a marker inside the editor. It is dropped on output, and an
        // empty signature element is removed entirely.
        doc.getElementById("calengoosignature")?.let {
            it.removeAttr("id")
            if (it.childNodeSize() == 0) {
                it.remove()
            }
        }

        doc.getElementsByTag("font").forEach {
            // Unwraps a font tag only when it has both face and size, the face is a default
            // family, and the size is fontSizeCode or "2". For an 11 pt setting, fontSizeCode is
            // "3", so a Roboto font tag with size 3 disappears while its children stay.
            if (it.hasAttr("face") && it.hasAttr("size")) {
                when (it.attr("face")) {
                    "Roboto", "Segoe UI", "Lucida Grande" ->
                        if (it.attr("size") == fontSizeCode || it.attr("size") == "2") {
                            it.unwrap()
                        }
                }
            }
        }

        doc.getElementsByTag("img").forEach {
            // Turns emoji images inserted by insertEmoji2 back into their text characters. Images
            // whose source gives no emoji code are left alone.
            DialogUtils.emojiCodeFromImageSource(it.attr("src"))?.let { code ->
                it.replaceWith(TextNode(DialogUtils.emojiFromCode(code), ""))
            }
        }
        return doc.html()
    }

    /**
     * Always takes the first remaining paragraph, moves its children into a new div placed before
     * it, and removes it. The loop ends when no p is left, and nested paragraphs are handled
     * because they move into the div and are found again.
     */
    private val replaceParagraphsScript = """
(function replacePbyDiv() {
    while(true) {
        var nextps = document.getElementsByTagName('p');
        if (nextps.length > 0) {
            var p = nextps[0];

            var d = document.createElement('div');
            p.parentNode.insertBefore(d, p);
            while(p.childNodes.length > 0) {
                var child = p.childNodes[0];
                p.removeChild(child);
                d.appendChild(child);
            }

            p.parentNode.removeChild(p);
        } else {
            break;
        }
    }
})()
"""

    /**
     * Unwraps font tags whose face is one of the default families and which carry no size
     * attribute. The index step-back and re-query keep the scan correct as the live tag list
     * shrinks.
     */
    private val removeDefaultFontsScript = """
(function removeDefaultFonts() {
    var fonttags = document.getElementsByTagName('font');
    for(var i=0; i<fonttags.length; i++) {
        var fonttag = fonttags[i];

        if ((fonttag.face == 'Lucida Grande' || fonttag.face == 'Segoe UI' || fonttag.face == 'Roboto') && !fonttag.hasAttribute('size')) {
            var parent = fonttag.parentNode;
            while(fonttag.childNodes.length > 0) {
                var child = fonttag.childNodes[0];
                fonttag.removeChild(child);
                parent.insertBefore(child, fonttag);
            }
            parent.removeChild(fonttag);
            i--;
            fonttags = document.getElementsByTagName('font');
        }
    }
})()
"""

    /**
     * Strips the editable flag and the inline body styles set by initWebViewScript, so neither
     * ends up in the exported mail.
     */
    private val removeContentEditableScript = """
(function removeContentEditable() {
    var body = document.getElementsByTagName('body')[0];
    body.removeAttribute('contenteditable');
    body.removeAttribute('style');
})()
"""

    /**
     * Removes comment nodes (nodeType 8) only at the document's top level. Deeper comments are
     * removed by removeCommentNodes after serialization.
     */
    internal val removeCommentsScript = """
(function removeComments() {
    for(var i = 0; i < document.childNodes.length; i++) {
        var node = document.childNodes[i];
        if(node.nodeType === 8) {
            node.parentNode.removeChild(node);
            i--;
        }
    }
})()
"""

    /**
     * Deletes every meta element. The list is re-read after each removal, so the loop ends when
     * none remain.
     */
    internal val removeMetaScript = """
(function removeFontTags() {
    var metas = document.getElementsByTagName('meta');
    while(metas.length > 0) {
        var meta = metas[0];
        meta.parentNode.removeChild(meta);
        metas = document.getElementsByTagName('meta');
    }
})()
"""

    /**
     * Unwraps spans whose inline style is empty, keeping their children in place.
     */
    private val removeSpanFontsScript = """
(function removeFontTags() {
    var fonttags = document.getElementsByTagName('span');
    for(var i=0; i<fonttags.length; i++) {
        var fonttag = fonttags[i];

        if (fonttag.style.cssText.length == 0) {
            var parent = fonttag.parentNode;
            while(fonttag.childNodes.length > 0) {
                var child = fonttag.childNodes[0];
                fonttag.removeChild(child);
                parent.insertBefore(child, fonttag);
            }
            parent.removeChild(fonttag);
            i--;
            fonttags = document.getElementsByTagName('span');
        }
    }
})()
"""

    /**
     * Clears default family and size values that match fontInfo's point size or fontSizeCode, and
     * drops the style attribute once it is empty, so only real formatting survives. This applies
     * to spans and to font tags.
     */
    private val removeDefaultFontSizeScript = """
(function removeDefaultFontSize() {
    var spans = document.getElementsByTagName('span');
    for(var i=0; i<spans.length; i++) {
        var span = spans[i];
        if (span.style.fontFamily == 'Roboto') span.style.fontFamily = null;
        if (span.style.fontFamily == 'Segoe UI') span.style.fontFamily = null;
        if (span.style.fontSize == '${fontInfo.fontSize}pt' || span.style.fontSize == '$fontSizeCode') span.style.fontSize = null;
        if (span.style.cssText == '') span.removeAttribute('style');
    }

    spans = document.getElementsByTagName('font');
    for(var i=0; i<spans.length; i++) {
        var span = spans[i];
        if (span.style.fontSize == '${fontInfo.fontSize}pt' || span.style.fontSize == '$fontSizeCode') span.style.fontSize = null;
        if (span.style.cssText == '') span.removeAttribute('style');
    }
})()
"""

    /**
     * Moves the selected content into a p inside a blockquote with a grey left border and the
     * gmail_quote class, then inserts it where the selection was. A selection range must exist, or
     * getRangeAt(0) throws.
     */
    internal val wrapQuoteScript = """
(function wrapSelectedText() {
    var selection = window.getSelection().getRangeAt(0);
    var selectedText = selection.extractContents();
    var span = document.createElement("blockquote");
    span.style.paddingLeft = "1ex";
    span.style.border = "1px";
    span.style.margin = "0 0 0 0.8ex";
    span.style.borderLeftColor = "#ccc";
    span.style.borderStyle = "none none none solid";
    span.classList.add("gmail_quote")
    var p = document.createElement("p");
    p.appendChild(selectedText);
    span.appendChild(p);
    selection.insertNode(span);
})()
"""

    private val clearFormatScript = """
(function wrapSelectedText() {
    document.executeCommand("removeFormat");
//    var selection = window.getSelection().getRangeAt(0);
//    var selectedText = selection.extractContents().textContent;
//    selection.insertNode(document.createTextNode(selectedText));
})()
"""

    /**
     * Returns the selected text as a string, which evaluate passes through, for use as link text.
     */
    private val selectedTextScript = """
(function wrapSelectedText() {
    var selection = window.getSelection().getRangeAt(0);
    return selection.toString();
})()
"""

    private val insertBrScript = """
(function insertBr() {
    var selection = window.getSelection().getRangeAt(0);
 	var cursorNode = selection.commonAncestorContainer.parentNode;
    var brNode = document.createElement("br");
    brNode.style.fontSize = "font-size: 11pt";
    cursorNode.parentNode.insertBefore(brNode, cursorNode);
})()
"""

    /**
     * Wraps each br that is a direct child of body in its own paragraph at the same index. The
     * selection range saved first is restored afterwards, because the DOM moves would otherwise
     * disturb it.
     */
    private val encapsulateBrScript = """
(function encapsulateBr() {
    var savedRange = window.getSelection().getRangeAt(0);
    var body = document.getElementsByTagName('body')[0];
    for(var i=0; i<body.childNodes.length; i++) {
      var child = body.childNodes[i];
      if (child.nodeName.toUpperCase() === "BR") {
//        var containsNode = false; selection.containsNode(child);
        body.removeChild(child)
        var p = document.createElement("p");
        p.appendChild(child);
        body.insertBefore(p, body.childNodes[i]);

//        if (containsNode) {
//          window.getSelection().addRange(document.createRange().selectNode(p));
//        }
      }
     }

// Restore selection
    if (savedRange != null) {
        if (window.getSelection)//non IE and there is already a selection
        {
            var s = window.getSelection();
            if (s.rangeCount > 0)
                s.removeAllRanges();
            s.addRange(savedRange);
        }
        else if (document.createRange)//non IE and no selection
        {
            window.getSelection().addRange(savedRange);
        }
    }
})()
"""

    private val removeSpansScript = """
(function removeSpansAroundSelection() {
    var savedRange = window.getSelection().getRangeAt(0);
    var body = document.getElementsByTagName('body')[0];

    var selection = window.getSelection().getRangeAt(0);
 	var cursorNode = selection.commonAncestorContainer.parentNode;
    cursorNode.style.fontFamily = "${fontInfo.fontFamily ?: "Roboto"}, san-serif";
    cursorNode.style.fontSize = "${fontInfo.fontSize}pt";
    cursorNode.style.color = "black";
 body.appendChild(document.createTextNode(cursorNode.tagName));
//    var prevP = cursorNode.previousElementSibling;
// body.appendChild(document.createTextNode(prevP.tagName));
////	prevP.parentNode.removeChild(prevP);
//	prevP.parentNode.replaceChild(document.createElement("br"), prevP);
//
//    var selection = window.getSelection().getRangeAt(0);
//    var parent;
//    var parent2 = selection.commonAncestorContainer.parentNode;
//    body.appendChild(document.createTextNode(parent2.tagName));
//
//    var selectedText = parent2.textContent;
//    while(parent2.tagName == "DIV" || parent2.tagName == "SPAN" || parent2.tagName == "FONT") {
//    	parent = parent2;
//      parent2 = parent2.parentNode;
//    }
//    if (parent != undefined) {
//    	parent2.replaceChild(document.createTextNode(selectedText), parent);
//    }

    // Restore selection
    if (savedRange != null) {
        if (window.getSelection)//non IE and there is already a selection
        {
            var s = window.getSelection();
            if (s.rangeCount > 0)
                s.removeAllRanges();
            s.addRange(savedRange);
        }
        else if (document.createRange)//non IE and no selection
        {
            window.getSelection().addRange(savedRange);
        }
    }
})()
"""

    /**
     * Set again by injectAppBridge.
     */
    private var lastUpdateMillis = System.currentTimeMillis()

    /**
     * Receives caret positions from JavaScript through window.app, and writes snapshots into the
     * shared undoHistory.
     */
    internal val undoManager = WebUndoManager(undoHistory, htmlEditor)

    private var loaded = true

    /**
     * Encodes the caret's start and end containers as child-index paths from the container up to
     * body, leaf first, plus offsets. A caret in the second child of body's third child gives sC
     * [1,2]. The JSON is sent to app, which must already be registered.
     */
    private val saveRangeScript = """
function getNodeIndex(n){var i=0;while(n=n.previousSibling)i++;return i}

function saveRangePosition()
{
  var bE = document.getElementsByTagName('body')[0];
  var range=window.getSelection().getRangeAt(0);
  var sC=range.startContainer,eC=range.endContainer;

  A=[];while(sC!==bE){A.push(getNodeIndex(sC));sC=sC.parentNode}
  B=[];while(eC!==bE){B.push(getNodeIndex(eC));eC=eC.parentNode}

  return {"sC":A,"sO":range.startOffset,"eC":B,"eO":range.endOffset};
}

app.receiveCursorPositionAndCreateUndoPosition(JSON.stringify(saveRangePosition()));
"""


    /**
     * Walks each saved path from body downwards by reading the array from its last entry. The DOM
     * must have the shape it had when saved. The JSON sits in single quotes and, as produced by
     * JSON.stringify of numbers and arrays, contains none.
     */
    private fun restoreRangePosition(positionJson: String) {
        evaluate("""
(function restoreRangePosition() {
  var bE = document.getElementsByTagName('body')[0];
  var rp = JSON.parse('$positionJson');
  bE.focus();
  var sel=window.getSelection(),range=sel.getRangeAt(0);
  var x,C,sC=bE,eC=bE;

  C=rp.sC;x=C.length;while(x--)sC=sC.childNodes[C[x]];
  C=rp.eC;x=C.length;while(x--)eC=eC.childNodes[C[x]];

  range.setStart(sC,rp.sO);
  range.setEnd(eC,rp.eO);
  sel.removeAllRanges();
  sel.addRange(range)
})()
""")
    }

    /**
     * Ranges are inclusive and overlap, so the first matching branch wins. 8 gives "1", 10 gives
     * "2", 11 and 12 give "3", 16 gives "5", 20 gives "6", and anything above 24 gives "7".
     */
    private val fontSizeCode: String
        get() = when (fontInfo.fontSize) {
            in Int.MIN_VALUE..8 ->  "1"
            in 8..10 -> "2"
            in 10..12 -> "3"
            in 12..14 -> "4"
            in 14..18 -> "5"
            in 18..24 -> "6"
            else -> "7"
        }

    /**
     * Inserts a 20×20 image whose source is derived from emoji.c, then collapses the caret just
     * after it so typing continues behind the emoji. getMailHtml later converts these images back
     * to characters.
     */
    fun insertEmoji2(emoji: a_2) {
        evaluate("""
(function insertEmoji() {
    var selection = window.getSelection().getRangeAt(0);
    var img = document.createElement('img');
    img.src = "${DialogUtils.emojiImageSource(emoji.c)}";
    img.alt = "PrileLiaEmoji ${emoji.c}";
    img.width = 20;
    img.height = 20;
    selection.insertNode(img);

    window.getSelection().removeAllRanges();
    var newRange = document.createRange();
    newRange.setStartAfter(img);
    newRange.setEndAfter(img);
    window.getSelection().addRange(newRange);

})()
""")
    }

    /**
     * Normalizes CRLF and CR to LF, turns LF into br tags, escapes the result for a single-quoted
     * JavaScript string, and prepends two br tags. For example, "a\r\nb" becomes "<br><br>a<br>b"
     * inside a new div, with the caret placed before that div.
     */
    fun insertText2(text: String) {
        evaluate("""
(function insertText() {
    var sel, range;

    if (window.getSelection) {
        sel = window.getSelection();
        if (sel.rangeCount) {
            range = sel.getRangeAt(0);

            var newNode = document.createElement('div');
            newNode.innerHTML = '<br><br>${StringEscapeUtils.escapeJavaScript(text.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<br>"))}';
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

    /**
     * Runs a document command with no UI flag or value, such as a bold toggle, on the current
     * selection.
     */
    internal fun execCommand(command: String) {
        val view = (htmlEditor.lookup("WebView") as WebView)
        view.engine.executeScript("document.execCommand(\"${command}\");")
    }

    override fun callFunction(command: String, param: String) {
        val view = (htmlEditor.lookup("WebView") as WebView)

        // Escapes line breaks and double quotes so the value fits inside the double-quoted script
        // argument. CR becomes \n as well.
        val html = param.replace("\n", "\\n").replace("\r", "\\n").replace("\"", "\\\"")

        view.engine.executeScript("document.execCommand(\"${command}\", true, \"${html}\");")
    }

    /**
     * Prepares the mail with DialogUtils and then the delegate, cleans it with jsoup, registers a
     * ScriptLoadListener with the script, the HTML and selectAt, and only then starts the load.
     * Key handlers are set with setOn..., which replaces earlier ones, so repeated loads don't
     * stack handlers.
     */
    fun loadEditorHtml(mailHtml: String?, js: String? = null, selectAt: Int = 0) {
        val text = mailHtml

        val view = (htmlEditor.lookup("WebView") as WebView)

        var html: String? = DialogUtils.prepareHtml(text, view, programSettings.bundle)
        html = htmlLinksDelegate.prepareHtml(html, view)

        if (html != null) {
            val doc = MailUtils.parseHtmlDocument(html)
            // Emptying the head drops the incoming mail's own style and meta elements before the
            // editor adds its own CSS.
            doc.head().empty()
            doc.getElementsByTag("div").forEach {
                it.removeAttr("dir")
                it.removeAttr("name")
                it.removeAttr("style")
            }

            doc.getElementsByTag("pre").forEach {
                // Renames pre blocks to paragraphs. They then lose preformatted layout and later
                // become divs in getMailHtml.
                it.tagName("p")
            }

            doc.getElementsByAttribute("contenteditable").forEach {
                it.removeAttr("contenteditable")
            }

            html = doc.outerHtml()
        }

        var jsToExec = html

        // The ObjectRef gives the listener a holder for the prepared HTML, registered before
        // loadHtml starts the load.
        view.engine.loadWorker.stateProperty().addListener(ScriptLoadListener(this, js, Ref.ObjectRef<String>().also { it.element = jsToExec }, view, selectAt))


        loadHtml(jsToExec, null)

        htmlEditor.setOnKeyPressed (BlockquoteKeyHandler<KeyEvent>(this, view))
        htmlEditor.setOnKeyReleased (EditorKeyHandler<KeyEvent>(this, view))
    }

    /**
     * The file is first copied into a tracked temp attachment and loaded as an Image to read its
     * width. Wider than 400 px shows a choice of original size plus each listed width up to the
     * image width, handled by ImageRotateListener. For 620 px that means original, 100, 200, 300,
     * 400 and 500.
     */
    fun insertImage2(file: File) {
        val tmpFile = createTempAttachment(file.extension) {
            copyFile(file, it)
        }
        val image = Image(tmpFile.toURI().toASCIIString());
        if (image.width > 400) {
            val list = ArrayList<String>()
            list.add(programSettings.bundle.getString("originalsize"))
            addSizeOption(image.width, 100, list)
            addSizeOption(image.width, 200, list)
            addSizeOption(image.width, 300, list)
            addSizeOption(image.width, 400, list)
            addSizeOption(image.width, 500, list)
            addSizeOption(image.width, 750, list)
            addSizeOption(image.width, 1000, list)
            val sizeListener = ImageRotateListener(list, tmpFile, this, file)
            DialogUtils.showChoiceDialog(sizeListener, *list.toTypedArray())
        } else {
            insertImageScript(tmpFile, file)
        }
    }

    private fun insertImageScript(tmpFile: File, file: File) {
        val imageUri = tmpFile.toURI().toString()
        // The image URI is escaped once for its own single-quoted argument. The whole handler is
        // escaped again below for the double-quoted attribute value. Returning false suppresses
        // the page's default context menu.
        val contextMenuScript = "javaimg.clickedOnImage('${StringEscapeUtils.escapeJavaScript(imageUri)}');return false;"
        evaluate("""
(function insertImage() {
    var selection = window.getSelection().getRangeAt(0);
    var img = document.createElement('img');
    img.src = "${StringEscapeUtils.escapeJavaScript(imageUri)}";
    img.alt = "${StringEscapeUtils.escapeJavaScript(file.name)}";
    img.setAttribute('oncontextmenu', "${StringEscapeUtils.escapeJavaScript(contextMenuScript)}");
    selection.insertNode(img);
    selection.setStartAfter(img);
})()
""")
    }

    /**
     * Creates a temp file with the given extension, lets the caller fill it, marks it for deletion
     * at JVM exit, and records it in tempFiles. An empty extension yields a name ending in a bare
     * dot.
     */
    fun createTempAttachment(fileextension: String, writeIntoFile: (File) -> Unit): File {
        val attachment = File.createTempFile("prilelia-attachment", ".$fileextension")
        writeIntoFile(attachment)

        attachment.deleteOnExit()
        tempFiles.add(attachment)
        return attachment
    }
}
