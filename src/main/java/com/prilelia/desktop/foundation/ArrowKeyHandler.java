/*
 * Adds a key handler to the node: Left runs back and Right runs forward.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Pages a view with the left and right arrow keys.
 */
public final class ArrowKeyHandler {

    public ArrowKeyHandler(Node node, Runnable back, Runnable forward) {
        node.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            // With the shortcut key or Alt held, the arrows pass through untouched, leaving those
            // combinations to other handlers.
            if (e.isShortcutDown() || e.isAltDown()) {
                return;
            }
            // A null runnable leaves its key unconsumed, so the key still reaches other handlers.
            if (e.getCode() == KeyCode.LEFT && back != null) {
                back.run();
                e.consume();
            } else if (e.getCode() == KeyCode.RIGHT && forward != null) {
                forward.run();
                e.consume();
            }
        });
    }
}
