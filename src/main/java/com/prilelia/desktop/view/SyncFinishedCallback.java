package com.prilelia.desktop.view;

/**
 * The name the task sync progress uses for a SyncFinishListener.
 */
public interface SyncFinishedCallback extends SyncFinishListener {
}
