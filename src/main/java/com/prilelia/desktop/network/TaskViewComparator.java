/*
 * Sorts tasks across lists as the task view shows them, using the TaskManager's lists: first by
 * the list's position, then by the task's position in its list. Each comparison scans the lists
 * linearly.
 */
package com.prilelia.desktop.network;

import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.TaskList;

import java.util.Comparator;
import java.util.List;

/**
 * Orders tasks as the task view shows them: by the order of their lists, then by their place in
 * the list.
 */
final class TaskViewComparator implements Comparator<Task2> {
    private final List<TaskList> lists;

    TaskViewComparator(TaskManager taskManager) {
        this.lists = taskManager.getTaskLists();
    }

    @Override
    public int compare(Task2 o1, Task2 o2) {
        int c = Integer.compare(listIndex(o1), listIndex(o2));
        if (c == 0) {
            c = Integer.compare(taskIndex(o1), taskIndex(o2));
        }
        return c;
    }

    private int listIndex(Task2 task) {
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).getPk() == task.getFkTasksList()) {
                return i;
            }
        }
        // Tasks whose list is not among the lists sort last.
        return Integer.MAX_VALUE;
    }

    private int taskIndex(Task2 task) {
        for (TaskList list : lists) {
            if (list.getPk() == task.getFkTasksList()) {
                int index = list.getTasks().indexOf(task);
                // A task missing from its own list sorts after that list's other tasks.
                return index >= 0 ? index : Integer.MAX_VALUE;
            }
        }
        return Integer.MAX_VALUE;
    }
}
