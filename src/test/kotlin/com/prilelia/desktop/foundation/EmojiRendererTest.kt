/*
 * Checks that EmojiRenderer turns emoji in mail HTML into inline PNG images whose alt text names
 * the code points in hex. It also checks that HtmlRenderUtils' rendering, followed by cleanup,
 * gives the characters back as text.
 */
package com.prilelia.desktop.foundation

import org.jsoup.Jsoup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EmojiRendererTest {

    @Test
    fun mailHtmlEmojiBecomeImagesAndTurnBackIntoText() {
        // EmailView shows mail HTML this way; the mail editor saves it back through HtmlRenderUtils.
        val html = EmojiRenderer.replaceEmojiInHtml("<p>Thanks \uD83D\uDC4D see you</p>")
        val images = Jsoup.parse(html).select("img")
        assertEquals(1, images.size)
        assertTrue(images[0].attr("src").startsWith("data:image/png;base64,"))
        assertEquals("PrileLiaEmoji 1f44d", images[0].attr("alt"))
        // The image adds no text, and jsoup's text() collapses the spaces around it to one.
        assertEquals("Thanks see you", Jsoup.parse(html).text())

        val document = Jsoup.parse(HtmlRenderUtils.renderHtml("<p>ok \uD83D\uDE00</p>"))
        HtmlRenderUtils.cleanupDocument(document)
        // Cleanup removes the images that the rendering made and puts the emoji characters back.
        assertEquals(0, document.select("img").size)
        assertEquals("ok \uD83D\uDE00", document.text())
    }

    @Test
    fun skinToneSequencesAreOneImageAndPlainSymbolsStayText() {
        val html = EmojiRenderer.replaceEmojiInHtml("<p>\uD83D\uDC4D\uD83C\uDFFD and \u00A9 2024</p>")
        val images = Jsoup.parse(html).select("img")
        // An emoji followed by its skin tone modifier yields one image, with its code points
        // joined by a hyphen.
        assertEquals(listOf("PrileLiaEmoji 1f44d-1f3fd"), images.map { it.attr("alt") })
        // A symbol that is not treated as emoji stays plain text.
        assertTrue(Jsoup.parse(html).text().contains("and \u00A9 2024"))
        // Script and style content is never touched.
        val script = EmojiRenderer.replaceEmojiInHtml("<script>var s='\uD83D\uDC4D';</script>")
        assertEquals(0, Jsoup.parse(script).select("img").size)
    }
}
