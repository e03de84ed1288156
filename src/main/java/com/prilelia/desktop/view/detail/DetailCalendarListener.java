/*
 * Keeps an open detail view in step with calendar data changes. On each change, unless the view
 * holds unsaved edits, it looks the shown event up again. The lookup is by identifier within its
 * calendar, and otherwise by pk. A deleted or missing event closes the view. Otherwise the event
 * is reloaded in the calling thread and assigned to view.event. The view's entries are then
 * rebuilt through Platform.runLater. Filter changes do nothing.
 */
package com.prilelia.desktop.view.detail;

import com.prilelia.desktop.foundation.SceneStyler;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.text.ParseException;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

import org.apache.commons.lang.StringUtils;

final class DetailCalendarListener implements CalendarDataListener {

    private DetailView view;
    private ViewContext modularLayout;
    private SimpleObjectProperty selectedProperty;

    DetailCalendarListener(DetailView view, ViewContext modularLayout, SimpleObjectProperty selectedProperty) {
        this.view = view;
        this.modularLayout = modularLayout;
        this.selectedProperty = selectedProperty;
    }

    @Override
    public final void calendarDataChanged() {
        // Reloading would replace view.event while it has unsaved edits, so the refresh is
        // skipped.
        if (view.needsSave) {
            return;
        }
        // Data has changed: look up the event again by its identifier or, failing that, by its pk.
        Calendar calendar = view.dataStore.getCalendar((SimpleEvent) view.event);
        // If no calendar is found for the event, nothing happens and the view keeps its content.
        if (calendar != null) {
            Event recreatedEvent;
            if (!StringUtils.isEmpty(view.event.getIdentifier())) {
                recreatedEvent = CalendarData.findEvent(view.event.getIdentifier(), calendar);
            } else {
                recreatedEvent = null;
            }
            // An empty or null identifier, or no match in the calendar, falls back to the pk
            // lookup.
            if (recreatedEvent == null) {
                recreatedEvent = view.dataStore.getEvent(view.event.getPk());
            }
            if (recreatedEvent != null) {
                try {
                    // A deleted event closes the view on the JavaFX thread, and the rebuild is
                    // skipped.
                    if (recreatedEvent.isDeleted()) {
                        Platform.runLater(() -> view.onClose());
                        return;
                    }
                    view.event = view.dataStore.reloadEvent(recreatedEvent);
                    ViewContext viewContext = modularLayout;
                    SimpleObjectProperty selected = selectedProperty;
                    Platform.runLater(() -> {
                        // Reset children, keeping only the first one.
                        ArrayList<Node> vBoxEntriesChildren = new ArrayList<>(view.vBoxEntries.getChildren()
                                .subList(0, 1));
                        view.vBoxEntries.getChildren().setAll(vBoxEntriesChildren);
                        // Add the buttons to the content unless the scene already shows them.
                        if (!SceneStyler.showsButtons()) {
                            view.vBoxEntries.getChildren().add(view.hBoxButtons);
                            view.vBoxEntries.getChildren().add(view.hBoxButtons2);
                        }
                        // Add all to the GUI.
                        view.buildContent(view.event, viewContext, selected);
                    });
                } catch (ParseException e) {
                    // reloadEvent threw before the assignment, so view.event and the displayed
                    // content stay as they were.
                    e.printStackTrace();
                }
            } else {
                // Neither lookup found the event, so it is treated as gone and the view closes.
                Platform.runLater(() -> view.onClose());
            }
        }
    }

    /**
     * Filter changes leave the detail view untouched.
     */
    @Override
    public final void calendarDataFilterChanged() {
    }

}
