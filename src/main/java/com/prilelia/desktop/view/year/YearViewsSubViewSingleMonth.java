/*
 * Draws one month as a header with a grid of week rows and colours its days using calendar
 * selections loaded on a background executor. loadEvents records displayedMonth, rebuilds and
 * blurs the grid when that month is not the one already painted, and submits a load tagged with
 * the next loadCounter value. The load's result is applied on the FX thread only if no newer load
 * has started and the month is still the one displayed. setStartDate bumps the counter when the
 * month changes, so stale loads are dropped. Changes to the watched properties or to the action
 * manager's date list redraw through reloadData, and a drop onto the month opens a move menu or
 * creates an event.
 */
package com.prilelia.desktop.view.year;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.controller.MailUtils;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.MeetingResponseException;
import com.prilelia.desktop.model.CalendarSelection;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.network.contacts.CalendarEventDraft;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.EventDropMenu;
import com.prilelia.desktop.view.DateListHolder;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.input.DataFormat;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

import org.jetbrains.annotations.NotNull;

public class YearViewsSubViewSingleMonth extends VBox {

    /**
     * Kept in a field so the same Redrawable instance is registered for property redraws and also
     * called by the date-list listener.
     */
    private Redrawable reloader = this::reloadData;

    final ViewContext viewContext;
    private Label monthLabel;
    protected Label yearLabel;
    protected final Pane daysContainer;
    protected CalendarData calendarData;
    private CalendarActionsManager calendarActionsManager;
    /**
     * The month shown. It is set by setStartDate and loadEvents, read by rebuildDays, and used as
     * the drop target when no day is hit.
     */
    private Date displayedMonth;
    /**
     * Maps each visible day's grid date to its label. It is rebuilt by rebuildDays. Days hidden by
     * yearviewhideothermonth have no entry, so drops and colouring skip them.
     */
    private Map<Date, Region> dayRegions = new HashMap<>();
    private ObjectProperty<Date> startDateProperty;

    /**
     * Last copy of the action manager's date list. It stays null until the first change event
     * arrives.
     */
    private List<Date> dates;

    /**
     * Redraws only when the list content differs from the last copy. It stores a copy because
     * comparing against the live observable list would always match.
     */
    private final ListChangeListener<Date> eventsChangeListener = change -> {
        if (dates == null || !MailUtils.sameElements(dates, calendarActionsManager.getDateListHolder().dates)) {
            DateListHolder dateListHolder2 = calendarActionsManager.getDateListHolder();
            dates = new ArrayList<>(dateListHolder2.dates);
            reloader.redraw();
        }
    };

