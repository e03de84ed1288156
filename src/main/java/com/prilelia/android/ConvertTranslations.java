/*
 * Gives model code written for Android a translation context whose every lookup returns null.
 */
package com.prilelia.android;

/**
 * The translation context handed to model code written for Android, where texts are looked up by
 * numeric resource id. The desktop program keeps its texts in bundles/lang.properties and holds no
 * table for these ids, so a lookup finds nothing.
 */
public class ConvertTranslations {

    /**
     * Holds no state, so callers create one wherever a context is needed.
     */
    public ConvertTranslations() {
    }

    /** The text of a numeric resource id: none here, so null. */
    public static String getString(int resourceId) {
        return null;
    }
}
