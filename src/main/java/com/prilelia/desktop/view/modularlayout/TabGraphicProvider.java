/*
 * Observable, so a tab can follow later changes of the graphic instead of reading it once.
 */
package com.prilelia.desktop.view.modularlayout;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

/**
 * A module that shows a graphic on its tab.
 */
public interface TabGraphicProvider {

    ObservableValue<Node> getTabGraphicProperty();
}
