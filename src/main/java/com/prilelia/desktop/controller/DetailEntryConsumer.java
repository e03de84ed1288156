/*
 * Builds one row of a multi-item detail view for each item passed in and appends it to the view's
 * eventList. Events become agenda-style text views, using the settings' stored copy when there is
 * one. Every other item is treated as a Task2 and shown as a task entry. Each row is wrapped to
 * show whether it can be edited, and its width follows the view's width.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.SceneStyler;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.WritableHintWrapper;
import com.prilelia.desktop.view.agenda.AgendaViewTextEventView;
import com.prilelia.desktop.view.modularlayout.ViewContext;
import com.prilelia.desktop.view.tasks.TaskListEntry;

import java.util.function.Consumer;

import javafx.scene.layout.Pane;
import javafx.scene.text.Font;

final class DetailEntryConsumer implements Consumer {
    private final MultiDetailView view;
    private final ViewContext layout;

    DetailEntryConsumer(MultiDetailView view, ViewContext layout) {
        this.view = view;
        this.layout = layout;
    }

    @Override
    public void accept(Object o) {
        // Items must be CalendarItems, and any item that is not a SimpleEvent must be a Task2;
        // otherwise a cast throws ClassCastException.
        CalendarItem task = (CalendarItem) o;

        Pane pane;
        // Tasks keep this true; only events ask the settings whether they can be edited.
        boolean editable = true;
        if (task instanceof SimpleEvent) {
            final Font f = PropertyUtils.getFontProperty("agendafonttitle", "14:0");

            SimpleEvent se = (SimpleEvent) task;

            // The settings may hold a different copy of the event. When they return null, the
            // passed event is shown as is.
            SimpleEvent displayEvent = layout.settings.getEvent(se);
            if (displayEvent == null) {
                displayEvent = se;
            }

            boolean showContactPhoto = true;
            boolean showResponseStatus = true;
            pane = new AgendaViewTextEventView(
                    displayEvent, layout.settings, layout.actionsManager,
                    null, null, false,
                    f,
                    layout.bundle,
                    showContactPhoto, showResponseStatus, layout);
            editable = layout.settings.isEditable(displayEvent);
        } else {
            pane = new TaskListEntry((Task2) task, false,
                    layout,
                    null, true, true, false, true, 0,
                    layout.settings.getTaskManager().getAccountForTask((Task2) task), true);
        }

        // Show not editable events differently
        WritableHintWrapper wrapper = new WritableHintWrapper(pane, editable, layout.bundle);

        // The row width is the view width minus a fixed margin: 56 in the modern theme, 16
        // otherwise. A 400 px view gives rows of 344 or 384 px.
        wrapper.prefWidthProperty().bind(view.widthProperty().subtract(SceneStyler.isModernTheme() ? 56 : 16));
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the view's maximum width is capped at
        // its preferred width.
        view.setMaxWidth(Double.NEGATIVE_INFINITY);

        view.eventList.getChildren().add(wrapper);
    }
}
