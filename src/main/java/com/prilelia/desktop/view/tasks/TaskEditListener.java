/*
 * Callbacks for task editing: the list being edited, the finished entry, refresh suppression, and
 * editing stopping.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.db.GTasksList;

public interface TaskEditListener {
    public void editingTaskForList(GTasksList taskList);

    public void finishedEditingWithTaskListEntry(TaskListEntry entry);

    public void isEditingSuppressRefresh(boolean suppressRefresh);

    public void stoppedEditing();
}
