/*
 * Implemented by the sync window; a progress view passes itself when done.
 */
package com.prilelia.desktop.view;

import javafx.scene.Node;

/**
 * Told when the sync shown by a progress view has finished.
 */
public interface SyncFinishListener {

    void finished(Node progressView);
}
