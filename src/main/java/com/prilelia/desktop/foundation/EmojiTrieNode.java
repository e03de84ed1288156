/*
 * Trie node keyed by code point; emojiIndex -1 means no emoji ends here.
 */
package com.prilelia.desktop.foundation;

import java.util.HashMap;
import java.util.Map;

final class EmojiTrieNode {
    final Map<Integer, EmojiTrieNode> children = new HashMap<>();
    int emojiIndex = -1;
}
