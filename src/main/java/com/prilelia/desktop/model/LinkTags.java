/*
 * Reads and removes "[type:item]" tags in free text, such as "[contact:Ann]". parse collects the
 * items of one type, and lookup returns the text with those tags taken out. Both build the same
 * pattern with the type quoted, so a type containing regex characters is matched literally.
 */
package com.prilelia.desktop.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Linked items (contacts, e-mail addresses) kept as "[type:item]" tags in an event comment or a
 * task note, one tag per line.
 */
public final class LinkTags {

    private LinkTags() {
    }

    private static Pattern tagPattern(String type) {
        // The lazy ".*?" stops at the first "]", so an item cannot contain "]", and "[c:a] [c:b]"
        // gives two items.
        return Pattern.compile("\\[" + Pattern.quote(type) + ":(.*?)\\]");
    }

    /**
     * The items of all tags of the type, in the order of the text.
     */
    public static List<String> parse(String type, String text) {
        List<String> items = new ArrayList<>();
        if (text != null) {
            Matcher m = tagPattern(type).matcher(text);
            while (m.find()) {
                items.add(m.group(1));
            }
        }
        return items;
    }

    /**
     * The text without the tags of the type; a line that held only tags goes with them.
     */
    public static String lookup(String type, String text) {
        if (text == null) {
            return null;
        }
        Pattern pattern = tagPattern(type);
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n", -1)) {
            String rest = pattern.matcher(line).replaceAll("");
            // A line is dropped only when removing tags changed it and left nothing but
            // whitespace; blank lines without tags stay.
            if (rest.equals(line) || !rest.trim().isEmpty()) {
                lines.add(rest);
            }
        }
        return String.join("\n", lines);
    }
}
