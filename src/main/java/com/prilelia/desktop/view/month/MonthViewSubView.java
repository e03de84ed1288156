/*
 * Shows one week row of a month view: seven day boxes side by side, filled with events or tasks,
 * plus all-day banner events that span several days, drawn as overlay nodes in the parent pane. A
 * change of start date or of the calendar data goes through refreshDays. It drops stale content
 * and submits layoutDays to a throttle. layoutDays loads, sorts and aligns the items for each day,
 * then hands the scene graph work to Platform.runLater, which fills the boxes, builds the spanning
 * overlays and places them against anchor views in the days. clearOverlays removes the overlay
 * nodes and their layout listeners before each new placement, and the parent must be a
 * MonthViewSubViewWithOverlay.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.foundation.ThrottledRunner;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.network.contacts.CalendarEventDraft;
import com.prilelia.desktop.persistency.CalendarChangeEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.EventListUtils;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.CellStyle;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.TextEventView;
import com.prilelia.desktop.view.CalendarDataReceiver;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.jetbrains.annotations.NotNull;

import unnamed.StageWindow;

public class MonthViewSubView extends EqualSizesLayout implements MonthViewContent, CalendarDataReceiver {

    /**
     * The number of days in the week: 7
     */
    private int dayCount = 7;

    /**
     * View for the day boxes (one for each day).
     */
    private List<MonthViewsSubViewSingleDay> days;

    /**
     * The overlay events, that are added to the parent pane.
     */
    private List<Node> overlayNodes = new ArrayList<>();

    /**
     * Tasks that remove the registered layout listeners.
     */
    private final List<Runnable> cleanupTasks = new ArrayList<>();

    /**
     * The width listener.
     */
    private ChangeListener<Number> widthListener;

    /**
     * The selected start date.
     */
    protected ObjectProperty<Date> startDate;

    /**
     * The calendar data.
     */
    protected CalendarData calendarData;

    /**
     * The calendar actions manager.
     */
    private CalendarActionsManager actionsManager;

    /**
     * Throttles the reloading of the data.
     */
    private final ThrottledRunner reloadThrottle = new ThrottledRunner(1000L, true, true);

    /**
     * The model data.
     */
    private ViewContext modelData;

    /**
     * The displayed month.
     */
    private SimpleIntegerProperty displayedMonth;

    /**
     * A listener for when calendar items change and we need to make sure the view is re-rendered.
     */
    private final ListChangeListener<CalendarChangeEvent> changeListener = (change) -> {
        // Picks the days that currently show events but for which eventListUtils now yields no
        // items on their date. These are passed to refreshDays as the days whose current events
        // are kept, and every other day is reloaded.
        List<MonthViewsSubViewSingleDay> enabledEmptyDays = days.stream().filter((day) -> {
            if (!EventListUtils.isEmpty(day.getEvents())) {
                List<CalendarItem> dayItems = new ArrayList<>();
                calendarData.eventListUtils.addItemsForDate(dayItems, day.getStartDate());
                return dayItems.isEmpty();
            }
            return false;
        }).collect(Collectors.toList());
        // When all seven days fall into that set, no refresh is scheduled; with any smaller count,
        // including zero, a throttled reload runs.
        if (enabledEmptyDays.size() < dayCount) {
            refreshDays(enabledEmptyDays);
        }
    };

    /**
     * The last render date.
     */
    private Date lastRenderedDate;

    /**
     * @param modelData The model data.
     * @param pane The pane.
     */
    public MonthViewSubView(ViewContext modelData, Pane pane) {
        // Horizontal orientation places the seven day boxes side by side in one row.
        super(Orientation.HORIZONTAL);
        this.modelData = modelData;
        setCalendarData(modelData.settings);
        setMinHeight(0);

        days = new ArrayList<>();

        for (int i = 0; i < dayCount; i++) {
            // Each day gets its own MonthViewSettings from the overridable createDayModel, shared
            // between that day and its header.
            MonthViewSettings dayModelData = createDayModel(modelData);
            MonthViewsSubViewSingleDay day = new MonthViewsSubViewSingleDay(modelData, pane, new MonthViewsSubViewSingleDayHeader(modelData, dayModelData), dayModelData, false, (date) -> {
                // The property selects what a double click on a day opens: 0 the day view, 1 week
                // boxes, 2 agenda, 3 the default view, 5 a new event draft starting at that date.
                // Any other value, such as 4, does nothing.
                switch (PropertyUtils.getIntegerProperty("monthopendoubleclickview", 0)) {
                    case 0:
                        modelData.actionsManager.openView(date, CalendarActionsManager.ViewType.DAY);
                        break;
                    case 1:
                        modelData.actionsManager.openView(date, CalendarActionsManager.ViewType.WEEKBOXES);
                        break;
                    case 2:
                        modelData.actionsManager.openView(date, CalendarActionsManager.ViewType.AGENDA);
                        break;
                    case 3:
                        modelData.actionsManager.openDefaultView();
                        break;
                    case 5:
                        CalendarEventDraft event = new CalendarEventDraft();
                        event.start = date;
                        modelData.actionsManager.createEvent(null, event);
                        break;
                }
            });
            days.add(day);
            // Unbounded maximum sizes let the layout stretch every box to fill its share of the
            // row.
            day.setMaxWidth(Double.MAX_VALUE);
            day.setMaxHeight(Double.MAX_VALUE);
            getChildren().add(day);
        }
    }

    /**
     * Subclasses can override this to give each day box a different settings object; it must not
     * return null.
     */
    @NotNull
    protected MonthViewSettings createDayModel(ViewContext modelData) {
        return new MonthViewSettings(modelData);
    }

    /**
     * A null flag counts as not all-day, so the timed-event setting is read.
     */
    public static boolean isUseCalendarColorsForText(Boolean allDay) {
        if (allDay != null && allDay) {
            return PropertyUtils.getBooleanProperty("monthswcalcoltxtallday", true);
        } else {
            return PropertyUtils.getBooleanProperty("monthswcalcoltxt", true);
        }
    }

    /**
     * @param calendarData The calendar data.
     */
    @Override
    public void setCalendarData(CalendarData calendarData) {
        this.calendarData = calendarData;
        // The list keeps only a weak reference to the listener; the changeListener field holds the
        // strong one, so the registration lasts as long as this view does.
        calendarData.eventListUtils.items.addListener(new WeakListChangeListener<>(changeListener));
    }

    /**
     * @param startDate The start date property.
     */
    @Override
    public void setStartDate(ObjectProperty<Date> startDate) {
        Date oldDate = this.startDate != null ? this.startDate.get() : null;
        this.startDate = startDate;
        // Only a change of the date value triggers a reload; passing a new property that holds the
        // same date just swaps the reference.
        if (!DateUtils.isEqual(oldDate, startDate.get())) {
            reloadData();
        }
    }

    @Override
    public Date getStartDate() {
        return startDate.get();
    }

    @Override
    public void setCalendarActionsManager(CalendarActionsManager actionsManager) {
        // Kept for the overlay text views and passed on to every day box.
        this.actionsManager = actionsManager;
        for (MonthViewsSubViewSingleDay day : days) {
            day.setCalendarActionsManager(actionsManager);
        }
    }

    /**
     * @param displayedMonth The displayed month.
     */
    public void setDisplayedMonth(SimpleIntegerProperty displayedMonth) {
        // Stored only; isDayVisible reads it during the next layout, so a change shows after a
        // reload.
        this.displayedMonth = displayedMonth;
    }

    /**
     * @return The displayed month.
     */
    public SimpleIntegerProperty getDisplayedMonth() {
        return displayedMonth;
    }

    @Override
    public void reloadData(CalendarItem2... changedItems) {
        // No day keeps its events, so all seven are reloaded, unless the relevance check in
        // refreshDays drops the call.
        refreshDays(Collections.emptyList(), changedItems);
    }

    /**
     * @param daysOpenSoFar The days whose current events are kept instead of being loaded again.
     * @param changedItems The changed calendar items.
     */
    protected void refreshDays(List<MonthViewsSubViewSingleDay> daysOpenSoFar, CalendarItem2... changedItems) {
        // Captured once so the throttled layout can tell whether the week moved on before it ran.
        final Date oldStartDate = startDate.get();

        // Check if these elements really are relevant for this view:
        if (changedItems != null && changedItems.length > 0) {
            boolean relevant = false;
            // Checks each of the seven dates. The first date DialogUtils.isAffected reports ends
            // the search; if none is affected, the refresh is skipped.
            for (int i = 0; i < dayCount; i++) {
                Date dayStart = calendarData.addDays(i, oldStartDate);
                if (DialogUtils.isAffected(dayStart, calendarData, "tasksmonthwithoutduedate", changedItems)) {
                    relevant = true;
                    break;
                }
            }
            if (!relevant) {
                return;
            }
        }

        // When the week differs from the one last rendered, the old events, width listener and
        // overlays are cleared at once, so the previous week's items are not shown during the
        // throttle delay.
        if (lastRenderedDate != null && !lastRenderedDate.equals(oldStartDate)) {
            // reset the events of the days
            Calendar dayStart = calendarData.toCalendar(oldStartDate);
            for (int i = 0; i < dayCount; i++) {
                // Null lists reset each box to its date with no events.
                days.get(i).setEvents(dayStart.getTime(), null, null, null, PropertyUtils.getBooleanProperty("monthappendlocation", false));
                dayStart.add(Calendar.DAY_OF_MONTH, 1);
            }
            setWidthListener(null);
            // Hide the overlay events:
            clearOverlays();
        }

        // Throttle the reload:
        reloadThrottle.submit(() -> layoutDays(daysOpenSoFar, oldStartDate), null);
    }

    /**
     * @param daysOpenSoFar The days whose current events are kept.
     * @param oldStartDate The start date when this refresh was scheduled.
     */
    protected final void layoutDays(List<MonthViewsSubViewSingleDay> daysOpenSoFar, Date oldStartDate) {
        // The throttle can run this after the start date has moved on; such a stale run is
        // dropped.
        if (!startDate.get().equals(oldStartDate)) {
            // only do something if this still is the correct date
            return;
        }

        // Calendar copy of the start date, advanced one day per loop iteration and reset
        // afterwards.
        Calendar day = calendarData.toCalendar(oldStartDate);

        // pre-calculate the events:
        calendarData.preloadEvents(day.getTime(), calendarData.addDays(dayCount, oldStartDate));

        // Checked again because the start date can change while preloading runs.
        if (!startDate.get().equals(oldStartDate)) {
            // only do something if this still is the correct date
            return;
        }

        // Banner mode turns on three things: duration ordering of all-day items, the cross-day
        // alignment below and, in collectBackgroundEvents, the spanning overlays.
        boolean widgetBanner = PropertyUtils.getBooleanProperty("monthwidgetbanner", true);
        // When set, the calendar-order tie break in the sort is skipped.
        boolean ordeAllday = PropertyUtils.getBooleanProperty("orderallday", false);

        // fill the boxes:
        List<List<CalendarItem>> calendarItemsDays = new ArrayList<>();
        for (int i = 0; i < dayCount; i++) {
            List<CalendarItem> calendarItems;
            // Hidden days still add an empty list and advance the calendar, so list index i always
            // matches day box i.
            boolean visible = isDayVisible(day);
            if (visible) {
                // Days from daysOpenSoFar reuse the list they already show instead of loading
                // again.
                if (daysOpenSoFar.contains(days.get(i))) {
                    calendarItems = days.get(i).getEvents();
                } else {

                    // Loads either tasks through loadTasks or events through loadEvents, depending
                    // on showTasksInMonth. The event result is copied into a new ArrayList.
                    calendarItems = showTasksInMonth() ? calendarData.prepareItems(loadTasks(day.getTime(), true, true, PropertyUtils.getBooleanProperty("tasksmonthwithoutduedate", false)), true) : new ArrayList<>(calendarData.prepareItems(loadEvents(day.getTime()), true));
                    // Ausblenden gewählter Kalender:
                    calendarItems = CalendarData.filterByCalendars(filterCalendarItems(calendarItems), PropertyUtils.getPropertyOrDefault("monthfiltercalendars", ""));

                    // Items held in eventListUtils for this date are appended to the filtered
                    // list.
                    calendarData.eventListUtils.addItemsForDate(calendarItems, day.getTime());
                }
            } else {
                // do not show items for a day that is a different month and the option to only show days in the current month is enabled
                calendarItems = Collections.emptyList();
            }
            calendarItemsDays.add(calendarItems);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Resets the calendar so the later UI pass walks the same seven dates from the start.
        day.setTime(oldStartDate);

        // Sort the elements:
        for (int i = 0; i < dayCount; i++) {
            // Non-task items come before GTasksTask items. Among those, all-day or task items come
            // before timed ones; all-day items are ordered longest first in banner mode, and timed
            // items by start date. Ties fall back to calendar index and then calendar key for two
            // SimpleEvents, unless orderallday is set, and finally to display title. Example: a
            // three-day all-day event, a one-day all-day event and a 9:00 meeting sort in that
            // order.
            Collections.sort(calendarItemsDays.get(i), (o1, o2) -> {
                int r = 0;
                if (o1 instanceof GTasksTask && !(o2 instanceof GTasksTask)) {
                    r = 1;
                } else if (!(o1 instanceof GTasksTask) && (o2 instanceof GTasksTask)) {
                    r = -1;
                } else if (o1.isAlldayOrTask() && !o2.isAlldayOrTask()) {
                    r = -1;
                } else if (!o1.isAlldayOrTask() && o2.isAlldayOrTask()) {
                    r = 1;
                } else if (o1.isAlldayOrTask() && o2.isAlldayOrTask()) {
                    if (widgetBanner) {
                        // Arguments are reversed so the longer duration comes first.
                        r = new Long(o2.getDuration()).compareTo(o1.getDuration());
                    }
                } else {
                    r = o1.getDate(calendarData.getTimeZone()).compareTo(o2.getDate(calendarData.getTimeZone()));
                }
                if (r == 0 && !ordeAllday) {
                    if (o1 instanceof SimpleEvent && o2 instanceof SimpleEvent) {
                        r = Integer.compare(calendarData.getCalendarIndex((SimpleEvent)o1), calendarData.getCalendarIndex((SimpleEvent)o2));
                        if (r == 0) {
                            r = Integer.compare(((SimpleEvent)o1).getFkCalendar(), ((SimpleEvent)o2).getFkCalendar());
                        }
                    }
                }
                if (r == 0) {
                    r = o1.getDisplayTitle(calendarData).compareTo(o2.getDisplayTitle(calendarData));
                }
                return r;
            });
        }

        // Align the banner events across the days:
        if (widgetBanner) {
            // Positions of all-day SimpleEvents on the first day seed the alignment.
            Set<Integer> lastDayAlldays = new HashSet<>();
            for (int j = 0; j < calendarItemsDays.get(0).size(); j++) {
                if ((calendarItemsDays.get(0).get(j) instanceof SimpleEvent) && ((SimpleEvent) calendarItemsDays.get(0).get(j)).isAllday()) {
                    lastDayAlldays.add(j);
                }
            }
            // For each following day, an all-day event at position j yesterday is searched for at
            // a later position today and moved to j, so a multi-day event keeps one row across the
            // week. Example: event A at index 0 on day 0 and index 2 on day 1 is removed from 2
            // and inserted at 0, shifting day 1's items 0 and 1 down by one.
            for (int i = 1; i < dayCount; i++) {
                List<CalendarItem> yesterdayItems = calendarItemsDays.get(i - 1);
                List<CalendarItem> todayItems = calendarItemsDays.get(i);
                Set<Integer> alldays = new HashSet<>();
                // Only positions present in both lists are checked.
                for (int j = 0; j < todayItems.size() && j < yesterdayItems.size(); j++) {
                    if (lastDayAlldays.contains(j)) {
                        // Find the matching element in the today item list first:
                        for (int k = j + 1; k < todayItems.size(); k++) {
                            // Counts as the same event when the keys are positive and equal, or
                            // when today's item has an android id equal to yesterday's.
                            if ((todayItems.get(k) instanceof SimpleEvent) && ((((SimpleEvent) todayItems.get(k)).getPk() > 0 && ((SimpleEvent) todayItems.get(k)).getPk() == ((SimpleEvent) yesterdayItems.get(j)).getPk()) || (((SimpleEvent) todayItems.get(k)).get_androidId() != null && ((SimpleEvent) todayItems.get(k)).get_androidId().equals(((SimpleEvent) yesterdayItems.get(j)).get_androidId())))) {
                                if (j != k) {
                                    todayItems.add(j, todayItems.remove(k));
                                }
                                break;
                            }
                        }
                    }
                    // Positions checked after any move become the all-day set compared against the
                    // next day.
                    if ((todayItems.get(j) instanceof SimpleEvent) && ((SimpleEvent) todayItems.get(j)).isAllday()) {
                        alldays.add(j);
                    }
                }
                lastDayAlldays = alldays;
            }
        }


        // All scene graph changes run on the JavaFX application thread, using the prepared item
        // lists and the reset calendar.
        Platform.runLater(() -> {
            // Recorded here so refreshDays compares against the week actually put on screen.
            lastRenderedDate = oldStartDate;

            // Running overlays keyed by event key; an entry moves to overlayEventsDone once its
            // span has passed.
            final Map<Integer, OverlayEvent> overlayEvents = new HashMap<>();
            List<OverlayEvent> overlayEventsDone = new ArrayList<>();

            // The anchor views of the overlay events and the event views of the previous day:
            Map<OverlayEvent, TextEventView> overlayEventAnchors = new HashMap<>();
            // Event keys to text views of the day just filled, handed to EventLayoutCallback. The
            // next day uses this map to hide the start text of a banner that becomes an overlay.
            Map<Integer, TextEventView> dayEventViews = new HashMap<>();

            // Fill the days:
            for (int i = 0; i < dayCount; i++) {
                boolean visible = isDayVisible(day);
                if (visible) {
                    days.get(i).setVisible(true);

                    List<CalendarItem> calendarItemsToThisDay = calendarItemsDays.get(i);

                    // Add the background event:
                    List<OverlayEvent> overlayEventsToday = collectBackgroundEvents(calendarItemsDays, overlayEvents, i, calendarItemsToThisDay);

                    // Remove the overlay events that have ended:
                    for (Iterator<Integer> iter = overlayEvents.keySet().iterator(); iter.hasNext(); ) {
                        OverlayEvent overlayEvent = overlayEvents.get(iter.next());
                        // An overlay covers days startDay to startDay + spanDays - 1. For example,
                        // startDay 1 with spanDays 3 covers days 1 to 3 and moves to the done list
                        // at i = 4. collectBackgroundEvents extends spans before this check, so a
                        // continuing event stays.
                        if (overlayEvent.startDay + overlayEvent.spanDays <= i) {
                            overlayEventsDone.add(overlayEvent);
                            iter.remove();
                        }
                    }

                    // Collect the pks of the running overlay events:
                    Set<Integer> reservedPositions = new HashSet<>();
                    // Keys of running and newly started overlays are passed to setEvents as
                    // reserved positions.
                    for (Integer position : overlayEvents.keySet()) {
                        reservedPositions.add(position);
                    }
                    for (OverlayEvent overlayEvent : overlayEventsToday) {
                        reservedPositions.add(overlayEvent.eventPk);
                    }

                    // Set the events
                    Map<Integer, TextEventView> previousDayEventViews = dayEventViews;
                    // Fresh map for this day; the previous one is still needed to hide anchors
                    // below.
                    dayEventViews = new HashMap<>();
                    days.get(i).setEvents(day.getTime(), calendarItemsToThisDay, reservedPositions, new EventLayoutCallback(this, dayEventViews, overlayEventsToday, overlayEventAnchors), PropertyUtils.getBooleanProperty("monthappendlocation", false));

                    // Hide the texts of the previous day:
                    for (OverlayEvent overlayEvent : overlayEventsToday) {
                        // The banner's text in the previous day box, where it started, is hidden,
                        // since the overlay draws it across the days.
                        TextEventView anchor = previousDayEventViews.get(overlayEvent.eventPk);
                        if (anchor != null) {
                            anchor.setVisible(false);
                        }
                    }

                    // Visible days draw fully. Hidden days show only their border and get an empty
                    // list and a no-op layout callback.
                    days.get(i).setOnlyBorder(false);
                } else {
                    days.get(i).setOnlyBorder(true);
                    days.get(i).setEvents(day.getTime(), new ArrayList<>(), new HashSet<>(), (v, e) -> {
                    }, PropertyUtils.getBooleanProperty("monthappendlocation", false));
                }

                // Advanced for hidden days too, so dates stay in step with the box index.
                day.add(Calendar.DAY_OF_MONTH, 1);
            }


            // Place the overlay events:
            List<OverlayEvent> overlayEventsFinal = new ArrayList<>(overlayEventsDone);
            // Ended and running overlays are placed together; layoutOverlayEvents appends the
            // running ones to the list it is given.
            layoutOverlayEvents(overlayEvents, overlayEventsFinal, overlayEventAnchors);

            // A width change relays the overlays out with a fresh copy of the done list, because
            // reusing one list would collect the running overlays again on every call.
            setWidthListener((observable, oldValue, newValue) -> layoutOverlayEvents(overlayEvents, new ArrayList<>(overlayEventsDone), overlayEventAnchors));
        });
    }

    /**
     * @return Whether tasks are displayed in the month view.
     */
    protected boolean showTasksInMonth() {
        // Defaults to true, in which case the month shows tasks instead of events.
        return PropertyUtils.getBooleanProperty("tasksdisplaymonth", true);
    }

    /**
     * @param date The relevant date.
     * @return The items loaded for this date.
     */
    protected List<CalendarItem> loadTasks(Date date, boolean onlyOpenTasks, boolean dueDateFilterActive, boolean ignoreGtaskWithoutDueDateSetting) {
        // Calls getTasks with both filter flags fixed to true and passes on only the last
        // argument.
        return calendarData.getTasks(date, true, true, ignoreGtaskWithoutDueDateSetting);
    }

    /**
     * @param date The relevant date.
     * @return All events that should be loaded for the given date.
     */
    protected List<SimpleEvent> loadEvents(Date date) {
        // Overridable hook; the default returns the calendar data's events for the date.
        return calendarData.getEvents(date);
    }

    /**
     * @param day The day to check.
     * @return If the given day should be visible
     */
    private boolean isDayVisible(Calendar day) {
        // A day is hidden only when a displayed month is set, monthhideotherdays is on and the
        // day's month differs. Calendar.MONTH is zero based, so displayedMonth must use the same
        // numbering.
        return !(displayedMonth != null && PropertyUtils.getBooleanProperty("monthhideotherdays", false) && displayedMonth.get() != day.get(Calendar.MONTH));
    }

    /**
     * Hook for subclasses to drop items before the calendar filter; the default keeps all of them.
     */
    protected List<CalendarItem> filterCalendarItems(List<CalendarItem> calendarItems) {
        return calendarItems;
    }

    @Override
    public boolean showsDate(Date day) {
        // The range runs from the start date to seven days later; DateUtils.isBetween decides how
        // the ends are treated.
        Date endDate = calendarData.addDays(dayCount, startDate.get());
        return DateUtils.isBetween(startDate.get(), endDate, day);
    }

    /**
     * Adds the overlay events to the parent pane, and set them to the correct layout.
     *
     * @param overlayEventsMap The overlay events that are still running.
     * @param overlayEvents The overlay events that have ended.
     * @param overlayEventAnchor The anchor views of the overlay events.
     */
    private void layoutOverlayEvents(Map<Integer, OverlayEvent> overlayEventsMap, List<OverlayEvent> overlayEvents, Map<OverlayEvent, TextEventView> overlayEventAnchor) {
        // Earlier overlay nodes and their listeners are removed first, so repeated calls do not
        // stack.
        clearOverlays();

        boolean fadePastEvents = PropertyUtils.getBooleanProperty("monthfadepastevents", false);

        boolean statusIcons = PropertyUtils.getBooleanProperty("monthstatusicons", true);
        Color weekHourEventTextColor =  DialogUtils.toColor(PropertyUtils.getIntColorProperty("monthcoltext", -1));
        Font eventFont = PropertyUtils.getFontProperty("monthfont", "13:0");

        // Mutates the passed list: running overlays are appended to the ended ones.
        overlayEvents.addAll(overlayEventsMap.values());
        for (OverlayEvent overlayEvent : overlayEvents) {
            SimpleEvent fevent = overlayEvent.event;
            TextEventView textView = new TextEventView(fevent, calendarData, actionsManager, true, false, null, null, true, weekHourEventTextColor, eventFont, "iconsdisplaymonth", PropertyUtils.getIntegerProperty(null, "monthhours", 0), false, statusIcons, false, modelData.bundle, isUseCalendarColorsForText(overlayEvent.event.isAllday()), CellStyle.getShowNone(), null, modelData);
            StageWindow.installTooltip(textView, overlayEvent.event, calendarData, "montheventhovertooltip", false, eventFont, PropertyUtils.getIntegerProperty(null, "monthhours", 0));
            // Width covers spanDays columns of one seventh of this view, minus 8 pixels of inset.
            // With a width of 700 and spanDays 3, that is 300 - 8 = 292.
            textView.setMinWidth(getWidth() / 7d * overlayEvent.spanDays - 3d - 3d - 2d);
            textView.setMaxWidth(textView.getMinWidth());
            textView.setMinHeight(Double.NEGATIVE_INFINITY);
            // With fading on, overlays whose end time lies before now are drawn at half opacity.
            if (fadePastEvents && overlayEvent.event.getEndTime().before(calendarData.getNow())) {
                textView.setOpacity(0.5);
            }
            // Links the overlay to the anchor view whose position it follows.
            overlayEvent.overlayView = textView;
            overlayEvent.anchorView = overlayEventAnchor.get(overlayEvent);
            ((MonthViewSubViewWithOverlay) getParent()).getChildren().add(textView);
            // Tracked so clearOverlays can take exactly these nodes out of the parent.
            overlayNodes.add(textView);
        }

        // With nothing to place, the CSS and layout pass is skipped.
        if (overlayEvents.isEmpty()) {
            return;
        }
        // Forces CSS and layout on the parent so the anchor views have real coordinates before
        // positioning.
        getParent().applyCss();
        getParent().layout();

        for (OverlayEvent overlayEvent : overlayEvents) {
            positionOverlayEvent(overlayEvent);
            ChangeListener<Number> listener = (observable, oldValue, newValue) -> positionOverlayEvent(overlayEvent);
            // Anchors move when a day box lays out again. Listening on the anchor's layoutY and
            // its parent's keeps the overlay following it, and addLayoutListener records each
            // listener for removal.
            addLayoutListener(overlayEvent.anchorView.layoutYProperty(), listener);
            if (overlayEvent.anchorView.getParent() != null) {
                addLayoutListener(overlayEvent.anchorView.getParent().layoutYProperty(), listener);
            }
        }
    }

    /**
     * @param overlayEvent The overlay event to position.
     */
    private void positionOverlayEvent(OverlayEvent overlayEvent) {
        // The anchor's top-left corner is mapped through scene coordinates into the parent's
        // space, where the overlay lives.
        Point2D layoutPoint = getParent().sceneToLocal(overlayEvent.anchorView.localToScene(0, 0));
        final double y = layoutPoint.getY();
        overlayEvent.overlayView.setLayoutY(y);
        // x is startDay column widths plus a 4 pixel inset, width is spanDays columns minus 8,
        // height is 50. With a width of 700, startDay 2 and spanDays 3, the bar runs from x 204 to
        // 496.
        Region.layoutInArea(overlayEvent.overlayView, getWidth() / 7d * overlayEvent.startDay + 3d + 1d, y, getWidth() / 7d * overlayEvent.spanDays - 3d - 3d - 2d, 50, 0d, null, false, false, HPos.LEFT, VPos.TOP, true);
    }

    /**
     * Add a layout observer to an observable.
     *
     * @param observable The observable.
     * @param listener The listener.
     */
    private void addLayoutListener(ObservableValue<Number> observable, ChangeListener<Number> listener) {
        observable.addListener(listener);
        // Each registration gets a matching removal task that clearOverlays runs.
        cleanupTasks.add(() -> observable.removeListener(listener));
    }

    /**
     * Set the width listener.
     *
     * @param listener The listener.
     */
    private void setWidthListener(ChangeListener<Number> listener) {
        // At most one width listener is active; null just removes the current one.
        if (widthListener != null) {
            widthProperty().removeListener(widthListener);
        }
        widthListener = listener;
        if (listener != null) {
            widthProperty().addListener(listener);
        }
    }

    /**
     * Removes the overlay events and their layout listeners.
     */
    private void clearOverlays() {
        // Remove layout listeners:
        cleanupTasks.forEach(Runnable::run);
        // Emptied so a later clear does not run the same removals again.
        cleanupTasks.clear();
        // Remove overlay nodes from parent:
        ((MonthViewSubViewWithOverlay) getParent()).getChildren().removeAll(overlayNodes);
        // Emptied so a later clear only removes nodes added since.
        overlayNodes.clear();
    }

    /**
     * @param calendarItemsDays The calendar items.
     * @param overlayEvents Overlay map entry.
     * @param day The day.
     * @param calendarItemsToThisDay The calendar items from this day.
     * @return The overlay events created for this day.
     */
    private List<OverlayEvent> collectBackgroundEvents(List<List<CalendarItem>> calendarItemsDays, Map<Integer, OverlayEvent> overlayEvents, int day, List<CalendarItem> calendarItemsToThisDay) {
        List<OverlayEvent> overlayEventsToday = new ArrayList<>();
        // Overlays can start only from the second day, and only when background all-day events and
        // banner mode are both on.
        if (day > 0 && PropertyUtils.getBooleanProperty("monthbackgroundalldayeventsswitch", true) && PropertyUtils.getBooleanProperty("monthwidgetbanner", true)) {
            int size = calendarItemsDays.get(day - 1).size();
            // See which all-day events are in the current list:
            for (int i = 0; i < calendarItemsToThisDay.size(); i++) {
                // Compares items at the same position on consecutive days, which the alignment in
                // layoutDays has tried to line up.
                if (size > i) {
                    CalendarItem sameCalendarItem = calendarItemsDays.get(day - 1).get(i);
                    if (sameCalendarItem instanceof SimpleEvent) {
                        if (calendarItemsToThisDay.get(i) instanceof SimpleEvent) {
                            SimpleEvent event = ((SimpleEvent) calendarItemsToThisDay.get(i));
                            // Only banner events, as judged by CalendarData.isBannerEvent, become
                            // overlays.
                            if (CalendarData.isBannerEvent(event)) {
                                CalendarItem yesterdayEvent = sameCalendarItem;
                                // Counts as the same event when the keys are positive and equal,
                                // or when both android ids are set and equal.
                                if ((event.getPk() > 0 && event.getPk() == ((SimpleEvent) yesterdayEvent).getPk()) || (event.get_androidId() != null && ((SimpleEvent) yesterdayEvent).get_androidId() != null && event.get_androidId().equals(((SimpleEvent) yesterdayEvent).get_androidId()))) {
                                    // found a duplicate:
                                    OverlayEvent overlayEvent = overlayEvents.get(event.getPk());
                                    // A new overlay starts on the previous day with spanDays 1,
                                    // which the increment below raises to 2. Only newly created
                                    // overlays are returned, so the caller hides each starting
                                    // text once.
                                    if (overlayEvent == null) {
                                        overlayEvent = new OverlayEvent();
                                        overlayEvent.eventPk = event.getPk();
                                        overlayEvent.startDay = day - 1;
                                        overlayEvent.index = i;
                                        overlayEvent.spanDays = 1;
                                        overlayEvent.event = (SimpleEvent) sameCalendarItem;
                                        overlayEvents.put(event.getPk(), overlayEvent);

                                        overlayEventsToday.add(overlayEvent);
                                    }
                                    // Each further day of a running overlay adds one; an event on
                                    // days 0 to 2 ends with spanDays 3.
                                    overlayEvent.spanDays++;
                                }
                            }
                        }
                    }
                }
            }
        }
        return overlayEventsToday;
    }

    @Override
    public void setSelectedDayProperty(ObjectProperty<Date> selectedDay) {
        // Every day box gets the same selected-day property.
        for (MonthViewsSubViewSingleDay day : days) {
            day.setSelectedDayProperty(selectedDay);
        }
    }

}
