/*
 * Stand-in for com.uz.emojione.Emoji of the EmojiOneJava library, which no registry serves. Only the
 * members the program calls. The short name of this stand-in is the hex code sequence between colons,
 * e.g. ":1f600:", so a stored name leads back to the same emoji without a name table.
 */
package com.uz.emojione;

public class Emoji extends a_2 {

    public final String shortname;

    public final String unicode;

    public Emoji(String codes) {
        super(codes);
        this.shortname = ":" + codes + ":";
        StringBuilder text = new StringBuilder();
        for (String code : codes.split("-")) {
            text.appendCodePoint(Integer.parseInt(code, 16));
        }
        this.unicode = text.toString();
    }

    public String getShortname() {
        return shortname;
    }

    public String getUnicode() {
        return unicode;
    }
}
