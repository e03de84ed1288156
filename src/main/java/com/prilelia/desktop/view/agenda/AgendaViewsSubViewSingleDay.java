/*
 * Shows one day of the agenda as a header row followed by item rows in a VBox. A date arrives
 * through setStartDate, reloadEvents or setEvents. reloadEvents fetches and filters the day's
 * items from CalendarData and hands them to setEvents, which rebuilds every row below the header
 * and refreshes the header through updateHeader. The AgendaRowsProvider builds each row, the
 * header text and the current-time marker, so the look of a day is decided there. startDate and
 * the observable shownDate are always set together, so bound listeners see every date change.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.CellStyle;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * The items of one day in the agenda: a header with the date, then one row per event or task; on
 * today a row marks the current time. The rows come from the AgendaRowsProvider.
 */
public class AgendaViewsSubViewSingleDay extends StackPane {

    /**
     * Holds the header as its first child and the item rows after it; setEvents relies on the
     * header staying in it when the rows are replaced.
     */
    public final VBox vBox = new VBox();

    public final HBox hBoxHeader = new HBox(5);

    public final Label dateLabel = new Label();

    public final ImageView popoutIconImageView = new ImageView();

    /**
     * How many description lines the event rows show.
     */
    public CellStyle descriptionDisplayOptions = CellStyle.Companion.getShowNone();

    private final Label subtitleLabel = new Label();

    private final ViewContext context;

    private final CalendarData calendarData;

    private final AgendaRowsProvider rowsProvider;

    /**
     * When true, updateHeader paints the header with the day color from DialogUtils.
     */
    private final boolean backgroundColorDates;

    /**
     * Day being shown; it is null until a date is given, and while it is null reloadEvents and
     * updateHeader do nothing.
     */
    private Date startDate;

    /**
     * Observable copy of startDate, set by setStartDate and setEvents, so views bound to it follow
     * each date change.
     */
    private final ObjectProperty<Date> shownDate = new SimpleObjectProperty<>();

    private boolean autoReloadEvents;

    /**
     * When set, this wins over the stored agendafiltercalendars property as the source of hidden
     * calendar keys.
     */
    private Supplier<Set<Integer>> hiddenCalendarPks;

    /**
     * Items of the last setEvents call in shown order; getItems returns this list itself, not a
     * copy.
     */
    private List<CalendarItem> items = new ArrayList<>();

    public AgendaViewsSubViewSingleDay(ViewContext context, Pane parentPane, AgendaRowsProvider rowsProvider, boolean backgroundColorDates) {
        this.context = context;
        this.calendarData = context.settings;
        this.rowsProvider = rowsProvider;
        this.backgroundColorDates = backgroundColorDates;
        getStyleClass().add("agenda-day");

        dateLabel.getStyleClass().add("agenda-date");
        subtitleLabel.getStyleClass().add("agenda-date-subtitle");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        hBoxHeader.setAlignment(Pos.CENTER_LEFT);
        hBoxHeader.setPadding(new Insets(4, 0, 2, 5));
        hBoxHeader.getChildren().addAll(dateLabel, subtitleLabel, spacer, popoutIconImageView);
        vBox.getChildren().add(hBoxHeader);
        vBox.setFillWidth(true);
        getChildren().add(vBox);
        StackPane.setAlignment(vBox, Pos.TOP_LEFT);

        // Called last, so the provider sees the finished header and box.
        rowsProvider.decorateDay(this);
    }

    public void setHiddenCalendarPks(Supplier<Set<Integer>> hiddenCalendarPks) {
        this.hiddenCalendarPks = hiddenCalendarPks;
    }

    /**
     * With auto reload the day loads its own items whenever its date is set.
     */
    public void setAutoReloadEvents(boolean autoReloadEvents) {
        this.autoReloadEvents = autoReloadEvents;
        // Without a date there is nothing to load yet; setStartDate does the loading later.
        if (autoReloadEvents && startDate != null) {
            reloadEvents();
        }
    }

