/*
 * Maps the GData JSON shape onto Java fields through JsonProperty; there, text sits under a $t key
 * and names contain $. The thumbnail and the author uri are both read from Text.t.
 */
package com.prilelia.desktop.model.json;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A Picasa Web Albums user entry (GData JSON): the avatar thumbnail and the author's profile URI.
 */
public class PicasaEntry {
    public Entry entry;

    public static class Entry {
        @JsonProperty("gphoto$thumbnail")
        public Text thumbnail;
        public List<Author> author;
    }

    public static class Author {
        public Text uri;
    }

    public static class Text {
        @JsonProperty("$t")
        public String t;
    }
}
