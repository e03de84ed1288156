package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.view.DateTimeHBox;
import com.prilelia.desktop.view.RemoveableRow;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

/**
 * Moves reminders that sit on the old date to the new date whenever the task date changes.
 */
final class TaskEditDateListener implements ChangeListener<LocalDateTime> {
    private TaskEditView view;

    TaskEditDateListener(TaskEditView view) {
        this.view = view;
    }

    @Override
    public final void changed(ObservableValue<? extends LocalDateTime> observableValue, LocalDateTime object, LocalDateTime object2) {
        // With no old date there are no reminders to move; with no new date they stay where they
        // are.
        LocalDateTime localDateTime = (LocalDateTime)object;
        LocalDateTime localDateTime2 = (LocalDateTime)object2;
        if (localDateTime == null || localDateTime2 == null) {
            return;
        }
        new ArrayList<>();
        // Reminders on the old date move to the new date, keeping their time of day
        Iterator<Node> iterator = this.view.remindersBox.getChildren().iterator();
        // Every child of remindersBox is cast to a RemoveableRow holding a DateTimeHBox. Rows
        // marked deleted are left alone.
        while (iterator.hasNext()) {
            Node node = iterator.next();
            RemoveableRow row = (RemoveableRow)node;
            DateTimeHBox content;
            if (!row.isDeleted() && (content = (DateTimeHBox)row.getContent()).getDateTimePicker().getDateTimeValue().toLocalDate().equals(localDateTime.toLocalDate())) {
                // Only the date changes. A reminder at 08:30 on the old day becomes 08:30 on the
                // new day.
                content.getDateTimePicker().setDateTimeValue(LocalDateTime.of(localDateTime2.toLocalDate(), content.getDateTimePicker().getDateTimeValue().toLocalTime()));
            }
        }
    }
}
