/*
 * Holds the state of a task drag in the task view as static members that the drag source and the
 * drop target share.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.GTasksTask;

import javafx.scene.input.DataFormat;

/**
 * The task being dragged in the task view, and the clipboard format of its title.
 */
public final class DragState {

    public static final DataFormat TASK_TITLE_FORMAT = new DataFormat("application/x-prilelia-task-title");

    /**
     * Stays set until some code overwrites it; nothing here clears it.
     */
    public static GTasksTask draggedTask;

    private DragState() {
    }
}
