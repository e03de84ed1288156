/*
 * Turns HTML strings into either indented plain text or a JavaFX TextFlow whose Text nodes carry
 * styles from b, i, u, a, font and span tags. Both paths parse the HTML body with MailUtils and
 * walk the jsoup tree recursively, formatting ul and ol lists the same way. The styled walk
 * collects the plain text plus a list of start/end style ranges in a StyledTextBuilder.
 * htmlToTextFlow then sorts those ranges, emits unstyled gaps and styled ranges as nodes, and
 * splits already emitted nodes when a later range lies inside an earlier one.
 */
package com.prilelia.desktop.foundation

import app.color.ColorUtils
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.network.tasks.TaskUtils
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.ClickableHyperlink
import com.prilelia.desktop.view.LinkTextStyle
import com.prilelia.desktop.view.TextColorStyle
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.logging.Logger
import java.util.regex.Pattern
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javafx.scene.text.Text
import javafx.scene.text.TextFlow
import kotlin.math.max
import kotlin.math.min
import org.apache.commons.lang.StringUtils
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * Converts simple HTML into plain text or into styled JavaFX text flows.
 */
object HtmlTextRenderer {

    @JvmField
    val instance: HtmlTextRenderer = this

    /**
     * Returns trimmed plain text in which lists become "- " or "1. " lines, while every other tag
     * contributes only the text inside it.
     */
    fun stripHtml(text: String): String {
        return extractText(text)
    }

