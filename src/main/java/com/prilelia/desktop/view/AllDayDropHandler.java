/*
 * Handles a drop onto a calendar view's day area, taking the owner's start date as the target day.
 * A drag of an existing event is recognized by the shared DragDropContainer state together with
 * its data format on the dragboard. The drag source is told the drag has finished, and the shared
 * state is cleared before anything else happens. If a resource bundle and a pane for the menu
 * exist, EventDropMenu lets the user choose what to do; otherwise the event is moved directly.
 * After a direct move or a new event, the views are reloaded through the actions manager.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.MeetingResponseException;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.month.CalendarView2;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.layout.Pane;

/**
 * Handles drops onto the day shown by the owner: a dragged event moves to that day keeping its time
 * of day; dropped text or files create an all-day event on that day in the default calendar.
 */
public class AllDayDropHandler<T extends CalendarView2> implements EventHandler<DragEvent> {

    public CalendarData calendarData;

    public CalendarActionsManager calendarActionsManager;

    private final Pane dragDropParent;

    private final ResourceBundle bundle;

    private final T owner;

    private final Pane target;

    public AllDayDropHandler(CalendarData calendarData, Pane dragDropParent, ResourceBundle bundle, T owner,
                             CalendarActionsManager calendarActionsManager, Pane target) {
        this.calendarData = calendarData;
        this.dragDropParent = dragDropParent;
        this.bundle = bundle;
        this.owner = owner;
        this.calendarActionsManager = calendarActionsManager;
        this.target = target;
    }

    @Override
    public void handle(DragEvent event) {
        Dragboard dragboard = event.getDragboard();
        java.util.Date day = owner.getStartDate();
        boolean done = false;
        try {
            if (DragDropContainer.draggedEvent != null && dragboard.hasContent(DragDropContainer.dataFormat)) {
                SimpleEvent dragged = DragDropContainer.draggedEvent;
                if (DragDropContainer.dragSource != null) {
                    DragDropContainer.dragSource.dragFinished();
                    DragDropContainer.dragSource = null;
                }
                // The new start keeps the dragged event's time of day and takes year, month and
                // day from the target day: an event starting at 14:30 dropped on another day
                // starts there at 14:30.
                Calendar dayCalendar = calendarData.createCalendar();
                dayCalendar.setTime(day);
                Calendar start = calendarData.createCalendar();
                start.setTime(dragged.getStartTime());
                start.set(dayCalendar.get(Calendar.YEAR), dayCalendar.get(Calendar.MONTH), dayCalendar.get(Calendar.DAY_OF_MONTH));
                DragDropContainer.draggedEvent = null;
                Pane menuPane = dragDropParent != null ? dragDropParent : target;
                // Once the menu is shown, the drop counts as completed at once and nothing is
                // reloaded here; EventDropMenu moves or copies the event and reloads after the
                // user chooses.
                if (bundle != null && menuPane != null) {
                    EventDropMenu.show(menuPane, event, bundle, calendarData, dragged, start.getTime(), calendarActionsManager);
                    event.setDropCompleted(true);
                    event.consume();
                    return;
                }
                // Whether the move sends notifications comes from the dragdropsendsnotifications
                // setting, which is false when unset.
                calendarData.moveEvent(dragged, start.getTime(),
                        PropertyUtils.getBooleanProperty("dragdropsendsnotifications", false), false, null);
                done = true;
            } else if (dragboard.hasString() || dragboard.hasFiles()) {
                // Dropped text or files become an all-day event in the default calendar, running
                // from the target day to one day later. Text wins over files, and of several files
                // only the first one's absolute path becomes the title.
                Event newEvent = new Event();
                newEvent.setStartTime(day);
                newEvent.setEndTime(calendarData.addDays(1, day));
                newEvent.setAllday(true);
                newEvent.setFkCalendar(calendarData.getDefaultCalendar().getPk());
                if (dragboard.hasString()) {
                    newEvent.setTitle(dragboard.getString());
                } else {
                    List<File> files = dragboard.getFiles();
                    newEvent.setTitle(files.get(0).getAbsolutePath());
                }
                calendarData.saveEvent(newEvent);
                done = true;
            }
            if (done && calendarActionsManager != null) {
                calendarActionsManager.reloadViews();
            }
        } catch (MeetingResponseException e) {
            // A failed move leaves done false, so the drop is reported as not completed.
            e.printStackTrace();
        }
        event.setDropCompleted(done);
        event.consume();
    }
}
