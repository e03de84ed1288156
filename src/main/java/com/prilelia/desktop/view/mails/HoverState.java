/*
 * Holds shared tooltip state for a mail web view: active flags a link under the pointer, and
 * tooltip and tooltipBox hold what is shown.
 */
package com.prilelia.desktop.view.mails;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;

/**
 * The link tooltip of a mail web view: whether the pointer is on a link and the box shown for it.
 */
final class HoverState {

    boolean active;

    Tooltip tooltip;

    Node tooltipBox;

    /** Takes the shown link box off its pane. */
    void clearTooltip() {
        // The box is removed only when its parent is a Pane. It is forgotten either way.
        if (tooltipBox != null && tooltipBox.getParent() instanceof Pane) {
            ((Pane) tooltipBox.getParent()).getChildren().remove(tooltipBox);
        }
        tooltipBox = null;
    }
}
