/*
 * Fills, when the class loads, a second table from drag-over visualization ordinals to case
 * numbers, in its own order: NONE 1, AS_SUBTASK 2, ABOVE_TASK 3, BELOW_TASK 4.
 */
package com.prilelia.desktop.view.tasks;

final class DragOverVisualizationSwitchMap {
    /**
     * One slot per constant; one with no entry reads 0.
     */
    static final int[] $SwitchMap$com$prilelia$desktop$view$tasks$TaskListEntry$DragOverVisualizationType = new int[TaskListEntry.DragOverVisualizationType.values().length];

    static {
        try {
            // Numbering differs from DragOverVisualizationOrderMap, so the two tables are not
            // interchangeable: AS_SUBTASK is 2 here but 3 there.
            DragOverVisualizationSwitchMap.$SwitchMap$com$prilelia$desktop$view$tasks$TaskListEntry$DragOverVisualizationType[TaskListEntry.DragOverVisualizationType.NONE.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            DragOverVisualizationSwitchMap.$SwitchMap$com$prilelia$desktop$view$tasks$TaskListEntry$DragOverVisualizationType[TaskListEntry.DragOverVisualizationType.AS_SUBTASK.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            DragOverVisualizationSwitchMap.$SwitchMap$com$prilelia$desktop$view$tasks$TaskListEntry$DragOverVisualizationType[TaskListEntry.DragOverVisualizationType.ABOVE_TASK.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // Each assignment is wrapped on its own, so a missing constant skips only its entry.
            DragOverVisualizationSwitchMap.$SwitchMap$com$prilelia$desktop$view$tasks$TaskListEntry$DragOverVisualizationType[TaskListEntry.DragOverVisualizationType.BELOW_TASK.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
    }
}
