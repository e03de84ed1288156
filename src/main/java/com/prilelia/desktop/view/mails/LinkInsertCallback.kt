/*
 * Applies the link dialog's result to the WebView selection. If the text is unchanged, the page's
 * createLink function links the selection to the href. If the text was changed, the selection is
 * extracted and replaced by a new anchor with its own id and a javalink onclick, and the caret is
 * placed before that anchor.
 */
package com.prilelia.desktop.view.mails

class LinkInsertCallback(private val originalText: String, private val owner: WebViewHtmlEditor): MailActionListener2 {

    override fun onMailAction(text: String, address: String, isMailto: Boolean) {
        // Has the user intended to modify the original text or only the link?
        val textChanged = text != originalText

        val href = if (isMailto) "mailto:$address" else address

        if (textChanged) {
            // Newlines become <br> after escaping, so multi-line text shows as line breaks in the
            // anchor's innerHTML.
            val scriptText = escapeForJsString(text).replace("\n", "<br>")
            val scriptHref = escapeForJsString(href).replace("\n", "\\n")
            // Wrap the original text first

            owner.executeInWebView.evaluate(owner.wrapSelectedTextScript)

            // Uses the owner's counter, which assignLinkIds also uses: a value of 3 yields id "a3"
            // and leaves 4 for the next link.
            val id = "a" + owner.nextLinkId++
            owner.executeInWebView.evaluate(
"""
(function insertText() {
    var sel, range;

    if (window.getSelection) {
        sel = window.getSelection();
        if (sel.rangeCount) {
            range = sel.getRangeAt(0);

            var newNode = document.createElement('a');
            newNode.innerHTML = '$scriptText';
            newNode.id = '$id';
            newNode.href = '$scriptHref';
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
"""
            )
        }
        else {
            // The selected text is not modified, delegate wrapping to the browser, we don't need to name the IDs
            owner.executeInWebView.callFunction("createLink", href)
        }
    }

    /**
     * Escapes the backslash first so later escapes are not doubled, then quotes and line
     * separators, for use inside single-quoted script literals.
     */
    private fun escapeForJsString(value: String): String {
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
    }

}
