/*
 * Fills, when the class loads, a table from drag-over visualization ordinals to case numbers:
 * ABOVE_TASK 1, BELOW_TASK 2, AS_SUBTASK 3.
 */
package com.prilelia.desktop.view.tasks;

final class DragOverVisualizationOrderMap {
    /**
     * Has one slot per constant; unassigned ones, such as NONE, stay 0.
     */
    static final int[] $SwitchMap$com$prilelia$desktop$view$tasks$TaskListEntry$DragOverVisualizationType = new int[TaskListEntry.DragOverVisualizationType.values().length];

    static {
        try {
            // If a constant is missing at run time, the NoSuchFieldError is swallowed and later
            // entries still get set.
            DragOverVisualizationOrderMap.$SwitchMap$com$prilelia$desktop$view$tasks$TaskListEntry$DragOverVisualizationType[TaskListEntry.DragOverVisualizationType.ABOVE_TASK.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            DragOverVisualizationOrderMap.$SwitchMap$com$prilelia$desktop$view$tasks$TaskListEntry$DragOverVisualizationType[TaskListEntry.DragOverVisualizationType.BELOW_TASK.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            DragOverVisualizationOrderMap.$SwitchMap$com$prilelia$desktop$view$tasks$TaskListEntry$DragOverVisualizationType[TaskListEntry.DragOverVisualizationType.AS_SUBTASK.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
    }
}
