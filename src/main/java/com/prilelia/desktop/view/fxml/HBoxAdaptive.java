/*
 * Watches its own width and switches every Adaptive child to short labels when the box is narrower
 * than its children need with full labels. It switches them back once that width is available
 * again. Non-adaptive children are left alone.
 */
package com.prilelia.desktop.view.fxml;

import javafx.scene.Node;
import javafx.scene.layout.HBox;

/**
 * HBox that switches its adaptive buttons to their short labels while the full labels do not fit.
 */
public class HBoxAdaptive extends HBox {

    private boolean narrowMode;

    /**
     * Width the children need with their full labels, measured while not narrow.
     */
    private double wideWidth;

    public HBoxAdaptive() {
        widthProperty().addListener((observable, oldValue, newValue) -> adapt());
    }

    public boolean getNarrowMode() {
        return narrowMode;
    }

    public void setNarrowMode(boolean narrowMode) {
        this.narrowMode = narrowMode;
        for (Node child : getChildren()) {
            if (child instanceof Adaptive) {
                ((Adaptive) child).setNarrow(narrowMode);
            }
        }
    }

    private void adapt() {
        if (!narrowMode) {
            // The needed width is measured only in wide mode, since short labels would shrink
            // prefWidth. The last wide measurement therefore decides when there is room to switch
            // back.
            wideWidth = prefWidth(-1);
        }
        // A width of 0, before layout, never counts as narrow. For example, with wideWidth 300: a
        // width of 250 switches to short labels, and 320 switches back.
        boolean narrow = getWidth() > 0 && getWidth() < wideWidth;
        if (narrow != narrowMode) {
            setNarrowMode(narrow);
        }
    }
}
