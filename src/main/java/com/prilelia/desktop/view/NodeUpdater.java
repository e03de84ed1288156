/*
 * Implementors turn an untyped item into its text and apply its look to a given node.
 */
package com.prilelia.desktop.view;

import javafx.scene.Node;

/**
 * Gives the text and styles of the node that shows an item.
 */
public interface NodeUpdater {

    String toString(Object item);

    void updateNode(Node node, Object item);
}
