/*
 * Static helpers that open DropMenu at a drop point and carry out the chosen action. The DragEvent
 * overload only converts the drop point from scene coordinates into the pane's own; the other
 * overload wires the move, copy, cancel and series-copy callbacks. Every action except cancel goes
 * through done, which hides the menu, runs the action and reloads the views when an actions
 * manager is given.
 */
package com.prilelia.desktop.view;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.ParsedRecurrence;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.RecurrenceParser;

import java.text.ParseException;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.geometry.Point2D;
import javafx.scene.input.DragEvent;
import javafx.scene.layout.Pane;

/**
 * The menu shown where an event was dropped: move it, copy it (copy the single occurrence or the
 * whole series for a recurring event) or cancel.
 */
public final class EventDropMenu {

    private EventDropMenu() {
    }

    /**
     * Shows the menu in the pane at the drop point of the event.
     */
    public static void show(Pane pane, DragEvent event, ResourceBundle bundle, CalendarData calendarData,
                            SimpleEvent dragged, Date newStart, CalendarActionsManager actionsManager) {
        Point2D point = pane.sceneToLocal(event.getSceneX(), event.getSceneY());
        show(pane, point.getX(), point.getY(), bundle, calendarData, dragged, newStart, actionsManager);
    }

    public static void show(Pane pane, double x, double y, ResourceBundle bundle, CalendarData calendarData,
                            SimpleEvent dragged, Date newStart, CalendarActionsManager actionsManager) {
        // A move sends notifications only when the dragdropsendsnotifications setting is on, and
        // the setting is off when unset.
        DropMenu.show(pane, x, y, bundle,
                e -> done(actionsManager, () -> calendarData.moveEvent(dragged, newStart,
                        PropertyUtils.getBooleanProperty("dragdropsendsnotifications", false), false, null)),
                e -> done(actionsManager, () -> calendarData.copyEvent(dragged, newStart)),
                e -> DropMenu.hide(),
                dragged.isRecurring(),
                e -> done(actionsManager, () -> copySeries(calendarData, dragged, newStart)));
    }

    private static void done(CalendarActionsManager actionsManager, Runnable action) {
        DropMenu.hide();
        action.run();
        if (actionsManager != null) {
            actionsManager.reloadViews();
        }
    }

    /**
     * Saves a copy of the whole series of the dragged occurrence, moved by the same amount as the
     * occurrence.
     */
    public static Event copySeries(CalendarData calendarData, SimpleEvent dragged, Date newStart) {
        // The stored event is looked up by the occurrence's pk; when none is found, only the
        // occurrence itself is copied.
        Event series = calendarData.getEvent(dragged.getPk());
        if (series == null) {
            return calendarData.copyEvent(dragged, newStart);
        }
        // For example, an occurrence starting at 09:00 that is dropped at 11:00 on the following
        // day gives a delta of 26 hours, and the series start and end both move by that amount.
        long delta = newStart.getTime() - dragged.getStartTime().getTime();
        Event copy = Event.eventInitWithUserDataOfEvent(series, new ConvertTranslations(), calendarData, true);
        copy.setStartTime(new Date(series.getStartTime().getTime() + delta));
        copy.setEndTime(new Date(series.getEndTime().getTime() + delta));
        if (copy.isRecurring()) {
            // The cached parsed recurrence is cleared before parseRecurrence reads the copy's
            // rule. The rule then gets the shifted start and end and is written back as text.
            copy.set_parsedRecurrence(null);
            try {
                ParsedRecurrence r = calendarData.parseRecurrence(copy);
                r.setStartDateTime(copy.getStartTime());
                r.setEndDateTime(copy.getEndTime());
                copy.setRecurrence(RecurrenceParser.format(r, copy, calendarData));
            } catch (ParseException e) {
                // On a parse failure, the copy keeps the recurrence text it already had and is
                // still saved.
                e.printStackTrace();
            }
        }
        calendarData.saveEvent(copy);
        return copy;
    }
}
