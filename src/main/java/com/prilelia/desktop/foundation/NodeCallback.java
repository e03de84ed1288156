/*
 * A callback that receives whichever item the user selected.
 */
package com.prilelia.desktop.foundation;

/**
 * Receives the node the user selected.
 */
public interface NodeCallback<T> {
    void nodeSelected(T node);
}
