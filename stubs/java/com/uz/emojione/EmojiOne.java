/*
 * Stand-in for com.uz.emojione.EmojiOne of the EmojiOneJava library, which no registry serves. Only
 * the members the program calls: the emoji for a short name of the form Emoji makes (":1f600:").
 */
package com.uz.emojione;

import java.util.regex.Pattern;

public final class EmojiOne {

    private static final EmojiOne INSTANCE = new EmojiOne();

    private static final Pattern SHORTNAME = Pattern.compile(":?([0-9a-fA-F]{1,6}(-[0-9a-fA-F]{1,6})*):?");

    public static EmojiOne getInstance() {
        return INSTANCE;
    }

    /** The emoji with the short name, null when the name is no such code sequence. */
    public Emoji getEmoji(String shortname) {
        if (shortname == null) {
            return null;
        }
        java.util.regex.Matcher m = SHORTNAME.matcher(shortname.trim());
        if (!m.matches()) {
            return null;
        }
        try {
            return new Emoji(m.group(1).toLowerCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
