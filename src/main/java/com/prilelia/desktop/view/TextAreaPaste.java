/*
 * Overrides paste to insert only the clipboard's string in place of the selection; with no string
 * on the clipboard nothing changes.
 */
package com.prilelia.desktop.view;

import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;

/**
 * Text area that pastes the clipboard as plain text only.
 */
public class TextAreaPaste extends TextArea {

    @Override
    public void paste() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard.hasString()) {
            replaceSelection(clipboard.getString());
        }
    }
}
