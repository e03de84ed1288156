/*
 * Re-marks every item whenever the item list changes, so whichever node is first at that moment
 * keeps its size and every later node resizes with the pane.
 */
package com.prilelia.desktop.view;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;

/**
 * Split pane whose first item keeps its size when the pane is resized, so the extra space goes to
 * the other items instead of being shared by the divider positions.
 */
public class NonWeightedSplitPane extends SplitPane {

    public NonWeightedSplitPane() {
        getItems().addListener((ListChangeListener<Node>) change -> {
            for (int i = 0; i < getItems().size(); i++) {
                // All indices are redone because an insert or removal can change which node sits
                // at index 0.
                SplitPane.setResizableWithParent(getItems().get(i), i != 0);
            }
        });
    }
}
