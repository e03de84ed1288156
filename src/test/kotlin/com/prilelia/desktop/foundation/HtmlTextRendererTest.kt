/*
 * Checks how HTML and plain text become display text: stripHtml flattens markup into plain text
 * with list marks, htmlToTextFlow splits it into styled Text runs, and Utils.createLinkifiedText
 * turns addresses, web names and phone numbers into hyperlink nodes. The JavaFX toolkit is started
 * once for the class because the flow and link tests build scene nodes. One ViewContext is shared
 * by the link tests.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.view.ClickableHyperlink
import com.prilelia.desktop.view.PhoneHyperlink
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.application.Platform
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javafx.scene.text.Text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.util.ListResourceBundle

class HtmlTextRendererTest {

    companion object {
        /**
         * Platform.startup throws IllegalStateException when the toolkit is already running, for
         * example when another test class in the same JVM started it. That case is swallowed so
         * the class carries on.
         */
        @JvmStatic
        @BeforeAll
        fun startFx() {
            try {
                Platform.startup {}
            } catch (e: IllegalStateException) {
                // already running
            }
        }
    }

    /**
     * The bundle answers only the "copy" key, so a lookup of any other key would throw
     * MissingResourceException.
     */
    private val context = ViewContext(object : ListResourceBundle() {
        override fun getContents() = arrayOf(arrayOf<Any>("copy", "Copy"))
    }, null, null)

    @Test
    fun htmlDescriptionsBecomePlainTextWithListMarks() {
        // The event tooltip shows an HTML description this way.
        assertEquals("Call me\n\n - one\n - two",
            HtmlTextRenderer.instance.stripHtml("Call <b>me</b><ul><li>one</li><li>two</li></ul>"))
        // stripHtml gives the same result whether it is called on the object or through instance.
        // An ordered list numbers its items from 1, with the same one-space indent and the same
        // blank line before the list.
        assertEquals("Steps\n\n 1. mix\n 2. bake", HtmlTextRenderer.stripHtml("Steps<ol><li>mix</li><li>bake</li></ol>"))
    }

    @Test
    fun listItemsOnTheirOwnLinesKeepTheirNumbers() {
        // Line breaks between the li elements are not list items.
        assertEquals("Steps\n\n 1. mix\n 2. bake", HtmlTextRenderer.stripHtml("Steps<ol>\n<li>mix</li>\n<li>bake</li>\n</ol>"))
    }

    @Test
    fun htmlDescriptionsBecomeStyledTextFlows() {
        // The day view shows an event's HTML description this way (no context: no links).
        val flow = HtmlTextRenderer.instance.htmlToTextFlow("<b>Hi</b> there<br>", Font.font(12.0), Color.RED, null)
        // Every child is cast to Text, so any other node in the flow fails the test. The trailing
        // br adds no child, which leaves exactly two runs.
        val texts = flow.children.map { it as Text }
        assertEquals(listOf("Hi", " there"), texts.map { it.text })
        assertEquals("-fx-font-weight:bold", texts[0].style)
        assertEquals(Color.RED, texts[1].fill)

        // The inner run's style string holds only the italic rule, not the bold rule as well.
        val nested = HtmlTextRenderer.htmlToTextFlow("<b>bold <i>both</i></b>", Font.font(12.0), null, null).children.map { it as Text }
        assertEquals(listOf("bold ", "both"), nested.map { it.text })
        assertEquals("-fx-font-style:italic", nested[1].style)
    }

    @Test
    fun plainTextIsLinkified() {
        val flow = Utils.createLinkifiedText("Mail bob@example.com or see www.example.org or call 0123-456789", context,
            null, null, true, true)
        val links = flow.children.filterIsInstance<ClickableHyperlink>()
        assertEquals(listOf("bob@example.com", "www.example.org", "0123-456789"), links.map { it.text })
        assertTrue(links[2] is PhoneHyperlink)
        // Every child, hyperlink or not, is read as a Text, and joining them gives back the input
        // unchanged. This shows that linkifying neither drops nor duplicates any text.
        assertEquals("Mail bob@example.com or see www.example.org or call 0123-456789",
            flow.children.joinToString("") { (it as Text).text })
        // Phone numbers are linked only when asked for.
        assertEquals(0, Utils.createLinkifiedText("call 0123-456789", context, null, null, true, false)
            .children.filterIsInstance<ClickableHyperlink>().size)
    }
}
