/*
 * Shows one calendar day as a header with the date, an all-day area and a scrollable timed area
 * beside a timeline. The constructors call setUp, which wires drag-and-drop, mouse and key
 * handling and redraw listeners. setCalendarData, setCalendarActionsManager and setStartDate then
 * pass the shared data, action manager and date property down to the child views. Each date change
 * or data change runs loadEvents, which fetches items through a throttled job and posts the UI
 * update with Platform.runLater. The shown date is checked again at each stage, so results for a
 * day the user has already left are dropped.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.ArrowKeyHandler;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.ChangeHandler;
import com.prilelia.desktop.foundation.ChoiceCallback;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.ThrottledRunner;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CallbackCounter;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.network.contacts.CalendarEventDraft;
import com.prilelia.desktop.persistency.CalendarChangeEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.AllDayDropHandler;
import com.prilelia.desktop.view.CalendarDataReceiver;
import com.prilelia.desktop.view.CellStyle;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.NonWeightedSplitPane;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.modularlayout.ViewContext;
import com.prilelia.desktop.view.month.CalendarView2;
import com.prilelia.notshared.LogMemSync;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import kotlin.Unit;

import unnamed.StageWindow;

public class DayView extends DefaultCalendarView implements CalendarView2, CalendarDataReceiver {

    /**
     * Public view parts referenced by the FXML named in getXMLFilename; the embedded constructor
     * and setUp use them, so they must already be set when the super constructor returns.
     */
    public DayHeaderDate dayHeaderDate;
    public TimelineView timelineView;
    public DayViewLayout dayViewLayout;
    public DayViewTimedBackground dayViewTimedBackground;
    public ScrollPane scrollPaneTimedEvents;
    public AnchorPane anchorPaneFixedColsHeader;
    public Button buttonLeft;
    public Button buttonToday;
    public Button buttonRight;
    public AnchorPane anchorPaneAllday;
    public ScrollPane scrollPaneAllday;
    public VBox listViewAllday;
    public HBox hBoxHeaderButtons;
    public NonWeightedSplitPane headerSplitPane;
    /**
     * Embedded mode drops drag-over day switching, timeline bindings, key navigation and
     * timed-area scrolling setup, and makes the header compact.
     */
    private boolean embedded;
    private boolean showSplitHeader = true;
    private ResourceBundle resourceBundle;
    private Pane dragDropParent;
    private DayActions actions;
    private AllDayDropHandler<DayView> allDayDropHandler;
    /**
     * Held in a field because it is registered only through a WeakChangeListener; without this
     * reference the listener could be collected and date changes would stop reloading the view.
     */
    private ChangeListener<Date> startDateListener;
    /**
     * Kept as a field so the redraw listener registered in setUp stays referenced for the life of
     * the view.
     */
    private Redrawable reloadListener;
    private LogMemSync memSync = new LogMemSync();
    /**
     * Every loadEvents call goes through this runner, so rapid date changes or reloads are
     * throttled rather than each fetching events.
     */
    private final ThrottledRunner throttler = new ThrottledRunner(1000L, false, true);
    private ViewContext layoutContext;
    private CallbackCounter loadListener;
    /**
     * Day whose items were last applied to the UI; loadEvents clears old content only when the new
     * day differs from it, and modifyStartDateOfNewEvent uses it as the target day.
     */
    private Date lastLoadedDate;
    /**
     * Strong reference for the list listener that setCalendarData wraps in a
     * WeakListChangeListener; any change to the event list reloads the whole day.
     */
    private final ListChangeListener<CalendarChangeEvent> reloadOnChangeListener = change -> reloadData();

    /**
     * Non-embedded view with no drag-drop parent and no load listener; setUp supplies
     * DefaultDayActions because actions stays null.
     */
    public DayView(ResourceBundle resourceBundle, ViewContext layoutContext) {
        super(resourceBundle, null);
        this.resourceBundle = resourceBundle;
        this.layoutContext = layoutContext;
        setUp();
    }

    /**
     * The embedded adjustments read dayHeaderDate and dayViewLayout before setUp runs, which works
     * only because those parts exist once the super constructor returns.
     */
    public DayView(boolean embedded, ResourceBundle resourceBundle, Pane dragDropParent, DayActions actions,
                   boolean showSplitHeader, ViewContext layoutContext, CallbackCounter loadListener) {
        super(resourceBundle, null);
        this.embedded = embedded;
        this.resourceBundle = resourceBundle;
        this.dragDropParent = dragDropParent;
        this.actions = actions;
        this.layoutContext = layoutContext;
        this.loadListener = loadListener;
        this.showSplitHeader = showSplitHeader;
        if (embedded) {
            dayHeaderDate.setCompactMode(true);
            dayHeaderDate.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(dayHeaderDate, Priority.ALWAYS);
            dayViewLayout.setPaddingRight(15);
        }
        setUp();
    }

    /**
     * Like the two-argument constructor but without a layout context, so layoutContext stays null
     * and is passed on as null to the event layout.
     */
    public DayView(ResourceBundle resourceBundle) {
        super(resourceBundle, null);
        this.resourceBundle = resourceBundle;
        setUp();
    }

    /**
     * Shared wiring for all constructors; it relies on every constructor having assigned embedded,
     * actions, dragDropParent and showSplitHeader first, since each branch below reads them.
     */
    private void setUp() {
        getStyleClass().add(embedded ? "embeddeddayview" : "nonembeddeddayview");

        if (actions == null) {
            actions = new DefaultDayActions(this);
        }
        dayViewLayout.setPaneForFixedColHeaders(anchorPaneFixedColsHeader);
        dayViewLayout.setTimelineView(timelineView);
        dayHeaderDate.setEmbeddedMode(embedded);

        if (!embedded) {
            // While an event is dragged, a pointer within 50 pixels of either edge schedules a day
            // step; with a width of 800, x below 50 goes back and x above 750 goes forward.
            dayViewLayout.setOnDragOver(event -> {
                Logger.getGlobal().info("onDragOver TransferMode: " + event.getTransferMode());
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);

                // Dragging near the left or right border switches to the previous or next day
                if (DragDropContainer.draggedEvent != null
                        && PropertyUtils.getBooleanProperty("daydragscrollborder", true)) {
                    if (event.getX() < 50) {
                        memSync.schedule(750, () -> {
                            startDate.set(calendarData.addDays(-1, startDate.get()));
                            return Unit.INSTANCE;
                        });
                    }
                    if (event.getX() > dayViewLayout.getWidth() - 50) {
                        memSync.schedule(750, () -> {
                            startDate.set(calendarData.addDays(1, startDate.get()));
                            return Unit.INSTANCE;
                        });
                    }
                }
                event.consume();
            });

            if (timelineView != null) {
                // Hour height and scroll position come from the timeline, so the event layout, the
                // background rows and the timeline scroll together at one scale.
                dayViewLayout.hourHeightProperty().bind(timelineView.hourHeightProperty());
                dayViewTimedBackground.hourHeightProperty().bind(timelineView.hourHeightProperty());

                scrollPaneTimedEvents.vvalueProperty().bindBidirectional(timelineView.scrollPaneVvalueProperty());
                timelineView.scrollPaneHeightProperty().bind(scrollPaneTimedEvents.heightProperty());
            }

            // The handler is wrapped weakly, so the keyHandler field keeps it alive; field
            // initializers run before the constructor body, so it is already set here.
            addEventHandler(KeyEvent.KEY_RELEASED, new WeakEventHandler<>(keyHandler));
        }
        dayViewLayout.setDragDropParent(dragDropParent);
        dayViewLayout.setResourceBundle(resourceBundle);

        if (showSplitHeader) {
            PropertyUtils.createSplitPaneHeader(headerSplitPane, "daysplitheader", 0.1);
        }

        dayViewTimedBackground.setCalendarData(calendarData);

        if (!embedded) {
            // Arrow keys fire the buttons' own handlers with a null event, which relies on
            // initialize having set onAction on both buttons; those handlers ignore the event
            // argument.
            new ArrowKeyHandler(this, () -> buttonLeft.getOnAction().handle(null),
                    () -> buttonRight.getOnAction().handle(null));
        }

        // A primary double-click in the all-day area creates an all-day event, or offers event or
        // task when the tasksswitchneweventtask setting is on.
        anchorPaneAllday.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                if (PropertyUtils.getBooleanProperty("tasksswitchneweventtask", false)) {
                    DialogUtils.showChoiceDialog((ChoiceCallback) choice -> {
                        // Choice 0 creates an all-day event directly. Choice 1 creates a new
                        // task due on the shown date. Any other value does nothing.
                        switch (choice) {
                            case 0:
                                createAllDayEvent();
                                break;
                            case 1:
                                calendarActionsManager.newTask(null, startDate.get());
                                break;
                            default:
                                break;
                        }
                    }, new String[]{resourceBundle.getString("newevent"), resourceBundle.getString("newtask")});
                } else {
                    createAllDayEvent();
                }
                event.consume();
            }
        });
        // Built with whatever calendarData and calendarActionsManager hold now; setCalendarData
        // and setCalendarActionsManager later replace these two fields on the handler.
        allDayDropHandler = new AllDayDropHandler<DayView>(calendarData, dragDropParent, resourceBundle, this,
                calendarActionsManager, anchorPaneAllday);
        if (!embedded) {
            anchorPaneAllday.setOnDragOver(event -> {
                event.acceptTransferModes(TransferMode.ANY);
                event.consume();
            });
            scrollPaneTimedEvents.setPannable(true);
        }
        anchorPaneAllday.setOnDragDropped(allDayDropHandler);

        if (!embedded) {
            DialogUtils.setupTimedScroll(scrollPaneTimedEvents);
        }

        // Any change to one of the listed settings reloads the day through reloadData.
        reloadListener = () -> reloadData();
        PropertyUtils.registerRedrawListener(reloadListener, "colordaytext", "dayweeknr", "dayheaderfont",
                "dayeventfont", "tasksoverduetoday", "iconsdisplayday", "tasksshowcollcal", "tasksdisplayday",
                "tasksdaywithoutduedate", "weekbackgroundalldayeventsswitch", "weekbackgroundtimedeventsswitch",
                "taskssortcalendarviews", "dayhours", "landscapedayoverlapevents", "sundayenabled",
                "sundaycolsunrise", "sundaycolsunset", "daylocation", "daydescription", "dayfadepastevents",
                "daybackgroundalldayeventsswitch", "dayalldayfont", "dateformat", "maintenanceforcetimeformat",
                "generalweekenddays", "dayborderevents", "dayfiltercalendars", "dragdrop", "daytimelinefontflexible",
                "colortimelinefont", "tasksoverdueoriginal", "dayshowstatusicons", "weatherdisplaydayviewheader",
                "tasksrecfuture", "dayeventhovertooltip", "dayfixedcols", "dayfixedcolsallday");
    }

    /**
     * Spans exactly one day from the shown date; for a shown date D, the end is
     * calendarData.addDays(1, D).
     */
    private void createAllDayEvent() {
        Event newEvent = new Event();
        newEvent.setStartTime(startDate.get());
        newEvent.setEndTime(calendarData.addDays(1, newEvent.getStartTime()));
        newEvent.setAllday(true);

        calendarActionsManager.createEvent(newEvent);
    }

    /**
     * Each navigation button is optional and gets a handler only if present; left and right step
     * one day through calendarData.addDays, today jumps to calendarData.getToday().
     */
    public void initialize() {
        scrollPaneTimedEvents.setFitToWidth(true);
        if (buttonLeft != null) {
            buttonLeft.setOnAction(event -> startDate.set(calendarData.addDays(-1, startDate.get())));
        }
        if (buttonToday != null) {
            buttonToday.setOnAction(event -> startDate.set(calendarData.getToday()));
        }
        if (buttonRight != null) {
            buttonRight.setOnAction(event -> startDate.set(calendarData.addDays(1, startDate.get())));
        }
    }

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/dayview.fxml";
    }

    @Override
    public void setStartDate(ObjectProperty<Date> startDate) {
        super.setStartDate(startDate);
        dayViewLayout.setDate(startDate, 0);
        dayHeaderDate.setDate(startDate);
        dayViewTimedBackground.setStartDate(startDate);

        loadEvents(startDate.get());

        startDateListener = (observable, oldValue, newDate) -> {
            DialogUtils.refreshDayBackground(newDate, calendarData, anchorPaneAllday);
            loadEvents(startDate.get());
            scrollToStartTime(startDate);
        };
        startDate.addListener(new WeakChangeListener<>(startDateListener));

        scrollToStartTime(startDate);
    }

    /**
     * Scrolls only when calendarData counts the day as visible. The target y comes from the start
     * date's time of day, and the scroll is posted with Platform.runLater so it runs after the
     * current event handling.
     */
    private void scrollToStartTime(ObjectProperty<Date> startDate) {
        if (calendarData.isVisibleDay(startDate.get())) {
            Calendar cal = calendarData.createCalendar();
            cal.setTime(startDate.get());

            Platform.runLater(() -> {
                Utils.scrollToPosition(scrollPaneTimedEvents,
                        dayViewLayout.getYForTime(cal, calendarData.getTimeZone()),
                        false);
            });
        }
    }

    @Override
    public void reloadData(CalendarItem2... affectedEvents) {
        loadEvents(startDate.get());
    }

    @Override
    public boolean showsDate(Date date) {
        return getStartDate().equals(date);
    }

    /**
     * Refreshes the background and timeline font at once, clears old items if the day changed,
     * then fetches and applies items through the throttler.
     */
    private void loadEvents(Date startDate) {
        DialogUtils.refreshDayBackground(startDate, calendarData, anchorPaneAllday);

        if (timelineView != null) {
            timelineView.setFont(PropertyUtils.getFontProperty("daytimelinefontflexible", "12:0"));
        }

        // Clearing only on a day change keeps the current items visible while the same day
        // reloads, which avoids flicker.
        if (!DateUtils.isSameDay(lastLoadedDate, startDate)) {
            dayViewLayout.setEvents(null, calendarActionsManager, layoutContext);
            listViewAllday.getChildren().clear();
        }

        // Loading is throttled; results are dropped if the shown date changed meanwhile
        throttler.submit(() -> {
            // The parameter shadows the field; this.startDate is the property, so this compares
            // the requested day with the day shown now.
            if (startDate.equals(this.startDate.get())) {

                if (loadListener != null) {
                    // Every path after enter reaches exactly one exit: the one posted in runLater,
                    // or the one at the else branch below.
                    loadListener.enter();
                }
                List<CalendarItem> items;
                // Multi-day actions fetch from the start date up to getRangeDays days later and
                // run prepareItems twice, first with false and then with true; otherwise only the
                // start date's events are fetched, prepared once with true.
                if (actions.isMultiDay()) {
                    List<CalendarItem> eventsForDate = calendarData.prepareItems(calendarData.getEvents(startDate,
                            calendarData.addDays(actions.getRangeDays(), startDate)), false);
                    items = calendarData.prepareItems(eventsForDate, true);
                } else {
                    List<CalendarItem> eventsForCalendars = calendarData.prepareItems(
                            calendarData.getEvents(startDate), true);
                    items = new ArrayList<>(eventsForCalendars);
                }
                // Items are narrowed to the calendars listed in the dayfiltercalendars setting
                // before anything is shown.
                final List<CalendarItem> filteredItems = CalendarData.filterByCalendars(items,
                        PropertyUtils.getIntegerSetProperty("dayfiltercalendars", ""));

                // Checked again after the fetch, because the date may have changed while events
                // were being read.
                if (startDate.equals(this.startDate.get())) {
                    calendarData.eventListUtils.addItemsForDate(filteredItems, startDate);

                    // The all-day list takes the filtered items in the range from the start date
                    // to one day later; the timed layout below still receives all filtered items.
                    final List<CalendarItem> allDayEvents = EventFormatter.filterByDateRange(filteredItems, startDate,
                            calendarData.addDays(1, startDate));

                    final boolean showAllDayBackground = PropertyUtils.getBooleanProperty(
                            "daybackgroundalldayeventsswitch", true);
                    final boolean showTimedBackground = PropertyUtils.getBooleanProperty("weekbackgroundtimedeventsswitch", false);
                    final Font eventFont = PropertyUtils.getFontProperty("dayalldayfont", "13:0");
                    DialogUtils.toColor(PropertyUtils.getIntColorProperty("colordaytext", -1));
                    final Date endDate = calendarData.addDays(1, startDate);
                    // The UI work runs on the JavaFX thread. The date is checked a third time,
                    // since the post may run after another date change.
                    Platform.runLater(() -> {
                        if (startDate.equals(this.startDate.get())) {
                            // Views are built in the same order as allDayEvents, and
                            // layoutAllDayEvents relies on that index match.
                            List<TextItemView> items1 = new ArrayList<>();
                            for (CalendarItem item : allDayEvents) {
                                TextItemView item1 = EventFormatter.createTextItemView(item, calendarData,
                                        calendarActionsManager, startDate, endDate, eventFont, "iconsdisplayday",
                                        showAllDayBackground, showTimedBackground,
                                        PropertyUtils.getIntegerProperty(null, "monthhours", 0), false,
                                        PropertyUtils.getBooleanProperty("dayshowstatusicons", true),
                                        false, resourceBundle, true,
                                        "dayfadepastevents", false,
                                        DialogUtils.toColor(PropertyUtils.getIntColorProperty("colordaytext", -1)),
                                        new CellStyle(0), null, layoutContext,
                                        DialogUtils.getDayColor(startDate, calendarData));
                                if (item instanceof SimpleEvent) {
                                    StageWindow.installEventTooltip(item1, (SimpleEvent) item, calendarData);
                                }
                                items1.add(item1);
                            }
                            // Set only when the UI is actually updated, so a dropped load leaves
                            // lastLoadedDate on the previous day.
                            lastLoadedDate = startDate;

                            List<SimpleEvent> events = EventFormatter.toSimpleEvents(filteredItems);
                            dayViewLayout.setEvents(events, calendarActionsManager, layoutContext);
                            dayViewTimedBackground.setEvents(filteredItems);

                            layoutAllDayEvents(allDayEvents, items1);
                            // Fit the all-day area to its content, at most a quarter of the split pane
                            if (!embedded) {
                                // Auto-sizing of the all-day pane runs only when the dayresallarea
                                // setting is on.
                                boolean resAllAreaEnabled = PropertyUtils.getBooleanProperty("dayresallarea", false);
                                if (!resAllAreaEnabled) {
                                    Logger.getGlobal().info("ALLDAY_SPLIT_PANE AUTO_RESIZE day: action=SKIP_DISABLED, date=" + this.startDate.get());
                                } else {
                                    // CSS and layout are applied first so prefHeight reflects the
                                    // children just added.
                                    listViewAllday.applyCss();
                                    listViewAllday.layout();

                                    double prefHeight = listViewAllday.prefHeight(listViewAllday.getWidth());
                                    double totalHeight = headerSplitPane.getHeight();
                                    double currentDivider = headerSplitPane.getDividerPositions()[0];
                                    int allDayChildrenCount = listViewAllday.getChildren().size();

                                    // No resize happens when there is no preferred height or when
                                    // it would take half or more of the pane: with a pane height
                                    // of 600, a preferred height of 300 or more is skipped.
                                    if (prefHeight <= 0) {
                                        Logger.getGlobal().info("ALLDAY_SPLIT_PANE AUTO_RESIZE day: action=SKIP_NO_PREFERRED_HEIGHT"
                                                + ", date=" + this.startDate.get()
                                                + ", childCount=" + allDayChildrenCount
                                                + ", listWidth=" + listViewAllday.getWidth()
                                                + ", splitPaneHeight=" + totalHeight
                                                + ", currentDivider=" + currentDivider);
                                    } else if (prefHeight * 2 >= totalHeight) {
                                        Logger.getGlobal().info("ALLDAY_SPLIT_PANE AUTO_RESIZE day: action=SKIP_INSUFFICIENT_SPACE"
                                                + ", date=" + this.startDate.get()
                                                + ", childCount=" + allDayChildrenCount
                                                + ", listWidth=" + listViewAllday.getWidth()
                                                + ", prefHeight=" + prefHeight
                                                + ", splitPaneHeight=" + totalHeight
                                                + ", currentDivider=" + currentDivider);
                                    } else {
                                        // The divider is (prefHeight + 10) / totalHeight, capped
                                        // at 0.25: 50 over 600 gives 60/600 = 0.1, while 200 over
                                        // 600 gives 0.35 and is capped at 0.25.
                                        double allDayDivider = prefHeight + 10;
                                        double dividerPos = Math.min(0.25, allDayDivider / totalHeight);
                                        Logger.getGlobal().info("ALLDAY_SPLIT_PANE AUTO_RESIZE day: action=SET_DIVIDER"
                                                + ", date=" + this.startDate.get()
                                                + ", childCount=" + allDayChildrenCount
                                                + ", listWidth=" + listViewAllday.getWidth()
                                                + ", prefHeight=" + prefHeight
                                                + ", splitPaneHeight=" + totalHeight
                                                + ", currentDivider=" + currentDivider
                                                + ", targetDivider=" + dividerPos);
                                        headerSplitPane.setDividerPosition(0, dividerPos);
                                    }
                                }
                            }

                            DialogUtils.updateAllDayEvents(calendarData, startDate, filteredItems,
                                    anchorPaneAllday);
                        }
                        if (loadListener != null) {
                            loadListener.exit();
                        }
                    });
                } else if (loadListener != null) {
                    loadListener.exit();
                }


            }
        }, null);
    }

    /**
     * items must match allDayEvents index for index. Without both fixed-column settings, the views
     * are stacked in one list.
     */
    private void layoutAllDayEvents(List<CalendarItem> allDayEvents, List<TextItemView> items) {
        boolean splitAlldayEvents = PropertyUtils.getBooleanProperty("dayfixedcols", false)
                && PropertyUtils.getBooleanProperty("dayfixedcolsallday", false);

        if (!splitAlldayEvents) {
            listViewAllday.getChildren().setAll(items);
        } else {
            // One column per calendar; items without a matching column go below
            EqualSizesLayout equalSizesLayout = new EqualSizesLayout(Orientation.HORIZONTAL);
            equalSizesLayout.setMinWidth(0);

            // Only calendars that are not hidden get a column, keyed by primary key, in the order
            // getCalendars returns them.
            Map<Integer, VBox> calendarToContainer = new HashMap<>();
            for (com.prilelia.desktop.model.db.Calendar calendar : calendarData.getCalendars()) {
                final boolean visible = !calendarData.isCalendarHidden(calendar);
                if (visible) {
                    VBox pane = new VBox();
                    pane.setMinWidth(0);
                    pane.setMaxWidth(Double.MAX_VALUE);

                    equalSizesLayout.getChildren().add(pane);
                    calendarToContainer.put(calendar.getPk(), pane);
                }
            }

            VBox defaultPane = new VBox();
            // An item goes to its calendar's column only when it is a SimpleEvent whose calendar
            // has a column; anything else lands in the default pane shown below the columns.
            for (int i = 0; i < allDayEvents.size(); i++) {
                CalendarItem event = allDayEvents.get(i);
                TextItemView view = items.get(i);
                VBox targetPane = null;
                if (event instanceof SimpleEvent) {
                    int calendarId = ((SimpleEvent) event).getFkCalendar();
                    targetPane = calendarToContainer.get(calendarId);
                }
                if (targetPane != null) {
                    view.setMaxWidth(Double.MAX_VALUE);
                    targetPane.getChildren().add(view);
                } else {
                    defaultPane.getChildren().add(view);
                }
            }

            VBox pane = new VBox();
            pane.setMaxWidth(Double.MAX_VALUE);
            pane.setPadding(new Insets(0, 10, 0, 0));

            HBox hBox = new HBox();
            hBox.setMaxWidth(Double.MAX_VALUE);
            if (timelineView != null) {
                // A spacer bound to the timeline's width shifts the columns right by that width,
                // so they start where the timed area starts.
                Region region = new Region();
                region.minWidthProperty().bind(timelineView.widthProperty());
                region.prefWidthProperty().bind(timelineView.widthProperty());
                region.maxWidthProperty().bind(timelineView.widthProperty());
                hBox.getChildren().add(region);
            }

            equalSizesLayout.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(equalSizesLayout, Priority.ALWAYS);
            hBox.getChildren().add(equalSizesLayout);

            pane.getChildren().add(hBox);

            // The default pane is added only when some item had no column, so no empty row
            // appears.
            if (!defaultPane.getChildren().isEmpty()) {
                pane.getChildren().add(defaultPane);
            }

            listViewAllday.getChildren().setAll(pane);
        }
    }

    @Override
    public void setCalendarData(CalendarData calendarData) {
        super.setCalendarData(calendarData);
        dayViewLayout.setCalendarData(calendarData);
        dayHeaderDate.setCalendarData(calendarData);
        ViewContext viewContext = new ViewContext(this.resourceBundle, calendarData, calendarActionsManager);
        dayHeaderDate.setProgramSettings(viewContext);
        dayHeaderDate.setCalendarActionsManager(calendarActionsManager);
        dayViewTimedBackground.setCalendarData(calendarData);
        allDayDropHandler.calendarData = calendarData;
        // Each call adds another list listener and another change handler, so calling this twice
        // registers both twice.
        calendarData.eventListUtils.items.addListener(new WeakListChangeListener<>(reloadOnChangeListener));
        calendarData.eventListUtils.changeHandlers.add(new ChangeHandler(new DayViewChangeCallback(this)));

    }

    @Override
    public void setCalendarActionsManager(CalendarActionsManager calendarActionsManager) {
        // Keeps the drop handler's manager in step with the view's, since the handler was built
        // before any manager was set.
        super.setCalendarActionsManager(calendarActionsManager);
        allDayDropHandler.calendarActionsManager = calendarActionsManager;
    }

    @Override
    public void modifyStartDateOfNewEvent(CalendarEventDraft calendarEvent) {
        super.modifyStartDateOfNewEvent(calendarEvent);
        Date date = lastLoadedDate;
        // When both ends are known, the start keeps its time on the loaded day and the duration is
        // kept: a 09:00 to 10:30 draft becomes 09:00 to 10:30 on that day, 90 minutes long.
        if (calendarEvent.start != null && calendarEvent.end != null) {
            long l = calendarEvent.end.getTime() - calendarEvent.start.getTime();
            calendarEvent.setStart(calendarData.combineDateAndTime(date, calendarEvent.start));
            calendarEvent.setEndFixed(true);
            calendarEvent.setEnd(new Date(calendarEvent.start.getTime() + l));
        } else {
            calendarEvent.start = date;
            // Without both ends, the event starts at the loaded date and lasts editdefaultduration
            // minutes; the default of 60 gives 60 * 60 * 1000 = 3,600,000 ms.
            calendarEvent.end = new Date(date.getTime() + 60L * 1000L * PropertyUtils.getIntegerProperty("editdefaultduration", 60));
            calendarEvent.useDefaultDuration = true;
        }
    }

    @Override
    public Date getStartDate() {
        return startDate.get();
    }

    public void setOverlapEvents(BooleanProperty overlapEvents) {
        dayViewLayout.setOverlapEvents(overlapEvents);
    }

    @Override
    public List<Date> getVisibleDays() {
        return Collections.singletonList(startDate.get());
    }

    /**
     * Left and right arrow key releases move back or forward through calendarActionsManager; this
     * field keeps the weakly registered handler reachable.
     */
    private final EventHandler<KeyEvent> keyHandler = (event -> {
        if (event.getCode() == KeyCode.LEFT) {
            calendarActionsManager.goBack();
        } else if (event.getCode() == KeyCode.RIGHT) {
            calendarActionsManager.goForward();
        }
    });

}
