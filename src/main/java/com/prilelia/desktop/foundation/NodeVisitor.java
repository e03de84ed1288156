/*
 * A callback that receives one JavaFX scene-graph node per onNode call.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.Node;

public interface NodeVisitor {

    void onNode(Node n);
}
