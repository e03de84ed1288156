/*
 * Forwards to EmojiRenderer. @JvmStatic lets Java callers write HtmlRenderUtils.renderHtml
 * directly.
 */
package com.prilelia.desktop.foundation

import org.jsoup.nodes.Document

/**
 * Mail HTML in the editor shows emoji as images; the saved HTML has them as text again.
 */
object HtmlRenderUtils {

    @JvmStatic
    fun renderHtml(html: String?): String? = EmojiRenderer.replaceEmojiInHtml(html)

    @JvmStatic
    fun cleanupDocument(document: Document) = EmojiRenderer.replaceEmojiImages(document)
}
