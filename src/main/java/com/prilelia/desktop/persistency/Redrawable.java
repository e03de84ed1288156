package com.prilelia.desktop.persistency;

/**
 * Told when a setting it was registered for changes.
 */
public interface Redrawable {
    void redraw();
}
