/*
 * Handles a task edit's save result: records it as the view's close result, then passes it to the
 * wrapped callback and each pending closer, clearing the queue.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.foundation.FutureResult;

import java.util.Iterator;

import javafx.application.Platform;

final class TaskEditSaveCallback implements FutureResult<Boolean> {
    private FutureResult<Boolean> callback;
    private TaskEditView view;

    TaskEditSaveCallback(TaskEditView view, FutureResult<Boolean> callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public final void finished(Boolean success) {
        if (success.booleanValue()) {
            this.view.closeResult = Boolean.TRUE;
            // For a new task this runs once; setting the flag stops a second save from repeating
            // it.
            if (this.view.isNewTask && !this.view.googleDriveLinkAdded) {
                this.view.deleteTaskFromList();
                this.view.googleDriveLinkAdded = true;
            }
        } else {
            this.view.closeResult = Boolean.FALSE;
            // A failed result is visible as FALSE to the callbacks below, then reset to null later
            // on the FX application thread.
            Platform.runLater(() -> {
                this.view.closeResult = null;
            });
        }
        this.callback.finished(success);
        Iterator<FutureResult<Boolean>> iterator = this.view.pendingClosers.iterator();
        while (iterator.hasNext()) {
            FutureResult<Boolean> pending = iterator.next();
            pending.finished(success);
        }
        this.view.pendingClosers.clear();
        // The confirmation has its answer, whether or not the save succeeded.
        this.view.isCloseInProgress = false;
    }
}
