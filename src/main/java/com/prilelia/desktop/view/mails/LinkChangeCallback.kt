package com.prilelia.desktop.view.mails

class LinkChangeCallback(private val owner: WebViewHtmlEditor, private val linkId: String): MailActionListener2 {

    override fun onMailAction(text: String, address: String, isMailto: Boolean) {
        // Update the existing link element directly in the WebView
        val href = if (isMailto) "mailto:$address" else address
        // Escape the values for use inside double-quoted JavaScript strings
        val escapedHref = href.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        // Escapes for double-quoted JS literals. Backslash is replaced first, so a\"b does not
        // become doubly escaped.
        val escapedText = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")

        owner.executeInWebView.evaluate(
"""
(function changeLink() {
  var linkTag = document.getElementById('$linkId');
  linkTag.href = "$escapedHref";
  linkTag.innerHTML = "$escapedText";
})()"""
        )
    }
}
