/*
 * Null-tolerant maximized check for stages, plus link-like styling for labels.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.Cursor;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;

/**
 * Window state and link styling helpers.
 */
public final class WindowStateHelper {

    private WindowStateHelper() {
    }

    public static boolean isMaximized(Stage stage) {
        // A null stage counts as not maximized.
        return stage != null && stage.isMaximized();
    }

    /** Shows the label as a link: underlined, with the hand cursor. */
    public static void styleAsLink(Labeled label) {
        // Only the underline and the cursor are set; the text colour is left unchanged.
        label.setUnderline(true);
        label.setCursor(Cursor.HAND);
    }
}