    public YearViewsSubViewSingleMonth(final ViewContext viewContext) {
        this.viewContext = viewContext;
        this.calendarData = viewContext.settings;
        this.calendarActionsManager = viewContext.actionsManager;
        // Bitmap caching with the SPEED hint favours fast repainting while the blur effect is on
        // and off.
        setCache(true);
        setCacheHint(CacheHint.SPEED);
        setMinHeight(0);
        getStyleClass().add("year-view-month");
        setPadding(new Insets(10, 10, 10, 10));
        getChildren().add(createHeader());
        daysContainer = new AnchorPane();
        daysContainer.setMinHeight(150);
        getChildren().add(daysContainer);

        rebuildDays();

        // The clip follows the layout bounds so day backgrounds and borders never paint outside
        // this box.
        Rectangle r = new Rectangle();
        setClip(r);
        layoutBoundsProperty().addListener(
                (ov, oldValue, newValue) -> {
                    r.setWidth(newValue.getWidth());
                    r.setHeight(newValue.getHeight());
                });

        // Drops land on the day under the pointer, or on the displayedMonth date outside the days.
        setOnDragDropped(event -> {

            try {
                // Starts at displayedMonth and then takes the day label whose scene bounds hold
                // the pointer. If several labels match, the last one iterated wins.
                Calendar gc = calendarData.createCalendar();
                gc.setTime(displayedMonth);
                for (Map.Entry<Date, Region> dayRegion : dayRegions.entrySet()) {
                    Region region = dayRegion.getValue();
                    if (region.localToScene(region.getBoundsInLocal()).contains(event.getSceneX(), event.getSceneY())) {
                        gc.setTime(dayRegion.getKey());
                    }
                }

                final Set<DataFormat> contentTypes = event.getDragboard().getContentTypes();
                if (contentTypes.contains(DragDropContainer.eventDataFormat)) {

                    // Tells the drag source the drag is over and clears the static drag state so a
                    // later drop cannot reuse it.
                    if (DragDropContainer.dragSource != null) {
                        DragDropContainer.dragSource.dragFinished();
                        DragDropContainer.dragSource = null;
                    }

                    Calendar gc2 = calendarData.createCalendar();
                    gc2.setTime(DragDropContainer.draggedEvent.getStartTime());
                    // Keeps the dragged event's time of day and replaces only its date. For
                    // example, an event at 14:30 on 3 May dropped on 10 June becomes 10 June at
                    // 14:30.
                    gc2.set(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH));
                    SimpleEvent dragged = DragDropContainer.draggedEvent;
                    DragDropContainer.draggedEvent = null;
                    // The menu applies the move. Returning here skips both reloadViews and the
                    // consume at the end.
                    EventDropMenu.show(daysContainer, event, viewContext.bundle, calendarData, dragged, gc2.getTime(), calendarActionsManager);
                    event.setDropCompleted(true);
                    event.consume();
                    return;
                }
                else {
                    // Any other drop creates a one-hour event in the default calendar, starting at
                    // the target day's grid time.
                    Event newEvent = new Event();
                    newEvent.setStartTime(gc.getTime());
                    newEvent.setEndTime(calendarData.addMinutes(gc.getTime(), 60));
                    newEvent.setFkCalendar(calendarData.getDefaultCalendar().getPk());
                    // Plain text wins over files. Only the first file's path is used, and other
                    // content types leave the title unset.
                    if (contentTypes.contains(DataFormat.PLAIN_TEXT)) {
                        newEvent.setTitle((String) event.getDragboard().getContent(DataFormat.PLAIN_TEXT));
                    } else if (contentTypes.contains(DataFormat.FILES)) {
                        List<File> files = (List) event.getDragboard().getContent(DataFormat.FILES);
                        newEvent.setTitle(files.get(0).getAbsolutePath());
                    }
                    calendarData.saveEvent(newEvent);
                }
                // Reloads every view so the newly saved event shows up everywhere.
                calendarActionsManager.reloadViews();
            } catch (MeetingResponseException e) {
                // A MeetingResponseException is only printed. The drop is still consumed below.
                e.printStackTrace();
            }

            event.consume();
        });

        // These keys are the ones rebuildDays and loadEvents read, so changing any of them
        // repaints the month.
        PropertyUtils.registerRedrawListener(reloader, "yearviewweeknr", "isoweek",
                "yearviewshowcalendars", "yearviewtimedevents",
                "yearviewweekdayname", "yearviewhideothermonth");

