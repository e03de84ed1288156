/*
 * Renders one day cell of the month grid: a vertical box with an optional date header on top and a
 * pane of event rows below it, wrapped in a scroll pane when asked. setEvents stores the day and
 * its items and builds one text row per item, with optional dividers, hiding and fading. It then
 * swaps the rows in and restyles the cell in one step on the FX thread. updateStyles derives the
 * selected, row-position, day and event CSS state from startDate, events and the shared
 * selectedDay property, and runs again when the listed color settings are redrawn or selectedDay
 * changes. Single clicks write into selectedDay, so setSelectedDayProperty has to be called before
 * the cell is clicked.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.AllDayDropHandler;
import com.prilelia.desktop.view.TextEventView;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.UnlimitedVBox;
import com.prilelia.desktop.view.agenda.DividerLine;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

public class MonthViewsSubViewSingleDay extends VBox implements CalendarView2 {

    /**
     * Stroke width in pixels of the light-gray cell borders, used for the normal top-and-right
     * border and for the month-separating line in border-only mode.
     */
    public static final int BORDER_WIDTH = 1;
    /**
     * Horizontal padding in pixels on both sides of the event rows; the right inset is kept equal
     * to the left.
     */
    public static final int EVENTS_LEFT_INSET = 3;
    public static final int EVENTS_RIGHT_INSET = EVENTS_LEFT_INSET;

    private CalendarActionsManager actionsManager;
    private DayDisplaySettings displaySettings;

    private final Pane eventsPane;
    private final MonthViewsSubViewSingleDayHeader header;

    /**
     * The day this cell shows; it stays null until setEvents is first called, and updateStyles
     * then skips every date-based class.
     */
    private Date startDate;
    /**
     * Items last passed to setEvents, reordered with all-day items last when that setting is on;
     * updateStyles and getEvents read this list.
     */
    private List<CalendarItem> events;
    private final Redrawable settingsListener;
    private final AllDayDropHandler dropHandler;
    private CalendarData calendarStore;
    private final ViewContext context;
    private boolean forceDateFontColor;
    /**
     * Kept as a field because setSelectedDayProperty registers it only through a
     * WeakChangeListener; this strong reference keeps the listener alive as long as the cell, so
     * selection changes keep reaching updateStyles.
     */
    private ChangeListener<Date> startDateListener = (observable, oldValue, newValue) -> updateStyles();
    private ObjectProperty<Date> selectedDay;

    /**
     * When true, setEvents draws only a month-separating top border and builds no event rows.
     */
    private boolean onlyBorder;

    public MonthViewsSubViewSingleDay(ViewContext context, Pane rootPane, MonthViewsSubViewSingleDayHeader header, DayDisplaySettings displaySettings, boolean showScrollPane, DayClickListener dayClickListener) {
        super();

        this.calendarStore = context.settings;
        this.actionsManager = context.actionsManager;
        this.context = context;
        this.displaySettings = displaySettings;

        // A zero minimum height lets the grid shrink the cell below its content; the clip set up
        // below then cuts off rows that do not fit.
        setMinHeight(0);
        getStyleClass().add("month-view-single-day");

        // Strokes are given in the order top, right, bottom, left, so only the top and right edges
        // are drawn and each line between neighbouring cells is drawn by just one of them.
        setBorder(new Border(new BorderStroke(Color.LIGHTGRAY, Color.LIGHTGRAY, Color.TRANSPARENT, Color.TRANSPARENT,
                BorderStrokeStyle.SOLID, BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE, BorderStrokeStyle.NONE,
                null, new BorderWidths(BORDER_WIDTH), null)));

        this.header = header;

        if (this.header != null) {
            getChildren().add(this.header);
        }

        this.eventsPane = new UnlimitedVBox(0);
        this.eventsPane.setPadding(new Insets(0, EVENTS_RIGHT_INSET, 0, EVENTS_LEFT_INSET));
        this.eventsPane.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));
        if (showScrollPane) {
            ScrollPane scrollPane = Utils.wrapInScrollPane(this.eventsPane);
            getChildren().add(scrollPane);
            VBox.setVgrow(scrollPane, Priority.ALWAYS);
        } else {
            getChildren().add(this.eventsPane);
        }

        // The clip follows the layout bounds so children that overflow the cell, such as rows in
        // the unscrolled pane, are not painted outside it.
        Rectangle clip = new Rectangle();
        setClip(clip);
        layoutBoundsProperty().addListener((observable, oldValue, newValue) -> {
            clip.setWidth(newValue.getWidth());
            clip.setHeight(newValue.getHeight());
        });
        dropHandler = new AllDayDropHandler(calendarStore, rootPane, context.bundle, this, actionsManager, this);
        setOnDragDropped(dropHandler); 
        // A double click opens the day through dayClickListener; any other click count marks this
        // day in the shared selectedDay property. Both branches consume the event so containing
        // views do not handle it as well.
        setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                dayClickListener.onClickedDay(getStartDate());
                event.consume();
            } else {
                selectedDay.set(startDate);
                event.consume();
            }
        });

        // Changes to the today, weekend and normal background colors or to the weekend-day setting
        // run updateStyles again.
        settingsListener = this::updateStyles;
        PropertyUtils.registerRedrawListener(settingsListener,
                "colorbackgroundtoday",
                "colorbackgroundweekend",
                "colorbackgroundnormal",
                "generalweekenddays");
    }

    /**
     * Sets the day and its items and rebuilds the rows. Items for which createTextItemView returns
     * null are skipped. A listener, if given, is told about each row built for a SimpleEvent, but
     * only once that row is in the pane. The rows are built on the calling thread, and only the
     * scene graph change goes to the FX thread.
     */
    public void setEvents(Date startDate, List<CalendarItem> originalEvents, Set<Integer> highlightedEventIds, EventViewListener listener, boolean equalRowHeightForAllDays) {

        this.startDate = startDate;
        this.events = originalEvents;

        // Border-only mode draws the top line only when the day seven days earlier is in another
        // month, which puts the cell in the first week row of its month. For example, March 3
        // minus 7 days is February 24, so the line is drawn; for March 10 it is not. The method
        // returns before any rows or styles are touched.
        if (this.isOnlyBorder()) {
            Calendar date = calendarStore.toCalendar(startDate);
            int month = date.get(Calendar.MONTH);
            date.setTime(startDate);
            date.add(Calendar.DATE, -7);
            boolean newWeek = month != date.get(Calendar.MONTH);

            Border border = new Border(new BorderStroke(Color.LIGHTGRAY, Color.LIGHTGRAY, Color.LIGHTGRAY, Color.LIGHTGRAY,
                    newWeek ? BorderStrokeStyle.SOLID : BorderStrokeStyle.NONE, BorderStrokeStyle.NONE, BorderStrokeStyle.NONE, BorderStrokeStyle.NONE,
                    null, new BorderWidths(BORDER_WIDTH), null));
            setBorder(border);
            return;
        } else {
            // Restores the normal top-and-right border in case this cell was earlier used in
            // border-only mode.
            setBorder(new Border(new BorderStroke(Color.LIGHTGRAY, Color.LIGHTGRAY, Color.TRANSPARENT, Color.TRANSPARENT,
                    BorderStrokeStyle.SOLID, BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE, BorderStrokeStyle.NONE,
                    null, new BorderWidths(BORDER_WIDTH), null)));
        }

        final Font font = displaySettings.getFont2();

        Map<TextEventView, SimpleEvent> simpleEventViews = new HashMap<>();
        if (originalEvents != null && displaySettings.isAllDayBelowTimed()) {
            // Sort all-day events to the end of the list.
            List<CalendarItem> allDays = originalEvents.stream().filter(CalendarItem::isAlldayOrTask).collect(Collectors.toList());
            // Order within the timed group and within the all-day group is kept. The caller's list
            // is left as it was, and both this.events and the loop below use the reordered copy.
            List<CalendarItem> newList = new ArrayList<>(originalEvents);
            newList.removeAll(allDays);
            newList.addAll(allDays);
            this.events = newList;
            originalEvents = newList;
        }

        final List<Node> views = new ArrayList<>();
        if (originalEvents != null) {
            // The day is handled as the span from startDate to one day later.
            final Date endDate = calendarStore.addDays(1, startDate);
            final boolean showAllDayEvents = displaySettings.isAllDayBackgroundEnabled();
            final boolean showTimedEvents = displaySettings.isTimedBackgroundEnabled();
            final boolean fadingOutEnabled = PropertyUtils.getBooleanProperty("monthfadepastevents", false);
            // Which isCalendarColumnText flag applies depends on the item kind: forDay below uses
            // onlyTimedEvents for all-day or task items and displayForAllDayEvents for timed ones.
            final boolean onlyTimedEvents = displaySettings.isCalendarColumnText(true);
            final boolean displayForAllDayEvents = displaySettings.isCalendarColumnText(false);

            final boolean showIcons = PropertyUtils.getBooleanProperty("monthstatusicons", true);

            boolean lastWasAllDay = false;
            final boolean showDividers = displaySettings.isDivisionLinesEnabled();
            final Color backgroundColorInit = DialogUtils.toColor(displaySettings.getTextColor());

            Date now = calendarStore.getToday();
            for (CalendarItem event : originalEvents) {
                boolean forDay = event.isAlldayOrTask() ? onlyTimedEvents : displayForAllDayEvents;
                // Rows are centered when forDay holds, except for SimpleEvent banners spanning
                // several days while both banner settings are on; those rows stay uncentered.
                boolean center = forDay && !(event instanceof SimpleEvent
                        && PropertyUtils.getBooleanProperty("monthbackgroundalldayeventsswitch", true)
                        && PropertyUtils.getBooleanProperty("monthwidgetbanner", true)
                        && CalendarData.isBannerEvent((SimpleEvent) event)
                        && calendarStore.isMultiDay(((SimpleEvent) event).getStartTime(), ((SimpleEvent) event).getEndTime()));

                TextItemView eventView = EventFormatter.createTextItemView(
                        event, calendarStore, actionsManager, startDate, endDate,
                        font,
                        "iconsdisplaymonth", showAllDayEvents, showTimedEvents, displaySettings.getHours(),
                        center, showIcons, equalRowHeightForAllDays, context.bundle,
                        displaySettings.isCalendarColumnText(event.isAlldayOrTask()), null, false, backgroundColorInit, displaySettings.getDescriptionStyle(), displaySettings.getLocationFormat(), context, (Color) DialogUtils.getDayColor(startDate, calendarStore));
                if (eventView == null){
                    continue;
                }
                // lastWasAllDay records whether a row gets a background: an all-day item with
                // all-day backgrounds on, or a timed item with timed backgrounds on. A divider
                // goes only between two consecutive rows without a background and never before the
                // first row. Skipped null views leave this state unchanged.
                boolean previousWasAllDay = lastWasAllDay;
                lastWasAllDay = (event.isAlldayOrTask() && showAllDayEvents) || (!event.isAlldayOrTask() && showTimedEvents);
                if (showDividers && !views.isEmpty() && !previousWasAllDay && !lastWasAllDay) {
                    views.add(new DividerLine(displaySettings.getAllDayDividerPaint()));
                }

                views.add(eventView);

                // Prevent the views from growing.
                VBox.setVgrow(eventView, Priority.NEVER);
                // setVisible keeps the row's space, so a highlighted event leaves a gap in place
                // instead of shifting the rows below it up.
                if (event instanceof SimpleEvent && highlightedEventIds != null && highlightedEventIds.contains(((SimpleEvent) event).getPk())) {
                    eventView.setVisible(false);
                } else {
                    eventView.setVisible(true);
                }

                // Only SimpleEvent items whose end time is before calendarStore's today value are
                // faded to half opacity.
                if (fadingOutEnabled && event instanceof SimpleEvent && ((SimpleEvent) event).getEndTime().before(now)) {
                    eventView.setOpacity(0.5);
                }

                if (listener != null && event instanceof SimpleEvent) {
                    // For SimpleEvent items the row is cast to TextEventView; this map feeds the
                    // listener after the rows are attached.
                    simpleEventViews.put((TextEventView) eventView, (SimpleEvent) event);
                }
            }
        }

        // The scene graph is changed in one block on the FX thread, at once when already there,
        // so a week row sees the views of each day before it lays out its banners. The listener
        // is only called after the views have been added to the pane, so it never sees detached
        // views.
        DialogUtils.runOnFxThread(() -> {
            if (header != null) {
                header.setStartDate(startDate);
            }
            updateStyles();

            eventsPane.getChildren().setAll(views);

            if (listener != null) {
                simpleEventViews.keySet().forEach(textEventView -> listener.viewForEventCreated(textEventView, simpleEventViews.get(textEventView)));
            }
        });
    }

    /**
     * Recomputes the cell's CSS state from startDate, events and selectedDay. It is called from
     * setEvents, from the redraw listener and on selectedDay changes. Repeating it gives the same
     * result, since the row classes are removed before being added again.
     */
    protected void updateStyles() {
        // The selected pseudo class is set only when selectedDay holds a date equal to this cell's
        // startDate.
        DialogUtils.setPseudoClassState(selectedDay != null && selectedDay.get() != null && selectedDay.get().equals(startDate), "selected", this);

        DialogUtils.applyDayStyle(startDate, calendarStore, this); 
        DialogUtils.applyDayStyle(startDate, calendarStore, eventsPane);

        getStyleClass().removeAll("lastrow", "firstrow", "firstday");

        if (startDate != null) {
            {
                // Sets "lastrow" when the month of startDate differs from the month seven days
                // after startDate.
                Calendar date = calendarStore.toCalendar(startDate); 
                int month = date.get(Calendar.MONTH);
                date.setTime(startDate);
                // Example: January 28 plus seven days is February 4, so the cell is in the last
                // week row of January.
                date.add(Calendar.DATE, 7);
                boolean newWeek = month != date.get(Calendar.MONTH);
                if (newWeek) {
                    getStyleClass().add("lastrow");
                }
            }

            {
                // Sets "firstrow" when the month of startDate differs from the month seven days
                // before startDate.
                Calendar date = calendarStore.toCalendar(startDate);
                int month = date.get(Calendar.MONTH);
                // Example: March 3 minus seven days is February 24, so the cell is in the first
                // week row of March.
                date.add(Calendar.DATE, -7);
                boolean newWeek = month != date.get(Calendar.MONTH);
                if (newWeek) {
                    getStyleClass().add("firstrow");
                }
            }

            {
                Calendar date = calendarStore.toCalendar(startDate);
                boolean firstDay = date.get(Calendar.DAY_OF_MONTH) == 1;
                if (firstDay) {
                    getStyleClass().add("firstday");
                }
            }

            // A day without items still gets event styling, applied with an empty list.
            final List<CalendarItem> events = this.events != null ? this.events : Collections.emptyList();
            DialogUtils.applyEventStyle(calendarStore, startDate, events, this);
            DialogUtils.applyEventStyle(calendarStore, startDate, events, eventsPane);

            if (header != null) {
                // Only today's header gets the colorbackgroundtoday fill, defaulting to pale
                // yellow; other days clear the background so a reused header does not keep the
                // highlight.
                if (calendarStore.isToday(startDate)) {
                    header.setBackground(new Background(new BackgroundFill(
                            DialogUtils.toColor(PropertyUtils.getIntColorProperty("colorbackgroundtoday", PropertyUtils.paleYellowColor)),
                            null, null)));
                } else {
                    header.setBackground(null);
                }
            }
        }
    }

    @Override
    public Date getStartDate() {
        return this.startDate;
    }

    public List<CalendarItem> getEvents() {
        return events;
    }

    public boolean isForceDateFontColor() {
        return forceDateFontColor;
    }

    public void setForceDateFontColor(boolean forceDateFontColor) {
        this.forceDateFontColor = forceDateFontColor;
    }

    /**
     * The drop handler keeps its own reference, so it is updated as well; otherwise drops would
     * still go through the old manager.
     */
    public void setCalendarActionsManager(CalendarActionsManager actionsManager) {
        this.actionsManager = actionsManager;
        dropHandler.calendarActionsManager = actionsManager;
    }

    /**
     * Must be set before the cell is clicked, since single clicks write into this property. The
     * listener is held weakly, so the property alone does not keep this cell reachable.
     */
    public void setSelectedDayProperty(ObjectProperty<Date> selectedDay) {
        this.selectedDay = selectedDay;
        selectedDay.addListener(new WeakChangeListener<>(startDateListener));
    }

    public void setOnlyBorder(boolean onlyBorder) {
        this.onlyBorder = onlyBorder;
    }

    public boolean isOnlyBorder() {
        return onlyBorder;
    }
}
