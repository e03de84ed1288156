/*
 * Supplies a JavaFX Region through its single getRegion method.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.layout.Region;

public interface RegionProvider {

    Region getRegion();
}