    public void setStartDate(ObjectProperty<Date> startDate) {
        // Only the current value is read; later changes to the given property do not reach this
        // day.
        this.startDate = startDate.get();
        shownDate.set(this.startDate);
        // With auto reload off, only the header follows the new date; the old rows stay until
        // setEvents or reloadEvents runs.
        if (autoReloadEvents) {
            reloadEvents();
        } else {
            updateHeader();
        }
    }

    public Date getStartDate() {
        return startDate;
    }

    public ObjectProperty<Date> shownDateProperty() {
        return shownDate;
    }

    public List<CalendarItem> getItems() {
        return items;
    }

    /**
     * Loads the events and tasks of the day, leaving out hidden calendars.
     */
    public void reloadEvents() {
        if (startDate == null) {
            return;
        }
        // The tasksdisplayagenda property, true by default, chooses the source: getTasks with the
        // tasksagendawithoutduedate flag as its last argument when it is set, getEvents otherwise.
        List<? extends CalendarItem> dayItems = PropertyUtils.getBooleanProperty("tasksdisplayagenda", true)
                ? calendarData.getTasks(startDate, true, false, PropertyUtils.getBooleanProperty("tasksagendawithoutduedate", false))
                : calendarData.getEvents(startDate);
        List<CalendarItem> loaded = calendarData.prepareItems(dayItems, true);
        Set<Integer> hidden = hiddenCalendarPks != null ? hiddenCalendarPks.get()
                : PropertyUtils.getIntegerSetProperty("agendafiltercalendars", "");
        // A null or empty set keeps every item.
        if (hidden != null && !hidden.isEmpty()) {
            loaded = CalendarData.filterByCalendars(loaded, hidden);
        }
        setEvents(startDate, loaded);
    }

    public void setEvents(Date date, List<? extends CalendarItem> events) {
        this.startDate = date;
        shownDate.set(date);
        // Copied so later changes to the caller's list leave the rows and getItems unchanged; null
        // gives an empty, immutable list.
        this.items = events != null ? new ArrayList<>(events) : Collections.emptyList();
        updateHeader();

        Date nextDay = calendarData.addDays(1, date);
        List<Node> rows = new ArrayList<>();
        boolean today = calendarData.isToday(date);
        // Starting as true means no marker is added, which is the case on any day but today or
        // when agendacurrenttime is off.
        boolean timeRowAdded = !today || !PropertyUtils.getBooleanProperty("agendacurrenttime", true);
        Date now = calendarData.getNow();
        for (CalendarItem item : items) {
            Node row = null;
            if (item instanceof SimpleEvent) {
                SimpleEvent event = (SimpleEvent) item;
                // The marker goes before the first timed event that starts after now; all-day
                // events never trigger it. Example: at 10:00 with events at 09:00 and 11:00, the
                // rows are 09:00, marker, 11:00.
                if (!timeRowAdded && !event.isAllday() && event.getStartTime().after(now)) {
                    rows.add(rowsProvider.createCurrentTimeRow(calendarData));
                    timeRowAdded = true;
                }
                row = rowsProvider.createEventView(event, date, nextDay, descriptionDisplayOptions);
            } else if (item instanceof GTasksTask) {
                row = rowsProvider.createTaskView((GTasksTask) item, context, false, 0);
            }
            if (row != null) {
                rows.add(row);
            }
        }
        // No timed event today starts after now, so the marker goes at the end.
        if (!timeRowAdded) {
            rows.add(rowsProvider.createCurrentTimeRow(calendarData));
        }
        // Drops the previous rows while keeping the header, then the new rows are added below it.
        vBox.getChildren().retainAll(hBoxHeader);
        vBox.getChildren().addAll(rows);
    }

    private void updateHeader() {
        if (startDate == null) {
            return;
        }
        DayHeader header = rowsProvider.createDayHeader(startDate, calendarData);
        dateLabel.setText(header.title);
        // A null subtitle clears the label instead of keeping the text of an earlier day.
        subtitleLabel.setText(header.subtitle != null ? header.subtitle : "");
        if (backgroundColorDates) {
            Color color = (Color) DialogUtils.getDayColor(startDate, calendarData);
            // A null color removes the background.
            hBoxHeader.setBackground(color != null ? new Background(new BackgroundFill(color, null, null)) : null);
        }
    }
}
