/*
 * Replaces emoji in HTML text with 20x20 PNG images cut from a bundled sprite sheet, and can turn
 * those images back into text. A static initializer builds a code-point trie from an index
 * resource. replaceEmojiInHtml parses the HTML, processNode walks the tree, and processTextNode
 * splits each text node around img elements that hold data URIs. Rendered URIs are cached per
 * sprite cell, and a failed load leaves spriteSheet null, which turns rendering off.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.controller.MailUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public final class EmojiRenderer {

    /**
     * Trie root: each edge is one code point, and a node whose emojiIndex is 0 or more ends a
     * listed sequence.
     */
    private static final EmojiTrieNode rootNode = new EmojiTrieNode();
    /**
     * Keyed by the encoded sprite cell; computeIfAbsent stores nothing when the renderer returns
     * null, so a failed cell is tried again on its next match.
     */
    private static final Map<Integer, String> renderCache = new ConcurrentHashMap<>();
    private static BufferedImage spriteSheet;

    static {
        try (InputStream indexStream = EmojiRenderer.class.getResourceAsStream("/com/prilelia/desktop/emoji/noto-emoji-index.txt");
             InputStream spriteStream = EmojiRenderer.class.getResourceAsStream("/com/prilelia/desktop/emoji/noto-emoji-20.png")) {

            // getResourceAsStream yields null for an absent resource; throwing here routes that
            // case to the catch below.
            if (indexStream == null || spriteStream == null) {
                throw new IOException("Noto emoji resources are missing");
            }

            spriteSheet = ImageIO.read(spriteStream);

            if (spriteSheet == null) {
                throw new IOException("Unable to read Noto emoji sprite sheet");
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(indexStream, StandardCharsets.US_ASCII));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line holds a '-'-joined hex sequence and two decimal numbers: '1f44d-1f3fb
                // 3 7' builds the path 0x1f44d, 0x1f3fb and stores 3*100+7 = 307, which decodes
                // back to the same pair only while the second number is below 100.
                String[] parts = line.split(" ");
                EmojiTrieNode node = rootNode;
                for (String code : parts[0].split("-")) {
                    final int codePoint = Integer.parseInt(code, 16);
                    node = node.children.computeIfAbsent(codePoint, ignored -> new EmojiTrieNode());
                }
                node.emojiIndex = Integer.parseInt(parts[1]) * 100 + Integer.parseInt(parts[2]);
            }

        } catch (IOException | RuntimeException e) {
            // Malformed lines land here too; the partly built trie remains but is never consulted
            // while spriteSheet is null.
            spriteSheet = null;
            Logger.getGlobal().warning("Could not load Noto Emoji resources: " + e.getMessage());
        }
    }

    private EmojiRenderer() {
    }

    /**
     * Returns the serialized parse rather than the input string, even when no emoji matched.
     */
    public static String replaceEmojiInHtml(String html) {
        if (html == null || spriteSheet == null) {
            return html;
        }
        Document document = MailUtils.INSTANCE.parseHtmlDocument(html);
        processNode(document);
        return document.html();
    }

    /**
     * Reverses the replacement by turning each img with a "PrileLiaEmoji <hex codes>" alt back
     * into text. An image stays if its code cannot be converted.
     */
    public static void replaceEmojiImages(Document document) {
        String marker = "PrileLiaEmoji ";
        for (Element image : document.select("img[alt]")) {
            String alt = image.attr("alt");
            if (alt.startsWith(marker)) {
                String emoji = DialogUtils.emojiFromCode(alt.substring(marker.length()));
                if (emoji != null) {
                    image.replaceWith(new TextNode(emoji, ""));
                }
            }
        }
    }

    /**
     * Hands text nodes to processTextNode depth-first; the subtrees of head, script, style,
     * textarea, option, svg and math keep their text untouched.
     */
    private static void processNode(Node node) {
        if (node instanceof Element) {
            String tagName = ((Element) node).tagName();
            if (tagName.equalsIgnoreCase("head")
                    || tagName.equalsIgnoreCase("script")
                    || tagName.equalsIgnoreCase("style")
                    || tagName.equalsIgnoreCase("textarea")
                    || tagName.equalsIgnoreCase("option")
                    || tagName.equalsIgnoreCase("svg")
                    || tagName.equalsIgnoreCase("math")) {
                return;
            }
        }

        // Iterates a copy because processTextNode inserts siblings and removes the text node,
        // which changes the live child list.
        for (Node child : new ArrayList<>(node.childNodes())) {
            if (child instanceof TextNode) {
                processTextNode((TextNode) child);
            } else {
                processNode(child);
            }
        }
    }

    /**
     * At each position walks the trie for the longest listed sequence; a match becomes an img
     * inserted before the node, and the text between matches is copied into new text nodes.
     */
    private static void processTextNode(TextNode textNode) {
        String text = textNode.getWholeText();
        int index = 0;
        int renderedUntil = 0;

        while (index < text.length()) {
            EmojiTrieNode candidate = null;
            EmojiTrieNode node = rootNode;
            int scanIndex = index;
            int candidateEnd = index;

            // Keeps walking past intermediate nodes so the longest complete match wins: with code
            // points A and A B both listed, input A B records A and then A B.
            while (scanIndex < text.length()) {
                int codePoint = text.codePointAt(scanIndex);
                EmojiTrieNode child = node.children.get(codePoint);
                if (child == null) {
                    break;
                }
                node = child;
                scanIndex += Character.charCount(codePoint);
                if (node.emojiIndex >= 0) {
                    candidate = node;
                    candidateEnd = scanIndex;
                }
            }

            // A trailing U+FE0F joins the match even when the index lacks it, so it goes into the
            // alt code instead of staying behind as text.
            if (candidate != null
                    && candidateEnd < text.length()
                    && text.codePointAt(candidateEnd) == 0xfe0f) {
                candidateEnd++;
            }

            // Further joiners, selectors, keycaps, skin tones or tags mean the full sequence is
            // unlisted; the whole run is left as text instead of drawing a partial emoji.
            if (candidate != null && candidateEnd < text.length() && isEmojiContinuation(text.codePointAt(candidateEnd))) {
                index = skipEmojiSequence(text, candidateEnd);
                continue;
            }

            // No match: step one code point and then past any continuation run, so an unknown
            // base, a joiner and a one-code-point emoji stay text together.
            if (candidate == null) {
                int nextIndex = index + Character.charCount(text.codePointAt(index));
                if (nextIndex < text.length() && isEmojiContinuation(text.codePointAt(nextIndex))) {
                    nextIndex = skipEmojiSequence(text, nextIndex);
                }
                index = nextIndex;
                continue;
            }

            // The hundreds pick x and the remainder y on a 22-pixel grid with a 1-pixel border:
            // 307 gives x = 3*22+1 = 67 and y = 7*22+1 = 155.
            final String imageUri = renderCache.computeIfAbsent(candidate.emojiIndex, emojiIndex -> {
                try {
                    int row = emojiIndex / 100;
                    int column = emojiIndex % 100;
                    BufferedImage image = spriteSheet.getSubimage(row * 22 + 1,
                            column * 22 + 1,
                            20,
                            20);
                    ByteArrayOutputStream imageData = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", imageData);
                    return "data:image/png;base64," + Base64.getEncoder().encodeToString(imageData.toByteArray());
                } catch (IOException | RuntimeException e) {
                    Logger.getGlobal().warning("Could not render Noto Emoji: " + e.getMessage());
                    return null;
                }
            });
            // renderedUntil is not advanced, so the matched text stays in the pending substring
            // and is later copied out as plain text.
            if (imageUri == null) {
                index = candidateEnd;
                continue;
            }

            if (renderedUntil < index) {
                textNode.before(new TextNode(text.substring(renderedUntil, index), ""));
            }

            // The alt holds lower-case hex code points joined with '-', for example "PrileLiaEmoji
            // 1f44d-fe0f", which replaceEmojiImages reads back.
            String emojiCode = text.substring(index, candidateEnd);
            StringBuilder hexCodePoints = new StringBuilder();
            emojiCode.codePoints().forEach(codePoint -> {
                if (hexCodePoints.length() > 0) {
                    hexCodePoints.append('-');
                }
                hexCodePoints.append(Integer.toHexString(codePoint));
            });

            Element image = new Element("img");
            image.attr("src", imageUri);
            image.attr("alt", "PrileLiaEmoji " + hexCodePoints);
            image.attr("width", "20");
            image.attr("height", "20");
            textNode.before(image);

            index = candidateEnd;
            renderedUntil = candidateEnd;
        }

        // With no img inserted the node is left as it is; otherwise the tail is copied and the
        // original removed, since its text now lives in the new siblings.
        if (renderedUntil > 0) {
            if (renderedUntil < text.length()) {
                textNode.before(new TextNode(text.substring(renderedUntil), ""));
            }
            textNode.remove();
        }
    }

    private static boolean isEmojiContinuation(int codePoint) {
        return codePoint == 0x200d
                || codePoint == 0xfe0e
                || codePoint == 0xfe0f
                || codePoint == 0x20e3
                || (codePoint >= 0x1f3fb && codePoint <= 0x1f3ff)
                || (codePoint >= 0xe0020 && codePoint <= 0xe007f);
    }

    /**
     * Skips continuation code points and also takes the code point after each joiner, whatever it
     * is: 'ZWJ X U+FE0F' scanned from the joiner ends after U+FE0F.
     */
    private static int skipEmojiSequence(String text, int index) {
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            if (!isEmojiContinuation(codePoint)) {
                break;
            }
            index += Character.charCount(codePoint);
            if (codePoint == 0x200d && index < text.length()) {
                index += Character.charCount(text.codePointAt(index));
            }
        }
        return index;
    }
}
