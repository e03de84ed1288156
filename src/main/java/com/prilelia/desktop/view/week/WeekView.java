/*
 * Lays out a row of embedded day views of equal width, with a shared time line on their left. The
 * constructor binds each column's hour height to the time line's, and its timed scroll position
 * two ways to the time line's, so zooming or scrolling any of them moves all. setStartDate()
 * follows the given start date property, and updateColumnDates() turns it into one date per column
 * each time it changes. The other overrides forward data, actions, selection, reloads and leaving
 * to every column.
 */
package com.prilelia.desktop.view.week;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.model.CallbackCounter;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.day.DayView;
import com.prilelia.desktop.view.day.EmbeddedDayView;
import com.prilelia.desktop.view.day.TimelineView;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;

/**
 * The x-days view: "landdays" days side by side, each an embedded day view, with one time line on
 * the left that scrolls and zooms all days together. With five days and
 * "landscapedayskipweekends" the weekend days are left out.
 */
public class WeekView extends DefaultCalendarView {

    private final ViewContext context;

    private final int dayCount;

    private final boolean skipWeekends;

    /**
     * columns and columnDates are parallel: column i shows columnDates.get(i).
     */
    private final List<DayView> columns = new ArrayList<>();

    private final List<ObjectProperty<Date>> columnDates = new ArrayList<>();

    private final TimelineView timelineView = new TimelineView();

    private final EqualSizesLayout days = new EqualSizesLayout(Orientation.HORIZONTAL);

    private final ScrollPane timelineScroll = new ScrollPane(timelineView);

    /**
     * A single counter handed to every column.
     */
    private final CallbackCounter loadCounter = new CallbackCounter();

    /**
     * Read once from the settings and shared by every column, so all days use the same value.
     */
    private final BooleanProperty overlapEvents =
            new SimpleBooleanProperty(PropertyUtils.getBooleanProperty("landscapedayoverlapevents", false));

    /**
     * The start date property currently followed, compared by identity in setStartDate().
     */
    private ObjectProperty<Date> shownDate;

    /**
     * Held in a field because it is registered only through a WeakChangeListener; without this
     * strong reference it could be collected and stop firing.
     */
    private final ChangeListener<Date> startDateListener = (observable, oldValue, newValue) -> updateColumnDates();

    public WeekView(CalendarData calendarData, ObjectProperty<Date> startDate, ResourceBundle bundle, ViewContext context) {
        super(bundle, null);
        this.context = context;
        this.calendarActionsManager = context.actionsManager;
        this.dayCount = PropertyUtils.getIntegerProperty("landdays", 7);
        this.skipWeekends = dayCount == 5 && PropertyUtils.getBooleanProperty("landscapedayskipweekends", false);
        getStyleClass().add("weekview");

        timelineView.setFont(PropertyUtils.getFontProperty("daytimelinefontflexible", "12:0"));
        timelineScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        timelineScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        timelineScroll.setFitToWidth(true);
        // Unmanaged, so the pane's own layout leaves it alone and layoutChildren() sizes and
        // places it; its scroll bars are hidden because it scrolls through the bound vvalue.
        timelineScroll.setManaged(false);
        timelineScroll.getStyleClass().add("weekview-timeline");

        for (int i = 0; i < dayCount; i++) {
            DayView column = new EmbeddedDayView(bundle, null, null, true, context, loadCounter);
            // A zero minimum width lets the columns shrink below their content width when space is
            // short.
            column.setMinWidth(0);
            column.setOverlapEvents(overlapEvents);
            column.dayViewLayout.hourHeightProperty().bind(timelineView.hourHeightProperty());
            column.dayViewTimedBackground.hourHeightProperty().bind(timelineView.hourHeightProperty());
            // Every column binds two ways to the same time line property, so scrolling any column
            // moves the time line and all other columns.
            column.scrollPaneTimedEvents.vvalueProperty().bindBidirectional(timelineView.scrollPaneVvalueProperty());
            // Only the last day shows a scroll bar; all days scroll together.
            if (i < dayCount - 1) {
                column.scrollPaneTimedEvents.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            }
            column.setCalendarData(calendarData);
            column.setCalendarActionsManager(context.actionsManager);
            columns.add(column);
            columnDates.add(new SimpleObjectProperty<>());
            days.getChildren().add(column);
        }
        timelineScroll.vvalueProperty().bindBidirectional(timelineView.scrollPaneVvalueProperty());
        // The time line takes its scroll pane height from the first column's timed area.
        timelineView.scrollPaneHeightProperty().bind(columns.get(0).scrollPaneTimedEvents.heightProperty());
        // A change in the time line's width requests a new layout, so that layoutChildren()
        // resizes its scroll pane.
        timelineView.widthProperty().addListener((observable, oldValue, newValue) -> requestLayout());

        AnchorPane.setTopAnchor(days, 0.0);
        AnchorPane.setBottomAnchor(days, 0.0);
        AnchorPane.setRightAnchor(days, 0.0);
        // The left offset is the time line's preferred width at construction.
        AnchorPane.setLeftAnchor(days, timelineView.getPrefWidth());
        getChildren().addAll(days, timelineScroll);

        setCalendarData(calendarData);
        // Runs after all columns exist, so the overrides can pass the dates on to them.
        setStartDate(startDate);
    }