    /**
     * On any exception the result falls back to a single unstyled Text holding the raw input. In
     * every case, trailing newlines of the last Text and trailing blank Text nodes are removed
     * before returning.
     */
    fun htmlToTextFlow(text: String, font: Font?, color: Color?, viewContext: ViewContext?): TextFlow {
        var textFlow = TextFlow()
        try {
            // Input judged not to contain HTML skips parsing and is handed whole to
            // createTextFlow.
            if (!MailUtils.containsHtml(text)) {
                textFlow.children.addAll(createTextFlow(text, font, color, viewContext).children)
            } else {
                val styledText = StyledTextBuilder()
                val body = parseHtml(text).body()
                appendStyledText(body, styledText, 0, null)
                // Sorting by start ascending, then by length descending, puts an outer range
                // before any range starting at the same offset that it encloses. For example,
                // (0,4) and (0,10) come out as (0,10), (0,4), so the second one takes the nested
                // branch below.
                styledText.ranges.sortWith(compareBy({ it.start }, { -(it.end - it.start) }))
                if (color == null) {
                    // Without an explicit color the flow gets a style class, so its default color
                    // can come from CSS.
                    textFlow.styleClass += "text-flow-default-color"
                }

                // i is the offset in the collected text up to which nodes have been emitted.
                // currentChildren and currentChildrenStart hold the nodes of the last top-level
                // range and that range's start offset, for splitting by nested ranges.
                var i = 0
                var currentChildren: List<javafx.scene.Node> = listOf()
                var currentChildrenStart = 0
                styledText.ranges.forEach { styleRange ->
                    if (styleRange.start >= i) {
                        // The unstyled gap between the last emitted offset and this range is
                        // emitted first, so node order follows text order.
                        textFlow.children.addAll(createTextFlow(styledText.text.substring(i, styleRange.start), font, color, viewContext).children)
                        // A link range becomes one ClickableHyperlink carrying the href. Any other
                        // range is rendered normally, and each resulting Text receives the range's
                        // style.
                        val rangeTextFlow = if (styleRange.style is URLSpan) {
                            val rangeText = styledText.text.substring(styleRange.start, styleRange.end)
                            TextFlow(ClickableHyperlink(rangeText, styleRange.style.url, viewContext))
                        } else {
                            val rangeTextFlow = createTextFlow(styledText.text.substring(styleRange.start, styleRange.end), font, color, viewContext)
                            rangeTextFlow.children.forEach {
                                if (it is Text) {
                                    styleRange.style.applyStyle(it)
                                }
                            }
                            rangeTextFlow
                        }
                        // These nodes are remembered so later ranges starting before this range's
                        // end can restyle parts of them.
                        currentChildren = rangeTextFlow.children.toList()
                        currentChildrenStart = styleRange.start
                        textFlow.children.addAll(rangeTextFlow.children)
                        // Any later range with a start below this end is treated as nested inside
                        // this range.
                        i = styleRange.end
                    } else {
                        // Nested range: split the already added text nodes so only the covered part gets the style
                        var currentIndex = currentChildrenStart
                        // Walks the remembered nodes while tracking each node's start offset in
                        // the collected text. A node touched by the range is split into prefix,
                        // middle and suffix; the middle is styled, and the pieces replace the node
                        // in textFlow. The result becomes the new currentChildren, so a further
                        // nested range sees the split pieces. Non-Text children are dropped from
                        // tracking and their length is not counted.
                        currentChildren = currentChildren.flatMap { child ->
                            if (child is Text) {
                                val childText = child
                                val newIndex = currentIndex + childText.text.length
                                // The three tests catch a node whose start lies in the range, a
                                // node whose end lies in the range, or a node that contains the
                                // whole range.
                                if (styleRange.start <= currentIndex && currentIndex < styleRange.end
                                    || styleRange.start < newIndex && newIndex <= styleRange.end
                                    || currentIndex <= styleRange.start && styleRange.end <= newIndex) {
                                    // Example: node "Hello world" at offset 10 with range (16,21)
                                    // gives relative bounds 6 and 11. The prefix is "Hello " and
                                    // the middle is "world". There is no suffix, because 11 equals
                                    // the node length.
                                    val (startIndex, middleIndex, endIndex) = if (styleRange.start - currentIndex <= childText.text.length && styleRange.end - currentIndex >= 0) {
                                        // A prefix exists only when the range starts after the
                                        // node's start.
                                        val prefixText =  if (styleRange.start - currentIndex <= 0) null else copyText(childText, childText.text.substring(0, max(0, styleRange.start - currentIndex)))
                                        val middleText = copyText(childText, childText.text.substring(
                                            max(0, styleRange.start - currentIndex),
                                            min(childText.text.length, styleRange.end - currentIndex)
                                        ))
                                        // A suffix exists only when the range ends before the
                                        // node's end.
                                        val suffixText = if (styleRange.end - currentIndex >= childText.text.length) null else copyText(childText, childText.text.substring(
                                            min(childText.text.length, styleRange.end - currentIndex)))
                                        Triple(prefixText, middleText, suffixText)
                                    } else {
                                        // Otherwise the node is kept whole and styled entirely.
                                        Triple(null, childText, null)
                                    }
                                    styleRange.style.applyStyle(middleIndex)
                                    // The original node's slot is taken by the middle piece, the
                                    // prefix goes before it and the suffix after, keeping flow
                                    // order equal to text order.
                                    var position = textFlow.children.indexOf(childText)
                                    textFlow.children[position] = middleIndex
                                    if (startIndex != null) {
                                        textFlow.children.add(position, startIndex)
                                        // Inserting the prefix shifts the middle piece one slot to
                                        // the right.
                                        position++
                                    }
                                    if (endIndex != null) {
                                        textFlow.children.add(position + 1, endIndex)
                                    }
                                    // Advance by the original node's length, since its pieces
                                    // together cover the same text.
                                    currentIndex += childText.text.length
                                    listOfNotNull(startIndex, middleIndex, endIndex)
                                } else {
                                    currentIndex += childText.text.length
                                    listOf(childText)
                                }
                            } else {
                                emptyList()
                            }
                        }
                    }
                }
                // Text after the last range is emitted unstyled.
                textFlow.children.addAll(createTextFlow(styledText.text.substring(i, styledText.text.length), font, color, viewContext).children)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.getGlobal().severe("Error parsing text: $text")
            textFlow = TextFlow(Text(text))
        }
        // Drop trailing line breaks and blank text nodes
        while (textFlow.children.isNotEmpty() && (textFlow.children.last() as? Text)?.text?.endsWith("\n") == true) {
            (textFlow.children.last() as? Text)?.text = StringUtils.stripEnd((textFlow.children.last() as Text).text, "\n")
        }
        // Text nodes at the end that are empty or whitespace-only are removed.
        while (textFlow.children.isNotEmpty() && (textFlow.children.last() as? Text)?.text?.isBlank() == true) {
            textFlow.children.removeAt(textFlow.children.size - 1)
        }
        return textFlow
    }

    /**
     * Copies font, fill, mouse and context-menu handlers, inline style and style classes, so split
     * pieces look and act like the original. Hyperlinks are copied through their own copyWithText
     * instead.
     */
    private fun copyText(text: Text, s: String): Text {
        return if (text is ClickableHyperlink) {
            text.copyWithText(s)!!
        } else {
            Text(s).also {
                it.font = text.font
                it.fill = text.fill
                it.onMouseClicked = text.onMouseClicked
                it.onContextMenuRequested = text.onContextMenuRequested
                it.style = text.style
                it.styleClass.setAll(text.styleClass)
            }
        }
    }

    private fun createTextFlow(
        text: String,
        font: Font?,
        color: Color?,
        viewContext: ViewContext?
    ): TextFlow {
        // With a view context the text is linkified and given the emoji font. Without one, an
        // emoji text flow is built with the given font, or with the font property
        // "agendafonttitle" (default "14:0") when font is null.
        if (viewContext != null) {
            val createLinkifiedText = Utils.createLinkifiedText(text, viewContext, font, color, true, true)
            DialogUtils.applyEmojiFont(createLinkifiedText)
            return createLinkifiedText!!
        } else if (font == null) {
            val createLinkifiedText = DialogUtils.getEmojiTextFlow(text, PropertyUtils.getFontProperty("agendafonttitle", "14:0"), color)
            return createLinkifiedText
        } else {
            val createLinkifiedText = DialogUtils.getEmojiTextFlow(text, font, color)
            return createLinkifiedText
        }
    }

    private fun parseHtml(text: String?) = MailUtils.parseHtmlDocument(text)


    /**
     * Walks the parsed body into a builder, then trims leading and trailing whitespace from the
     * result.
     */
    private fun extractText(text: String?): String {
        val stringBuilder = StringBuilder()
        val body = parseHtml(text).body()
        appendPlainText(body, stringBuilder, 0)
        return StringUtils.trim(stringBuilder.toString())
    }

    /**
     * Appends text nodes verbatim and recurses into children. For ul and ol, an item at depth d
     * gets d*3+1 leading spaces, because the range 0..d*3 is inclusive: a top-level item gets one
     * space, a depth-1 item gets four. Whitespace-only text between items is skipped, each item
     * ends on a new line, and a top-level list is followed by an extra line break.
     */
    private fun appendPlainText(
        node: org.jsoup.nodes.Node,
        stringBuilder: StringBuilder,
        listDepth: Int
    ) {
        if (node is TextNode) {
            stringBuilder.append(node.wholeText)
        }
        // A list opens with a line break. At top level one more break is added first unless the
        // text already ends in one, which leaves an empty line before the list.
        if ((node as? Element)?.tag()?.name?.lowercase() == "ul") {
            if (listDepth == 0 && !stringBuilder.endsWith("\n")) {
                stringBuilder.append("\n")
            }
            stringBuilder.append("\n")
            node.childNodes().filter { (it as? TextNode)?.wholeText?.isBlank() != true }.forEach { childNode ->
                if (!stringBuilder.endsWith("\n")) {
                    stringBuilder.append("\n")
                }
                for (i in 0..listDepth * 3) { stringBuilder.append(" ") }
                stringBuilder.append("- ")
                // The item's content is walked at depth+1, so nested lists indent further.
                appendPlainText(childNode, stringBuilder, listDepth + 1)
                if (!stringBuilder.endsWith("\n")) {
                    stringBuilder.append("\n")
                }
            }
            if (listDepth == 0) {
                stringBuilder.append("\n")
            }
        } else if ((node as? Element)?.tag()?.name?.lowercase() == "ol") {
            if (listDepth == 0 && !stringBuilder.endsWith("\n")) {
                stringBuilder.append("\n")
            }
            stringBuilder.append("\n")
            // Numbers follow the position among the child nodes; whitespace text between li
            // elements is skipped.
            node.childNodes().filter { (it as? TextNode)?.wholeText?.isBlank() != true }.forEachIndexed { index, childNode ->
                if (!stringBuilder.endsWith("\n")) {
                    stringBuilder.append("\n")
                }
                for (i in 0..listDepth * 3) { stringBuilder.append(" ") }
                // Numbers count the non-blank children, so the third such child is numbered "3. "
                // whether or not it is an li.
                stringBuilder.append("${index + 1}. ")
                appendPlainText(childNode, stringBuilder, listDepth + 1)
                if (!stringBuilder.endsWith("\n")) {
                    stringBuilder.append("\n")
                }
            }
            if (listDepth == 0) {
                stringBuilder.append("\n")
            }
        } else {
            node.childNodes().forEach { childNode ->
                appendPlainText(childNode, stringBuilder, listDepth)
            }
        }
    }


    /**
     * Mirrors appendPlainText but also records style ranges. b, u, i, a and font styles cover the
     * span their children produce; appendChildSpans returns that span's start offset. color
     * carries an rgb color from an enclosing span down to each text node, where it becomes a
     * TextColorStyle range over just that node's text.
     */
    private fun appendStyledText(
        node: org.jsoup.nodes.Node,
        stringBuilder: StyledTextBuilder,
        listDepth: Int,
        color: Int?
    ) {
        if (node is TextNode) {
            stringBuilder.appendText(node.wholeText)
            if (color != null) {
                // The range spans exactly the text just appended, from the old length to the new
                // length.
                stringBuilder.addStyle(TextColorStyle(color), stringBuilder.text.length - node.wholeText.length, stringBuilder.text.length)
            }
        }
        when ((node as? Element)?.tag()?.name?.lowercase()) {
            "b" -> {
                // The start argument is evaluated first, so text.length is read only after the
                // children were appended, and the range covers exactly their text.
                stringBuilder.addStyle(TypefaceStyle(Typeface.BOLD), appendChildSpans(node, listDepth, stringBuilder, color), stringBuilder.text.length)
            }
            "u" -> {
                stringBuilder.addStyle(LinkTextStyle(), appendChildSpans(node, listDepth, stringBuilder, color), stringBuilder.text.length)
            }
            "i" -> {
                stringBuilder.addStyle(TypefaceStyle(Typeface.ITALIC), appendChildSpans(node, listDepth, stringBuilder, color), stringBuilder.text.length)
            }
            "a" -> {
                // The href is kept in the range, and htmlToTextFlow renders such a range as a
                // ClickableHyperlink.
                stringBuilder.addStyle(URLSpan(node.attr("href")), appendChildSpans(node, listDepth, stringBuilder, color), stringBuilder.text.length)
            }
            "br" -> {
                stringBuilder.appendText("\n")
            }
            "p" -> {
                appendChildSpans(node, listDepth, stringBuilder, color)
                // A paragraph ends with a line break after its content.
                stringBuilder.appendText("\n")
            }
            "ul" -> {
                if (listDepth == 0 && !stringBuilder.endsWithText("\n")) {
                    stringBuilder.appendText("\n")
                }
                stringBuilder.appendText("\n")
                node.childNodes().filter { (it as? TextNode)?.wholeText?.isBlank() != true }.forEach { childNode ->
                    if (!stringBuilder.endsWithText("\n")) {
                        stringBuilder.appendText("\n")
                    }
                    for (i in 0..listDepth * 3) {
                        stringBuilder.appendText(" ")
                    }
                    stringBuilder.appendText("- ")
                    // List items start with no color, so a color from an enclosing span does not
                    // reach them.
                    appendStyledText(childNode, stringBuilder, listDepth + 1, null)
                    if (!stringBuilder.endsWithText("\n")) {
                        stringBuilder.appendText("\n")
                    }
                }
                if (listDepth == 0) {
                    stringBuilder.appendText("\n")
                }
            }
            "ol" -> {
                if (listDepth == 0 && !stringBuilder.endsWithText("\n")) {
                    stringBuilder.appendText("\n")
                }
                stringBuilder.appendText("\n")
                node.childNodes().filter { (it as? TextNode)?.wholeText?.isBlank() != true }.forEachIndexed { index, childNode ->
                    if (!stringBuilder.endsWithText("\n")) {
                        stringBuilder.appendText("\n")
                    }
                    for (i in 0..listDepth * 3) {
                        stringBuilder.appendText(" ")
                    }
                    stringBuilder.appendText("${index + 1}. ")
                    appendStyledText(childNode, stringBuilder, listDepth + 1, null)
                    if (!stringBuilder.endsWithText("\n")) {
                        stringBuilder.appendText("\n")
                    }
                }
                if (listDepth == 0) {
                    stringBuilder.appendText("\n")
                }
            }
            "font" -> {
                // Blank face and size become null. A color that fails to parse is logged and left
                // null, so the tag still applies its other attributes.
                val style = TaskUtils(fontFace = node.attr("face").blankToNull(), fontSizeHTML = node.attr("size").blankToNull(),
                    color = try {
                        if (node.hasAttr("color")) ColorUtils.parseHexColor(node.attr("color")) else null
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    })
                stringBuilder.addStyle(style, appendChildSpans(node, listDepth, stringBuilder, color), stringBuilder.text.length)
            }
            "span" -> {
                // Only a "color" declaration in rgb(r,g,b) form is read, after spaces are removed;
                // "color: rgb(1, 2, 3)" yields ColorUtils.rgb(1,2,3). When nothing matches, the
                // children get null, which drops any color from an outer span.
                var usedColor: Int? = null
                node.attr("style")?.let {
                    it.split(";").map { it.replace(" ", "") }.forEach {
                        val parts = it.split(":")
                        // Declarations without exactly one colon are skipped.
                        if (parts.size == 2) {
                            if (parts[0] == "color" && parts[1].startsWith("rgb(")) {
                                val matcher = Pattern.compile("rgb\\((\\d+),(\\d+),(\\d+)\\)").matcher(parts[1])
                                if (matcher.find()) {
                                    val r = matcher.group(1).toInt()
                                    val g = matcher.group(2).toInt()
                                    val b = matcher.group(3).toInt()
                                    usedColor = ColorUtils.rgb(r, g, b)
                                }
                            }
                        }
                    }
                }
                node.childNodes().forEach { childNode ->
                    appendStyledText(childNode, stringBuilder, listDepth, usedColor)
                }
            }
            else -> {
                // Other elements, including body and li, pass the current depth and color through
                // to their children.
                node.childNodes().forEach { childNode ->
                    appendStyledText(childNode, stringBuilder, listDepth, color)
                }
            }
        }
    }

    /**
     * Treats null, empty and whitespace-only attribute values alike as absent.
     */
    private fun String?.blankToNull() = if (StringUtils.isBlank(this)) null else this

    /**
     * Renders the children into a fresh builder, appends that text to the target, and copies the
     * child ranges shifted by the target's prior length. For example, with 5 characters already
     * present, a child range (0,3) becomes (5,8). Returns that prior length, so the caller's own
     * range starts where the children begin.
     */
    private fun appendChildSpans(
        node: org.jsoup.nodes.Node,
        listDepth: Int,
        stringBuilder: StyledTextBuilder,
        color: Int?
    ): Int {
        val childSpans = StyledTextBuilder()
        node.childNodes().forEach { childNode ->
            appendStyledText(childNode, childSpans, listDepth, color)
        }
        val spanStart = stringBuilder.text.length
        val spanStartRelative = stringBuilder.text.length
        stringBuilder.text.append(childSpans.text.toString())
        childSpans.ranges.forEach { childSpan ->
            stringBuilder.ranges += StyleRange(childSpan.style, childSpan.start + spanStartRelative, childSpan.end + spanStartRelative)
        }
        return spanStart
    }


}
