/*
 * A drag container whose fillTask leaves the task untouched; the dragged event's data is read from
 * DragDropContainer.draggedEvent instead.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.GTasksTask;

import java.util.ResourceBundle;

/**
 * The drag container of a calendar event: the event itself travels in DragDropContainer.draggedEvent,
 * so a task dropped from it keeps its own fields.
 */
public class DragDropContainerImpl implements DragDropContainer2 {

    @Override
    public void fillTask(GTasksTask task, ResourceBundle bundle) {
    }
}
