package com.prilelia.desktop.view.edit

import com.prilelia.desktop.view.mails.MailActionListener2

/**
 * Links the address given to [onMailAction] in the editor, either as a new link
 * after the cursor or on the current selection.
 */
class HtmlLinkInserter internal constructor(
    // Compared with the entered text; if it is unchanged, the selection itself becomes the link
    private val originalText: String,
    private val editor: HTMLDescriptionEditor
) : MailActionListener2 {
    
    override fun onMailAction(text: String, address: String, isMail: Boolean) {
        val changeText = text != originalText
        val link = if (isMail) "mailto:$address" else address
        if (changeText) {
            // The entered text differs from the original, so a new link carrying that text goes in
            // after the cursor instead of linking the selection.
            this.editor.executeInWebView(this.editor.extractSelectedTextScript)
            // The id takes the counter's current value before it is incremented; a counter of 3
            // gives "a3" and leaves 4 for the next link.
            this.editor.insertLinkAfterCursor(
                text, link, "a" + this.editor.tagNrForATags++
            )
        } else {
            this.editor.executeCommand("createLink", link)
        }
    }

}
