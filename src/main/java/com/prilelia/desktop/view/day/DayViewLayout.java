/*
 * Lays out the timed events of a day in a pane whose height is the visible hour range times
 * hourHeight. Callers set the calendar data, then the date property with its day offset, then the
 * events. Each change requests a layout, and layoutChildren places the event views, the current
 * time line and the fixed column headers on every pass. y and time convert both ways through
 * hourRange.startHour and hourHeight, which the drop preview, double-click creation, dropping and
 * resizing all use. setCalendarData has to come before setDate, since getDate and the current time
 * updater need the calendar data.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.TimerManager;
import com.prilelia.desktop.model.EditingEvent;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.EventDropMenu;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Line;

/**
 * The timed events of one day, placed at their times: each event is a DayViewSingleEvent whose top
 * is its start and whose height is its duration. Overlapping events share the width side by side,
 * or are stacked with an offset while overlapEvents is set. With "dayfixedcols" every visible
 * calendar gets a column of its own.
 */
public class DayViewLayout extends Pane {

    /**
     * Supplies the current time for the current time line.
     */
    public interface TimeSource {
        /**
         * Returns the instant the current time line marks.
         */
        Date currentTime();
    }

    /**
     * Pixels per hour, read from the "dayhourheight" setting with 60 as the default; positions,
     * heights and the preferred height all scale with it.
     */
    public DoubleProperty hourHeight = new SimpleDoubleProperty(PropertyUtils.getIntegerProperty("dayhourheight", 60));

    /**
     * Defaults to the system clock.
     */
    public TimeSource timeSource = Date::new;

    /**
     * Unmanaged, so layoutChildren places it; it is brought to the front after events are added,
     * so events never cover it.
     */
    public final Line currentTimeLine = new Line();

    /**
     * Holds startHour and endHour of the shown range; setStartHourEndHourListener replaces it.
     */
    private DayViewHours hourRange;

    private CalendarData calendarData;

    private CalendarActionsManager actionsManager;

    private ObjectProperty<Date> dateProperty;

    /**
     * Days added to the property's date, so several layouts can share one date property and show
     * consecutive days.
     */
    private int dayOffset;

    /**
     * Unmanaged views of the current events; setEvents replaces them as a whole.
     */
    private final List<DayViewSingleEvent> eventViews = new ArrayList<>();

    /**
     * Null counts as false, so events share the width side by side.
     */
    private BooleanProperty overlapEvents;

    /**
     * Width kept free at the right; events, the drop preview and the headers all stay clear of it.
     */
    private double paddingRight;

    private Pane paneForFixedColHeaders;

    private TimelineView timelineView;

    /**
     * Parent used for the drop menu; this pane is used when it is unset.
     */
    private Pane dragDropParent;

    /**
     * When set, dropping an event opens the drop menu instead of moving the event directly.
     */
    private ResourceBundle bundle;

    /**
     * Height of the lower band of an editable event in which a press starts a resize.
     */
    private static final double RESIZE_EDGE = 6;

    /**
     * Unmanaged, mouse-transparent overlay showing where a dragged event would land; it is hidden
     * when the drag leaves, ends or drops.
     */
    private final Region dropPreview = new Region();

    private CurrentTimeIndicatorUpdater timeUpdater;

    /**
     * Key of the calendars the headers were last built for; null until the first build.
     */
    private String fixedColHeadersKey;

    /**
     * Kept in a field because setDate registers it only through a WeakChangeListener. The field
     * keeps the listener alive as long as this layout lives, while the date property does not keep
     * this layout alive.
     */
    private final ChangeListener<Date> dateListener = (observable, oldValue, newValue) -> requestLayout();