    @Override
    public String getXMLFilename() {
        return null;
    }

    /**
     * The time line is placed beside the timed area of the first day, which lies below that day's
     * header and all-day area.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Laying out the days first makes the first column's bounds current before they are read.
        days.layout();
        ScrollPane firstTimed = columns.get(0).scrollPaneTimedEvents;
        // Until the column is in a scene, the time line keeps its last placement.
        if (firstTimed.getScene() == null) {
            return;
        }
        Bounds bounds = sceneToLocal(firstTimed.localToScene(firstTimed.getBoundsInLocal()));
        // The scroll pane gets the time line's preferred width and the timed area's top and
        // height, converted into this pane's coordinates.
        timelineScroll.resizeRelocate(0, bounds.getMinY(), timelineView.getPrefWidth(), bounds.getHeight());
    }

    @Override
    public void setStartDate(ObjectProperty<Date> startDate) {
        // Ignoring the property already shown also keeps a second listener off it.
        if (startDate == null || startDate == shownDate) {
            return;
        }
        super.setStartDate(startDate);
        shownDate = startDate;
        startDate.addListener(new WeakChangeListener<>(startDateListener));
        updateColumnDates();
        // Each column gets its own date property, so updateColumnDates() moves every column by
        // setting values.
        for (int i = 0; i < columns.size(); i++) {
            columns.get(i).setStartDate(columnDates.get(i));
        }
    }

    /**
     * Day i of the view is i days after the start date; with skipped weekends Saturdays and
     * Sundays are passed over.
     */
    private void updateColumnDates() {
        // Example with weekends skipped and a Friday start: Friday; Saturday moves on to Monday;
        // then Tuesday, Wednesday and Thursday. A Saturday start gives Monday first.
        Date date = calendarData.getDayStart(shownDate.get());
        for (ObjectProperty<Date> columnDate : columnDates) {
            if (skipWeekends) {
                Calendar cal = calendarData.createCalendar();
                cal.setTime(date);
                while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    date = calendarData.addDays(1, date);
                    cal.setTime(date);
                }
            }
            columnDate.set(date);
            date = calendarData.addDays(1, date);
        }
    }

    @Override
    public void setCalendarData(CalendarData calendarData) {
        // The same object again is ignored, so the columns are not set twice.
        if (calendarData != this.calendarData) {
            super.setCalendarData(calendarData);
            for (DayView column : columns) {
                column.setCalendarData(calendarData);
            }
        }
    }

    @Override
    public void setCalendarActionsManager(CalendarActionsManager calendarActionsManager) {
        super.setCalendarActionsManager(calendarActionsManager);
        for (DayView column : columns) {
            column.setCalendarActionsManager(calendarActionsManager);
        }
    }

    @Override
    public void setSelectedDayProperty(ObjectProperty<Date> dateProperty) {
        super.setSelectedDayProperty(dateProperty);
        for (DayView column : columns) {
            column.setSelectedDayProperty(dateProperty);
        }
    }

    @Override
    public void reloadData(CalendarItem2... changedItems) {
        for (DayView column : columns) {
            column.reloadData(changedItems);
        }
    }

    /**
     * Pages by the number of days shown.
     */
    @Override
    public void prevNextDay(ObjectProperty<Date> startOfFirstSelectedDay, Direction direction) {
        // Pages by dayCount even when weekends are skipped: five days on from a Monday is a
        // Saturday, which updateColumnDates() shows as the next Monday.
        startOfFirstSelectedDay.set(calendarData.addDays(direction == Direction.NEXT ? dayCount : -dayCount,
                startOfFirstSelectedDay.get()));
    }

    @Override
    public void leaveView() {
        super.leaveView();
        for (DayView column : columns) {
            column.leaveView();
        }
    }

    @Override
    public List<Date> getVisibleDays() {
        List<Date> result = new ArrayList<>();
        // One date per column, in column order; the entries are null while no start date has been
        // set.
        for (ObjectProperty<Date> columnDate : columnDates) {
            result.add(columnDate.get());
        }
        return result;
    }
}
