package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.foundation.FutureResult;

import java.util.Iterator;

import javafx.application.Platform;

/**
 * Runs when a task save completes.
 */
final class TaskEditSaveCallback implements FutureResult {
    private FutureResult callback;
    private TaskEditView view;

    TaskEditSaveCallback(TaskEditView view, FutureResult callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public final void finished(Object object) {
        // A null result would fail when unboxed.
        Boolean success = (Boolean)object;
        if (success.booleanValue()) {
            this.view.closeResult = Boolean.TRUE;
            if (this.view.isNewTask && !this.view.googleDriveLinkAdded) {
                this.view.deleteTaskFromList();
                TaskEditView.access$1100(this.view, true);
            }
        } else {
            // The FALSE result is queued to reset to null on a later FX pass.
            this.view.closeResult = Boolean.FALSE;
            Platform.runLater(() -> {
                this.view.closeResult = null;
            });
        }
        // The direct callback is notified before pendingClosers. The list is cleared after all are
        // notified, so each one runs once.
        this.callback.finished(success);
        Iterator<FutureResult> iterator = this.view.pendingClosers.iterator();
        while (iterator.hasNext()) {
            FutureResult pending = iterator.next();
            pending.finished(success);
        }
        this.view.pendingClosers.clear();
        // The detail box is hidden whether or not the save succeeded.
        this.view.setDetailBoxVisible(false);
    }
}