    public DayViewLayout() {
        // A default hour range bound to this layout's hourHeight, used until a shared one is set.
        hourRange = new DayViewHours(this, hourHeight);
        hourHeight.addListener((observable, oldValue, newValue) -> updatePrefHeight());
        getStyleClass().add("dayviewlayout");
        currentTimeLine.getStyleClass().add("currenttimeline");
        currentTimeLine.setManaged(false);
        currentTimeLine.setStroke(javafx.scene.paint.Color.RED);
        getChildren().add(currentTimeLine);

        setOnMouseClicked(event -> {
            // Only a double click on the empty background counts, since clicks on an event view
            // have a different target.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && event.getTarget() == this) {
                createEventAt(event.getY());
                event.consume();
            }
        });
        dropPreview.getStyleClass().add("drop-preview");
        dropPreview.setStyle("-fx-background-color: rgba(80, 120, 200, 0.35); -fx-background-radius: 3;");
        dropPreview.setManaged(false);
        dropPreview.setMouseTransparent(true);
        dropPreview.setVisible(false);
        getChildren().add(dropPreview);
        addEventHandler(DragEvent.DRAG_OVER, event -> {
            // Accepts the drag when an event is being dragged through DragDropContainer or when
            // the dragboard holds text or files.
            if (DragDropContainer.draggedEvent != null || event.getDragboard().hasString() || event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                showDropPreview(event.getY());
            }
        });
        addEventHandler(DragEvent.DRAG_EXITED, event -> dropPreview.setVisible(false));
        addEventHandler(DragEvent.DRAG_DONE, event -> dropPreview.setVisible(false));
        setOnDragDropped(event -> {
            dropPreview.setVisible(false);
            SimpleEvent dragged = DragDropContainer.draggedEvent;
            // Only a dragged event is placed; other drops are left unconsumed.
            if (dragged != null && calendarData != null && getDate() != null) {
                // Cleared first, so a later drop does not place the same event again.
                DragDropContainer.draggedEvent = null;
                // The drop point snaps to 15 minutes, as in the preview.
                Date newStart = getTimeForY(event.getY(), 15);
                if (bundle != null) {
                    // With a bundle, the menu decides what happens to the event. Without one, the
                    // event is moved at once, notifying according to "dragdropsendsnotifications".
                    EventDropMenu.show(dragDropParent != null ? dragDropParent : this, event, bundle, calendarData,
                            dragged, newStart, actionsManager);
                } else {
                    calendarData.moveEvent(dragged, newStart,
                            PropertyUtils.getBooleanProperty("dragdropsendsnotifications", false), false, null);
                    if (actionsManager != null) {
                        actionsManager.reloadViews();
                    }
                }
                event.setDropCompleted(true);
                event.consume();
            }
        });
    }

    /**
     * Marks where a dragged event would land: from the snapped start for its duration.
     */
    private void showDropPreview(double y) {
        if (calendarData == null || getDate() == null) {
            return;
        }
        // For text or files the preview spans one hour; a dragged event's duration comes from
        // DragDurationSupplier.
        int minutes = DragDropContainer.draggedEvent != null ? new DragDurationSupplier(this).getDuration() : 60;
        double top = yForInstant(getDate(), getTimeForY(y, 15));
        // At least a quarter hour tall; with hourHeight 60, a 90-minute event previews at 90 px.
        double height = Math.max(minutes, 15) * hourHeight.get() / 60;
        dropPreview.resizeRelocate(0, top, Math.max(0, getWidth() - paddingRight), height);
        dropPreview.setVisible(true);
        dropPreview.toFront();
    }

    /**
     * The event being edited can be made longer or shorter by dragging its lower edge; on release
     * the editor gets the new duration, snapped to half hours.
     */
    private void installResize(DayViewSingleEvent view, SimpleEvent event) {
        // A one-element array, because the lambdas below can only capture effectively final locals
        // yet must share this flag.
        boolean[] resizing = {false};
        // Filters run before the event view's own handlers, so the cursor change and consumed
        // presses take effect first.
        view.addEventFilter(MouseEvent.MOUSE_MOVED, e ->
                view.setCursor(e.getY() > view.getHeight() - RESIZE_EDGE ? Cursor.S_RESIZE : null));
        view.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getY() > view.getHeight() - RESIZE_EDGE) {
                resizing[0] = true;
                e.consume();
            }
        });
        view.addEventFilter(MouseEvent.DRAG_DETECTED, e -> {
            // Consuming drag detection while resizing keeps a drag-and-drop move from starting.
            if (resizing[0]) {
                e.consume();
            }
        });
        view.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (resizing[0]) {
                // e.getY() is relative to the view, so the new height is the pointer's distance
                // from the view's top, never less than a quarter hour.
                double height = Math.max(hourHeight.get() / 4, e.getY());
                view.setMinHeight(height);
                view.resize(view.getWidth(), height);
                e.consume();
            }
        });
        view.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            if (resizing[0]) {
                resizing[0] = false;
                // DurationSnapCallback turns the dragged height into the event's new duration.
                new DurationSnapCallback(this, view, event).changed();
                e.consume();
            }
        });
    }

    private void updatePrefHeight() {
        // Example: hours 8 to 20 with hourHeight 60 give 720 px.
        setPrefHeight(hourHeight.get() * (hourRange.endHour - hourRange.startHour));
        requestLayout();
    }

    public DoubleProperty hourHeightProperty() {
        return hourHeight;
    }

    /**
     * Replaces the property; positions follow the new one from now on.
     */
    public void setHourHeightProperty(DoubleProperty hourHeight) {
        this.hourHeight = hourHeight;
        hourHeight.addListener((observable, oldValue, newValue) -> updatePrefHeight());
        updatePrefHeight();
    }

    public void setStartHourEndHourListener(DayViewHours hourRange) {
        this.hourRange = hourRange;
        updatePrefHeight();
    }

    public void setCalendarData(CalendarData calendarData) {
        this.calendarData = calendarData;
    }

    /**
     * Shows the day dayOffset days after the date held by the property, following its changes.
     */
    public void setDate(ObjectProperty<Date> date, int dayOffset) {
        // The listener moves to the new property, so only one date property drives the layout.
        if (this.dateProperty != null) {
            this.dateProperty.removeListener(dateListener);
        }
        this.dateProperty = date;
        this.dayOffset = dayOffset;
        date.addListener(new WeakChangeListener<>(dateListener));
        // Starts the updater only if calendar data is already set and the shown day is today.
        startTimeUpdater();
        requestLayout();
    }

    /**
     * The start of the shown day.
     */
    public Date getDate() {
        if (dateProperty == null || dateProperty.get() == null) {
            return null;
        }
        // Without calendar data, the property's date is used as is and dayOffset is ignored.
        Date date = calendarData != null ? calendarData.getDayStart(dateProperty.get()) : dateProperty.get();
        return dayOffset == 0 || calendarData == null ? date : calendarData.addDays(dayOffset, date);
    }

    public void setEvents(List<? extends SimpleEvent> events, CalendarActionsManager actionsManager, ViewContext context) {
        this.actionsManager = actionsManager;
        if (context != null && context.bundle != null) {
            bundle = context.bundle;
        }
        // Old views are removed from the scene before the list is rebuilt.
        getChildren().removeAll(eventViews);
        eventViews.clear();
        if (events != null) {
            for (SimpleEvent event : events) {
                // All-day events are skipped because they have no place on the time axis.
                if (event.isAllday()) {
                    continue;
                }
                DayViewSingleEvent view = new DayViewSingleEvent(actionsManager, calendarData,
                        context != null ? context.bundle : null, context);
                view.setEvent(event);
                // Unmanaged, so the pane's own layout leaves them alone and layoutChildren places
                // them.
                view.setManaged(false);
                // Only an event being edited can be resized.
                if (event instanceof EditingEvent) {
                    installResize(view, event);
                }
                eventViews.add(view);
            }
        }
        getChildren().addAll(eventViews);
        currentTimeLine.toFront();
        requestLayout();
    }

    public List<DayViewSingleEvent> getEventViews() {
        return eventViews;
    }

    public void setOverlapEvents(BooleanProperty overlapEvents) {
        this.overlapEvents = overlapEvents;
        overlapEvents.addListener((observable, oldValue, newValue) -> requestLayout());
        requestLayout();
    }

    public void setPaddingRight(double paddingRight) {
        this.paddingRight = paddingRight;
        requestLayout();
    }

    public void setPaneForFixedColHeaders(Pane paneForFixedColHeaders) {
        this.paneForFixedColHeaders = paneForFixedColHeaders;
    }

    public void setTimelineView(TimelineView timelineView) {
        this.timelineView = timelineView;
    }

    public void setResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public void setDragDropParent(Pane dragDropParent) {
        this.dragDropParent = dragDropParent;
    }

    /**
     * The y of the time of day held by the calendar, read in the given zone.
     */
    public int getYForTime(Calendar calendar, TimeZone zone) {
        // Cloned, so the caller's calendar keeps its zone.
        Calendar cal = (Calendar) calendar.clone();
        if (zone != null) {
            cal.setTimeZone(zone);
        }
        // Example: 10:30 is 10.5 hours; with startHour 8 and hourHeight 60 that gives a y of 150.
        double hours = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0;
        return (int) Math.round((hours - hourRange.startHour) * hourHeight.get());
    }

    /**
     * Reads the time of day of the given instant in the calendar's zone.
     */
    public int getYForTime(Calendar calendar, Date time) {
        Calendar cal = (Calendar) calendar.clone();
        cal.setTime(time);
        return getYForTime(cal, (TimeZone) null);
    }

    /**
     * The y of an instant relative to the start of the shown day; instants before or after the
     * day are clipped to the view.
     */
    private double yForInstant(Date day, Date instant) {
        // Elapsed hours from the day start, kept for instants outside the day. An instant on the
        // day before gives a negative y, and one on the day after gives more than the full height;
        // both are clipped below.
        double hours = (instant.getTime() - day.getTime()) / 3600000.0;
        // Days with a daylight saving switch are measured by wall clock time.
        Calendar cal = calendarData.createCalendar();
        cal.setTime(instant);
        if (!instant.before(day) && instant.before(calendarData.addDays(1, day))) {
            hours = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0;
        }
        double y = (hours - hourRange.startHour) * hourHeight.get();
        // Clipped to the range from 0 to the full pane height, so events starting before or ending
        // after the visible hours touch the edge.
        return Math.max(0, Math.min(y, hourHeight.get() * (hourRange.endHour - hourRange.startHour)));
    }

    /**
     * The time at y on the shown day, rounded to the given minutes.
     */
    public Date getTimeForY(double y, int roundToMinutes) {
        // Minutes since midnight at y. Example: startHour 8, hourHeight 60 and y 100 give 580
        // minutes, which round to 585 at 15-minute steps, that is 9:45.
        double minutes = hourRange.startHour * 60 + y / hourHeight.get() * 60;
        int rounded = (int) (Math.round(minutes / roundToMinutes) * roundToMinutes);
        Calendar cal = calendarData.createCalendar();
        cal.setTime(getDate());
        // Counted from midnight of the shown day in the calendar's zone; a y above the range never
        // goes before midnight.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.add(Calendar.MINUTE, Math.max(0, rounded));
        return cal.getTime();
    }

    private void createEventAt(double y) {
        if (actionsManager == null || calendarData == null || getDate() == null) {
            return;
        }
        Event newEvent = new Event();
        // The start snaps to half hours, and the end adds the "editdefaultduration" setting, 60
        // minutes by default.
        newEvent.setStartTime(getTimeForY(y, 30));
        newEvent.setEndTime(calendarData.addMinutes(newEvent.getStartTime(),
                PropertyUtils.getIntegerProperty("editdefaultduration", 60)));
        actionsManager.createEvent(newEvent);
    }

    private void startTimeUpdater() {
        // Runs once per layout: later calls do nothing once an updater exists.
        if (timeUpdater == null && calendarData != null && getDate() != null && calendarData.isToday(getDate())) {
            timeUpdater = new CurrentTimeIndicatorUpdater(this, calendarData.createCalendar());
            TimerManager.scheduleRepeating(timeUpdater, 60000, 60000);
        }
    }

    @Override
    protected void layoutChildren() {
        Date day = getDate();
        // Width available to the event columns.
        double width = getWidth() - paddingRight;
        if (day == null || calendarData == null) {
            return;
        }

        // The current time line is shown on today only.
        boolean today = calendarData.isToday(day);
        currentTimeLine.setVisible(today);
        if (today) {
            double y = getYForTime(calendarData.createCalendar(), timeSource.currentTime());
            currentTimeLine.setStartX(0);
            currentTimeLine.setEndX(getWidth());
            currentTimeLine.setLayoutY(y);
        }

        Date dayEnd = calendarData.addDays(1, day);
        List<DayViewSingleEvent> shown = new ArrayList<>();
        for (DayViewSingleEvent view : eventViews) {
            SimpleEvent event = view.getEvent();
            // An event is shown when it overlaps the day or starts exactly at the day start, which
            // also keeps a zero-length event at midnight visible.
            boolean visible = event.getStartTime().before(dayEnd) && event.getEndTime().after(day)
                    || event.getStartTime().equals(day);
            view.setVisible(visible);
            if (visible) {
                shown.add(view);
            }
        }

        // One column per calendar, or a single column for all events.
        List<List<DayViewSingleEvent>> columns = new ArrayList<>();
        // Read on every layout, so a change of the setting shows on the next pass.
        boolean fixedColumns = PropertyUtils.getBooleanProperty("dayfixedcols", false);
        if (fixedColumns) {
            Map<Integer, List<DayViewSingleEvent>> byCalendar = new HashMap<>();
            List<com.prilelia.desktop.model.db.Calendar> calendars = calendarData.getVisibleCalendars(false);
            for (com.prilelia.desktop.model.db.Calendar calendar : calendars) {
                List<DayViewSingleEvent> column = new ArrayList<>();
                columns.add(column);
                // Keyed by calendar primary key and matched below against each event's calendar
                // key.
                byCalendar.put(calendar.getPk(), column);
            }
            for (DayViewSingleEvent view : shown) {
                List<DayViewSingleEvent> column = byCalendar.get(view.getEvent().getFkCalendar());
                if (column != null) {
                    column.add(view);
                } else {
                    // Events of calendars that are not visible get no column and are hidden.
                    view.setVisible(false);
                }
            }
            updateFixedColHeaders(calendars);
        } else {
            columns.add(shown);
            updateFixedColHeaders(null);
        }

        // Example: a width of 600 with three calendars gives columns of 200 starting at 0, 200 and
        // 400.
        double columnWidth = columns.isEmpty() ? width : width / columns.size();
        for (int c = 0; c < columns.size(); c++) {
            layoutColumn(day, columns.get(c), c * columnWidth, columnWidth);
        }
    }

    /**
     * Groups overlapping events into clusters and gives each event of a cluster a slot: slots share
     * the width side by side, or are offset by 10 px while events overlap.
     */
    private void layoutColumn(Date day, List<DayViewSingleEvent> views, double x, double width) {
        // Sorted by start, and among equal starts the longest first, so longer events take the
        // lower slots.
        views.sort(Comparator.comparing((DayViewSingleEvent v) -> v.getEvent().getStartTime())
                .thenComparing(v -> v.getEvent().getEndTime(), Comparator.reverseOrder()));
        boolean overlap = overlapEvents != null && overlapEvents.get();
        int i = 0;
        while (i < views.size()) {
            // A cluster ends where no later event starts before every earlier one has ended.
            List<DayViewSingleEvent> cluster = new ArrayList<>();
            List<Date> slotEnds = new ArrayList<>();
            List<Integer> slots = new ArrayList<>();
            Date clusterEnd = null;
            while (i < views.size()) {
                SimpleEvent event = views.get(i).getEvent();
                if (clusterEnd != null && !event.getStartTime().before(clusterEnd)) {
                    break;
                }
                int slot = 0;
                // Takes the first slot whose last event has ended by this start; if there is none,
                // a new slot is opened.
                while (slot < slotEnds.size() && slotEnds.get(slot).after(event.getStartTime())) {
                    slot++;
                }
                // Example: 9-11 takes slot 0 and 10-12 takes slot 1. 11:30-12:30 reuses slot 0
                // because it starts after 11, and it still joins the cluster because it starts
                // before 12, so slotCount is 2.
                if (slot == slotEnds.size()) {
                    slotEnds.add(event.getEndTime());
                } else {
                    slotEnds.set(slot, event.getEndTime());
                }
                slots.add(slot);
                cluster.add(views.get(i));
                if (clusterEnd == null || event.getEndTime().after(clusterEnd)) {
                    clusterEnd = event.getEndTime();
                }
                i++;
            }
            // Every event of a cluster gets the same share, sized by the cluster's slot count; a
            // width of 200 gives each slot 100.
            int slotCount = slotEnds.size();
            for (int k = 0; k < cluster.size(); k++) {
                DayViewSingleEvent view = cluster.get(k);
                SimpleEvent event = view.getEvent();
                double top = yForInstant(day, event.getStartTime());
                double bottom = yForInstant(day, event.getEndTime());
                // Short events keep a minimum height of a quarter hour.
                double height = Math.max(bottom - top, hourHeight.get() / 4);
                double left;
                double eventWidth;
                if (overlap) {
                    // In overlap mode each slot shifts 10 px right and loses that much width, and
                    // the toFront call below draws later events over earlier ones.
                    left = x + slots.get(k) * 10;
                    eventWidth = width - slots.get(k) * 10;
                } else {
                    eventWidth = width / slotCount;
                    left = x + slots.get(k) * eventWidth;
                }
                view.setMinHeight(height);
                // One pixel comes off the rounded width, so adjacent events keep a gap.
                view.resizeRelocate(Math.round(left), Math.round(top), Math.max(0, Math.round(eventWidth) - 1), height);
                if (overlap) {
                    view.toFront();
                }
            }
        }
        // Event views moved to the front must not cover the time line.
        currentTimeLine.toFront();
    }

    /**
     * Shows the calendar names above the fixed columns, or clears the header pane.
     */
    private void updateFixedColHeaders(List<com.prilelia.desktop.model.db.Calendar> calendars) {
        if (paneForFixedColHeaders == null) {
            return;
        }
        StringBuilder key = new StringBuilder();
        if (calendars != null) {
            for (com.prilelia.desktop.model.db.Calendar calendar : calendars) {
                // Example key for calendars 3 and 5: "3,5,".
                key.append(calendar.getPk()).append(',');
            }
        }
        // The headers are rebuilt only when the shown calendars change.
        if (key.toString().equals(fixedColHeadersKey)) {
            return;
        }
        fixedColHeadersKey = key.toString();
        // Non-fixed mode clears the headers once; later calls match the empty key and return
        // early.
        if (calendars == null) {
            paneForFixedColHeaders.getChildren().clear();
            return;
        }
        EqualSizesLayout headers = new EqualSizesLayout(Orientation.HORIZONTAL);
        boolean shortNames = PropertyUtils.getBooleanProperty("dayfixedcolsshortnames", false);
        for (com.prilelia.desktop.model.db.Calendar calendar : calendars) {
            // Short names are used only when the setting is on and the calendar has a non-blank
            // one.
            String name = shortNames && calendar.getCalbarName() != null && !calendar.getCalbarName().trim().isEmpty()
                    ? calendar.getCalbarName() : calendar.getDisplayTitle();
            Label label = new Label(name);
            label.setAlignment(Pos.CENTER);
            label.setMaxWidth(Double.MAX_VALUE);
            label.setMinWidth(0);
            headers.getChildren().add(label);
        }
        // Headers start after the timeline view's width and stop at paddingRight, lining up with
        // the event columns.
        double left = timelineView != null ? timelineView.getWidth() : 0;
        AnchorPane.setLeftAnchor(headers, left);
        AnchorPane.setRightAnchor(headers, paddingRight);
        AnchorPane.setTopAnchor(headers, 0.0);
        AnchorPane.setBottomAnchor(headers, 0.0);
        paneForFixedColHeaders.getChildren().setAll((Node) headers);
    }
}