        DateListHolder dateListHolder = viewContext.actionsManager.getDateListHolder();
        // The weak wrapper holds the listener only weakly, and the final field keeps it alive
        // exactly as long as this view.
        dateListHolder.dates.addListener(new WeakListChangeListener<Date>(eventsChangeListener));
    }

    /**
     * Builds a centred row of month and year labels. rebuildDays fills in their text, so they stay
     * empty until a month is set.
     */
    protected Region createHeader() {
        HBox hBox = new HBox();
        monthLabel = new Label();
        monthLabel.getStyleClass().add("yearheader");
        monthLabel.getStyleClass().add("month");
        hBox.getChildren().add(monthLabel);
        yearLabel = new Label();
        yearLabel.getStyleClass().add("yearheader");
        yearLabel.getStyleClass().add("year");
        hBox.getChildren().add(yearLabel);
        hBox.setAlignment(Pos.CENTER);
        hBox.setMaxWidth(Double.MAX_VALUE);
        return hBox;
    }

    /**
     * Discards all day labels and rebuilds the grid from displayedMonth. It leaves the grid empty
     * while displayedMonth is null, which is the case when the constructor calls it.
     */
    private void rebuildDays() {
        daysContainer.getChildren().clear();
        dayRegions.clear();

        if (displayedMonth != null) {
            // The trailing space in the pattern separates the month name from the year label next
            // to it.
            monthLabel.setText(calendarData.getDateFormat("MMMM ", new ConvertTranslations()).format(displayedMonth));
            yearLabel.setText(calendarData.getDateFormat("yyyy", new ConvertTranslations()).format(displayedMonth));

            EqualSizesLayout equalSizesLayout = new EqualSizesLayout(Orientation.VERTICAL);
            daysContainer.getChildren().add(equalSizesLayout);
            AnchorPane.setLeftAnchor(equalSizesLayout, 0.);
            AnchorPane.setTopAnchor(equalSizesLayout, 0.);
            AnchorPane.setRightAnchor(equalSizesLayout, 0.);
            AnchorPane.setBottomAnchor(equalSizesLayout, 0.);

            Calendar gc = calendarData.createCalendar();
            gc.setTime(displayedMonth);
            // The displayed month's month and year decide which cells count as other-month days
            // and when to stop adding rows.
            int month = gc.get(Calendar.MONTH);
            int year = gc.get(Calendar.YEAR);

            // The grid begins at getMonthGridStart, which can fall in the previous month.
            gc.setTime(calendarData.getMonthGridStart(displayedMonth));

            boolean showIsoWeek = PropertyUtils.getBooleanProperty("yearviewweeknr", true);
            boolean showWeekDayName = PropertyUtils.getBooleanProperty("yearviewweekdayname", false);
            boolean hideOtherMonth = PropertyUtils.getBooleanProperty("yearviewhideothermonth", false);

            if (showWeekDayName) {

                EqualSizesLayout weekLayout = new EqualSizesLayout(Orientation.HORIZONTAL);
                equalSizesLayout.getChildren().add(weekLayout);

                if (showIsoWeek) {
                    // An empty cell above the week-number column keeps the weekday letters over
                    // the right day columns.
                    weekLayout.getChildren().add(createCenteredDayLabel(""));
                }
                try {
                    // Letters are taken from seven consecutive days starting at the grid start, so
                    // the header follows the calendar's first day of the week and shows one letter
                    // per day.
                    SimpleDateFormat weekdayFormat = new SimpleDateFormat("E");

                    Calendar gcNextDay = (Calendar) gc.clone();

                    for (int i = 0; i < 7; i++) {
                        weekLayout.getChildren().add(createCenteredDayLabel(weekdayFormat.format(gcNextDay.getTime()).substring(0, 1)));
                        gcNextDay.add(Calendar.DAY_OF_MONTH, 1);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Calendar currentTime = calendarData.createCalendar();
            calendarData.toCalendar(startDateProperty.get());

            final DateListHolder dateListHolder = viewContext.actionsManager.getDateListHolder();
            final ObservableList<Date> displayedWeeks = dateListHolder.dates;

            // At most six rows of seven days. The labelled loop lets the month-end check leave it
            // early.
            l1:
            for (int i = 0; i < 6; i++) {

                EqualSizesLayout weekLayout = new EqualSizesLayout(Orientation.HORIZONTAL);
                equalSizesLayout.getChildren().add(weekLayout);


                if (showIsoWeek) {
                    // The week number of the row's first day, under the calendar's own week rules.
                    Label label = new Label(String.valueOf(gc.get(Calendar.WEEK_OF_YEAR)));
                    label.setFont(Font.font(9));
                    label.setMaxWidth(Double.MAX_VALUE);
                    label.setMaxHeight(Double.MAX_VALUE);
                    label.setAlignment(Pos.CENTER);
                    weekLayout.getChildren().add(label);
                }

                Calendar gcNextWeek = (Calendar) gc.clone();
                gcNextWeek.add(Calendar.DAY_OF_MONTH, 7);
                // A row is the current week when now lies in the range from the row start,
                // inclusive, to seven days later, exclusive.
                if (!gc.after(currentTime) && gcNextWeek.after(currentTime)) {
                    weekLayout.getStyleClass().add("currentweek");
                }

                for (int j = 0; j < 7; j++) {
                    boolean otherMonth = gc.get(Calendar.MONTH) != month;
                    String dayStr = String.valueOf(gc.get(Calendar.DAY_OF_MONTH));
                    // A hidden other-month day still gets an empty label so the remaining columns
                    // stay aligned.
                    if (!otherMonth || !hideOtherMonth) {
                        Region label = createCenteredDayLabel(dayStr);
                        dayRegions.put(gc.getTime(), label);
                        weekLayout.getChildren().add(label);

                        if (isHighlightCalendarViewDays()) {
                            Date date2 = gc.getTime();
                            if (displayedWeeks.contains(date2)) {

                                // Each letter records whether the neighbour above, left, right or
                                // below is also in the list, with N where it is not. For example,
                                // a day whose only listed neighbours are its left and right ones
                                // gets displayedweekNLRN. Left and right stop at the row edges.
                                boolean top = i > 0 && displayedWeeks.contains(calendarData.addDays(-7, date2));
                                boolean left = j > 0 && displayedWeeks.contains(calendarData.addDays(-1, date2));
                                boolean right = j < 6 && displayedWeeks.contains(calendarData.addDays(1, date2));
                                boolean bottom = i < 6 && displayedWeeks.contains(calendarData.addDays(7, date2));

                                label.getStyleClass().add("displayedweek" + (top ? "T" : "N") + (left ? "L" : "N") + (right ? "R" : "N") + (bottom ? "B" : "N"));

                            }
                        }


                        Date d2 = gc.getTime();
                        // d2 is captured per cell. A double press opens a new-event draft starting
                        // that day, and any other press selects the day.
                        label.setOnMousePressed(event -> {
                            if (((MouseEvent) event).getClickCount() == 2) {
                                CalendarEventDraft calendarEventDraft = new CalendarEventDraft();
                                calendarEventDraft.start = d2;
                                calendarActionsManager.createNewEvent(null, calendarEventDraft);
                            } else {
                                onDayClicked(d2);
                            }
                        });

                        Date d = gc.getTime();
                        DayTooltip hh = new DayTooltip(this, d);
                        // The default createCenteredDayLabel returns a Label, but an override may
                        // return a Region that cannot carry a tooltip.
                        if (label instanceof Control) {
                            ((Control) label).setTooltip(hh);
                        }
                    } else {
                        weekLayout.getChildren().add(new Label());
                    }

                    gc.add(Calendar.DAY_OF_MONTH, 1);

                }

                // Stops once the next row would start after the displayed month. For December, the
                // next row starts in January with month index 0, so it is the year test that ends
                // the loop. A month ending on the last grid column gets no trailing row.
                if (gc.get(Calendar.MONTH) > month || gc.get(Calendar.YEAR) > year) {
                    break l1;
                }
            }
        }
    }

    /**
     * Hook that decides whether days in the action manager's date list are outlined. Here it is
     * always on.
     */
    protected boolean isHighlightCalendarViewDays() {
        return true;
    }

    @NotNull
    protected Region createCenteredDayLabel(final String dayStr) {
        Label label = new Label(dayStr);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMaxHeight(Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);
        return label;
    }

    /**
     * Selects the clicked date and then opens the month view at it.
     */
    protected void onDayClicked(final Date date) {
        calendarActionsManager.selectedDateProperty().setValue(date);
        calendarActionsManager.showView(date, CalendarActionsManager.ViewType.MONTH);
    }


    public void setCalendarActionsManager(CalendarActionsManager calendarActionsManager) {
        this.calendarActionsManager = calendarActionsManager;
    }

    /**
     * The month whose selections are currently painted. It is null before the first load finishes
     * or when setStartDate forces a reload.
     */
    private Date loadedMonth;
    /**
     * The month whose load is in flight. It stops a second load for the same month from being
     * submitted.
     */
    private Date pendingMonth;

    /**
     * Id of the newest load. The background task and its FX callback compare their own id with it
     * and abandon themselves when they fall behind.
     */
    private final AtomicLong loadCounter = new AtomicLong();

    public void loadEvents(final CalendarData calendarData, final Date month) {
        this.displayedMonth = month;

        // Blurs and rebuilds only when a different month is shown. Reloading the painted month
        // keeps the old colours until the new ones arrive.
        boolean shouldShowProgress = loadedMonth == null || !loadedMonth.equals(month);
        if (shouldShowProgress) {
            daysContainer.setEffect(new GaussianBlur(5));
            rebuildDays();
        }

        if (pendingMonth == null || !pendingMonth.equals(month)) {
            pendingMonth = month;
            final long loadId = loadCounter.incrementAndGet();

            CalendarData.executor.submit(() -> {
                // The load covers the whole visible grid, from the grid start to the first week
                // start on or after the 1st of the next month. For example, if weeks start on
                // Monday and the 1st falls on a Tuesday, the end moves six days ahead to the
                // following Monday.
                Calendar gcStart = calendarData.createCalendar();
                gcStart.setTime(calendarData.getMonthGridStart(month));
                Calendar gcEnd = calendarData.createCalendar();
                gcEnd.setTime(month);
                gcEnd.add(Calendar.MONTH, 1);
                while (gcEnd.get(Calendar.DAY_OF_WEEK) != calendarData.getFirstDayOfWeek()) {
                    gcEnd.add(Calendar.DAY_OF_MONTH, 1);
                }

                // a newer load has been started in the meantime
                if (loadId != loadCounter.get())
                    return;

                // The result is matched to days by position, starting at the grid start, in the
                // loop below.
                final List<CalendarSelection> calendarSelection1 = calendarData.loadCalendarSelections(gcStart, gcEnd,
                        PropertyUtils.getYearViewCalendarIds(calendarData), true,
                        PropertyUtils.getBooleanProperty("yearviewtimedevents", false));

                if (loadId != loadCounter.get())
                    return;

                Platform.runLater(() -> {
                    // Checked again on the FX thread because a newer load may have started while
                    // this runnable waited in the queue.
                    if (loadId != loadCounter.get()) {
                        return;
                    }
                    if (month.equals(this.displayedMonth)) {
                        pendingMonth = null;
                        loadedMonth = month;

                        daysContainer.setEffect(null);

                        // The rebuild creates fresh labels, so the previous month's backgrounds
                        // and borders are gone before the new ones are applied.
                        rebuildDays();

                        boolean showIsoWeek = PropertyUtils.getBooleanProperty("yearviewweeknr", true);
                        boolean showWeekdayNames = PropertyUtils.getBooleanProperty("yearviewweekdayname", false);

                        // For example, 35 selections with week numbers on and weekday names off
                        // give 6. With a height of 180 that makes h 30, the height that each day's
                        // colour stripes share.
                        final int weeks = calendarSelection1.size() / 7 + (showIsoWeek ? 1 : 0);
                        final int h = (int) (daysContainer.getHeight() / (weeks + (showWeekdayNames ? 1 : 0)));

                        Calendar gc2 = calendarData.createCalendar();
                        gc2.setTime(calendarData.getMonthGridStart(month));

                        for (CalendarSelection daySelection : calendarSelection1) {
                            final int size = daySelection.hiddenIds.size();

                            final Region label = dayRegions.get(gc2.getTime());
                            if (label != null) {
                                if (size > 0) {
                                    BackgroundFill[] backgroundFills = new BackgroundFill[size];
                                    int i2 = 0;
                                    int l2 = 0;
                                    // Each calendar id gets an equal stripe, and the last stripe
                                    // runs to the bottom. With h 30 and two ids, h2 is 15: the
                                    // first fill has top inset 0 and bottom inset 15, and the
                                    // second has top inset 15 and bottom inset 0.
                                    int h2 = h / size;
                                    for (Integer calendarId : daySelection.hiddenIds) {
                                        backgroundFills[i2] = new BackgroundFill(DialogUtils.toColor(calendarData.getCalendar(calendarId).getColorInt()), null, new Insets(
                                                l2, 0, i2 == size - 1 ? 0 : h2, 0));
                                        l2 += h2;
                                        i2++;
                                    }

                                    label.setBackground(new Background(backgroundFills));
                                }


                                // Today's cell gets a red two-pixel border with rounded corners.
                                if (calendarData.isToday(gc2.getTime())) {
                                    label.setBorder(new Border(new BorderStroke(Color.RED, BorderStrokeStyle.SOLID, new CornerRadii(3), new BorderWidths(2))));
                                } else if (label != null && label.getStyleClass() != null) {
                                    label.getStyleClass().remove("today-year");
                                }
                            }
                            // Advances for every entry, even one without a label, so the
                            // position-to-date mapping stays aligned.
                            gc2.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    }
                });
            });
        }
    }

    public Date getStartDate() {
        return displayedMonth;
    }

    /**
     * When the month changes, bumping the counter and clearing pendingMonth makes any load still
     * running discard its result. Returning to the month already painted clears loadedMonth, so a
     * changed month is always loaded. An unchanged month that is already painted is not loaded
     * again.
     */
    public void setStartDate(final Date startDate, ObjectProperty<Date> startDateProperty) {
        this.startDateProperty = startDateProperty;

        boolean changed = displayedMonth == null || !displayedMonth.equals(startDate);
        if (changed) {
            displayedMonth = startDate;
            pendingMonth = null;
            loadCounter.incrementAndGet();
            if (startDate.equals(loadedMonth)) {
                loadedMonth = null;
            }
        }

        if (loadedMonth == null || !startDate.equals(loadedMonth)) {
            loadEvents(calendarData, startDate);
        }
    }

    public void reloadData() {
        // Skipped while the view is not in a scene. Since loadedMonth equals the month, the reload
        // keeps the current colours rather than blurring.
        if (getScene() != null) {
            loadEvents(calendarData, displayedMonth);
        }
    }

}
