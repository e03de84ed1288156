/*
 * A single getter whose value is a pixel count, not a weight.
 */
package com.prilelia.desktop.view.modularlayout;

/**
 * A module that needs a minimum size in its split pane.
 */
public interface ModularLayoutModule {

    int getModuleMinSizeInPixels();
}
