/*
 * Scrolls the task view to a list's holder when the label at the same position is selected.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.foundation.NodeCallback;

import java.util.List;

import javafx.scene.control.Label;

final class LabelSelectionListener implements NodeCallback {
    private List labels;
    private List items;
    private TaskView view;

    LabelSelectionListener(TaskView taskView, List list, List list2) {
        this.view = taskView;
        this.labels = list;
        this.items = list2;
    }

    @Override
    public final void nodeSelected(Object object) {
        Label label = (Label)object;
        // Labels and items pair by index; an unknown label (-1) or one past the items does
        // nothing.
        int index = this.labels.indexOf(label);
        if (index >= 0 && index < this.items.size()) {
            this.view.scrollToHolder((TaskListHolder)this.items.get(index));
        }
    }
}
