/*
 * Shows one week of calendar items as a grid of day boxes, one MonthViewsSubViewSingleDay per day,
 * laid out in one or two columns depending on settings. rebuildLayout creates the boxes and
 * records each box's grid coordinates in singleDayViews; getDateForCell maps those coordinates to
 * a date relative to the week containing startDate. reloadData rebuilds the layout only when a
 * layout setting changed, then starts one background thread per box that loads that day's items
 * and hands them back to the JavaFX thread. Before each step the thread checks that the box still
 * shows the same date, so results from an old week never land in a box. Changes to startDate, to
 * the shared item list or to any registered setting all lead back to reloadData.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.foundation.ArrowKeyHandler
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.CalendarItem
import com.prilelia.desktop.model.CalendarItem2
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.network.contacts.CalendarEventDraft
import com.prilelia.desktop.persistency.CalendarChangeEvent
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.view.CalendarView
import com.prilelia.desktop.view.DefaultCalendarView
import com.prilelia.desktop.view.EqualSizesLayout
import com.prilelia.desktop.view.TextEventView
import com.prilelia.desktop.view.dragdrop.DragOverHandler
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.desktop.view.month.MonthViewsSubViewSingleDay
import com.prilelia.desktop.view.month.MonthViewsSubViewSingleDayHeader
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.beans.value.WeakChangeListener
import javafx.collections.ListChangeListener
import javafx.collections.WeakListChangeListener
import javafx.fxml.FXML
import javafx.geometry.HPos
import javafx.geometry.Orientation
import javafx.geometry.VPos
import javafx.scene.Node
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.RowConstraints
import javafx.scene.layout.VBox
import unnamed.StageWindow

/**
 * Week view made of day boxes; the constructor builds the layout and starts the first load itself,
 * so startDate must already hold a date when it is created.
 */
open class WeekViewBoxes(
    programSettings: ViewContext,
    startDate: ObjectProperty<Date>,
    embeddedMode: Boolean = false,
    supportDragSwipe: Boolean = true
) : DefaultCalendarView(
    programSettings.bundle, programSettings.settings
) {
    /**
     * Supplies the bundle, settings and actionsManager used for date arithmetic and for opening
     * other views.
     */
    var programSettings: ViewContext
    /**
     * In embedded mode the grid replaces this view's own children, rows get fixed minimum heights
     * instead of percentages, and day boxes are created with their last flag false.
     */
    val embeddedMode: Boolean
    /**
     * When false, no arrow-key or drag-over week navigation is installed.
     */
    val supportDragSwipe: Boolean

    @FXML
    lateinit var anchorPane: Pane

    /**
     * Every day box with its grid coordinates; cleared and refilled on each rebuild, and read by
     * reloadData, getVisibleDays and modifyStartDateOfNewEvent.
     */
    val singleDayViews: MutableList<SingleDayWithCoordinates> =
        ArrayList<SingleDayWithCoordinates>()

    /**
     * Kept in fields because startDate and the item list only get weak wrappers of them; these
     * fields are what keep the listeners alive as long as this view lives.
     */
    private val startDateListener: ChangeListener<Date?>
    private val dataChangeListener: ListChangeListener<CalendarChangeEvent>

    /**
     * Held in a field for the same reason as the listeners above: the registration is passed this
     * object and the field keeps a reference to it.
     */
    private var settingsChangeListener: Redrawable
    /**
     * The next four flags cache the layout settings used for the last rebuild; reloadData compares
     * them with the current settings to decide whether a rebuild is needed.
     */
    private var twoColumnsCurrentDay = false
    private var currentDay = false
    private var twoCols: Boolean
    private var backgroundBoxes = false

    init {
        this.programSettings = programSettings
        // Parameters are ignored; any change of start date simply reloads every box.
        startDateListener = ChangeListener { b: ObservableValue<out Date?>?, o: Date?, n: Date? -> onStartDateChanged(this) }
        dataChangeListener = ListChangeListener { c: ListChangeListener.Change<out CalendarChangeEvent> -> onDataChanged(this, c) }
        this.embeddedMode = embeddedMode
        this.supportDragSwipe = supportDragSwipe
        this.startDate = startDate
        // Starts with two columns so the first rebuild below uses the two-column layout before the
        // settings are read.
        this.twoCols = true

        this.styleClass.add("weekview-boxes")

        // The first rebuild uses the initial flag values; the reloadData call after it rebuilds
        // again only if the stored settings differ from them.
        this.rebuildLayout()

        this.reloadData()

        if (this.supportDragSwipe) {
            // Left and right callbacks page the whole application through actionsManager, not just
            // this week.
            ArrowKeyHandler(this, { goToPreviousPage(this) }) {
                goToNextPage(
                    this
                )
            }
            // Dragging over the view moves startDate one week back or forward, which in turn
            // triggers a reload through startDateListener.
            this.onDragOver = DragOverHandler(
                this,
                { shiftDateBackWeek(startDate, this) }
            ) { shiftDateForwardWeek(startDate, this) }
        }

        startDate.addListener(WeakChangeListener(startDateListener))
        this.calendarData.eventListUtils.items.addListener(WeakListChangeListener(dataChangeListener))

        this.settingsChangeListener = Redrawable { onRedraw(this) }
        // Any change to one of these settings reloads the view, and reloadData decides whether the
        // layout itself has to change.
        PropertyUtils.registerRedrawListener(
            settingsChangeListener, "tasksdisplayweek",
            "tasksweekwithoutduedate", "weekfont",
            "weekrotate", "weekweeknr", "weekdayyear",
            "weekbackgroundalldayeventsswitch",
            "weekbackgroundtimedeventsswitch",
            "weekhours", "weekwraplines",
            "weekcurrentdaytwocoltop",
            "weekcurrentday", "weekappendlocation",
            "weekswcalcoltxt", "weekswcalcoltxtallday",
            "weekcoltext", "weekshowdescription",
            "dateformat",
            "maintenanceforcetimeformat",
            "weekfiltercalendars",
            "taskssortcalendarviews",
            "weekdescfont",
            "weekdesccol",
            "weektwocols",
            "weekalldaybelowtimed",
            "weekappendlocationsepline",
            "weeklocfont",
            "weekloccol",
            "weekbgbox",
            "weeksdivlines",
            "weekcolalldaydivcolor",
            "weekcolalldaydivcolor",
            "tasksrecfuture",
            "weekeventhovertooltip",
        )
    }

    /**
     * Builds one of four layouts from twoCols, twoColumnsCurrentDay and embeddedMode; every layout
     * creates exactly seven boxes, so every day of the week gets one.
     */
    private fun rebuildLayout() {
        // Clearing both lists first matters: boxes from the old layout would otherwise stay
        // visible and keep receiving loads.
        anchorPane.children.clear()
        singleDayViews.clear()

        if (twoCols) {
            // First two-column form: a 2x4 grid where row 0 is one box spanning both columns and
            // rows 1 to 3 hold two boxes each, giving 1 + 6 = 7 boxes.
            if (twoColumnsCurrentDay) {
                val p = GridPane()
                val cc0 = ColumnConstraints()
                cc0.setPercentWidth(50.0)
                val cc1 = ColumnConstraints()
                cc1.setPercentWidth(50.0)
                p.columnConstraints.addAll(cc0, cc1)

                val rc0 = RowConstraints()
                val rc1 = RowConstraints()
                val rc2 = RowConstraints()
                val rc3 = RowConstraints()

                // Normally each of the four rows takes a quarter of the height; when embedded,
                // each row is at least 200 high and the grid may grow taller than its container.
                if (!embeddedMode) {
                    rc0.setPercentHeight(25.0)
                    rc1.setPercentHeight(25.0)
                    rc2.setPercentHeight(25.0)
                    rc3.setPercentHeight(25.0)
                } else {
                    rc0.minHeight = 200.0
                    rc1.minHeight = 200.0
                    rc2.minHeight = 200.0
                    rc3.minHeight = 200.0
                }

                p.rowConstraints.addAll(rc0, rc1, rc2, rc3)
                // The spanning box is always cell (0,0), which getDateForCell maps to the first
                // day of the week.
                p.add(createSingleDayView(0, 0), 0, 0, 2, 1)
                for (y in 1..3) {
                    for (x in 0..1) {
                        p.add(createSingleDayView(x, y), x, y, 1, 1)
                    }
                }
                // When embedded, the grid becomes the only child, is anchored to all four edges,
                // and replaces anchorPane, so the next rebuild clears this grid.
                if (embeddedMode) {
                    this.children.setAll(p)
                    AnchorPane.setLeftAnchor(p, 0.0)
                    AnchorPane.setRightAnchor(p, 0.0)
                    AnchorPane.setTopAnchor(p, 0.0)
                    AnchorPane.setBottomAnchor(p, 0.0)
                    anchorPane = p
                } else {
                    addToPane(anchorPane, p)
                }
            } else if (embeddedMode) {
                // Embedded two-column form: column 0 holds cells (0,0) to (0,2), column 1 holds
                // (1,0) and (1,1), and the last grid slot stacks (1,2) and (1,3), for seven boxes
                // in a 2x3 grid.
                val p = GridPane()
                val cc0 = ColumnConstraints()
                cc0.setPercentWidth(50.0)
                p.columnConstraints.setAll(cc0, cc0)
                for (y in 0..2) {
                    val w = createSingleDayView(0, y)
                    p.children.add(w)
                    GridPane.setConstraints(
                        w, 0, y, 1, 1, HPos.LEFT, VPos.TOP, Priority.ALWAYS,
                        Priority.ALWAYS
                    )

                    // Only the bottom-right slot holds two days, stacked in a VBox, so that row
                    // has four boxes while the others have two.
                    if (y == 2) {
                        val cp = VBox()
                        p.children.add(cp)
                        GridPane.setConstraints(
                            cp, 1, 2, 1, 1, HPos.LEFT, VPos.TOP, Priority.ALWAYS,
                            Priority.ALWAYS
                        )
                        cp.children.add(createSingleDayView(1, 2))
                        cp.children.add(createSingleDayView(1, 3))
                    } else {
                        val w1 = createSingleDayView(1, y)
                        p.children.add(w1)
                        GridPane.setConstraints(
                            w1, 1, y, 1, 1, HPos.LEFT, VPos.TOP, Priority.ALWAYS,
                            Priority.ALWAYS
                        )
                    }
                }

                this.children.setAll(p)
                AnchorPane.setLeftAnchor(p, 0.0)
                AnchorPane.setRightAnchor(p, 0.0)
                AnchorPane.setTopAnchor(p, 0.0)
                AnchorPane.setBottomAnchor(p, 0.0)
                anchorPane = p
            } else {
                // Non-embedded two-column form, with the same coordinates as the embedded one but
                // built from equal-size layouts instead of a grid.
                val p = EqualSizesLayout(Orientation.HORIZONTAL)
                // The column containers depend on embeddedMode, although this branch is only
                // reached when embeddedMode is false.
                val col0: Pane =
                    (if (embeddedMode) VBox() else EqualSizesLayout(Orientation.VERTICAL))
                val col1: Pane =
                    (if (embeddedMode) VBox() else EqualSizesLayout(Orientation.VERTICAL))
                col0.setMinHeight(0.0)
                col1.setMinHeight(0.0)
                p.children.addAll(col0, col1)

                for (n in 0..2) {
                    col0.children.add(createSingleDayView(0, n))
                    // For n = 2 the right column gets a nested vertical layout with cells (1,2)
                    // and (1,3), so the two last days share one slot's height.
                    if (n == 2) {
                        val cp = EqualSizesLayout(Orientation.VERTICAL)
                        cp.setMinHeight(0.0)
                        col1.children.add(cp)
                        cp.children.add(createSingleDayView(1, n))
                        cp.children.add(createSingleDayView(1, n + 1))
                    } else {
                        col1.children.add(createSingleDayView(1, n))
                    }
                }
                addToPane(anchorPane, p)
            }
        } else {
            // One-column form: seven boxes stacked vertically with coordinates (0,0) to (0,6).
            val p = EqualSizesLayout(Orientation.VERTICAL)
            for (n in 0..6) {
                p.children.add(createSingleDayView(0, n))
            }
            addToPane(anchorPane, p)
        }
    }

    /**
     * Anchors the child to all edges when the parent is an AnchorPane, otherwise just appends it.
     */
    private fun addToPane(p: Pane, n: Node) {
        if (p is AnchorPane) {
            Utils.addAnchoredChild(p, n)
        } else {
            p.children.add(n)
        }
    }

    /**
     * Creates one day box, registers it in singleDayViews with its coordinates and returns it; the
     * caller only decides where it sits in the layout.
     */
    private fun createSingleDayView(x: Int, y: Int): MonthViewsSubViewSingleDay {
        val settings = WeekViewBoxesSettings(this)
        // The spanning top box passes 1 as the header's last argument, every other box 2; a double
        // click on any box goes to openDayFromDoubleClick with that box's date.
        val sdv = MonthViewsSubViewSingleDay(
            programSettings, this,
            MonthViewsSubViewSingleDayHeader(
                programSettings, settings,
                WeekDayHeaderFormatter(x, y),
                (if (twoColumnsCurrentDay && x == 0 && y == 0) 1 else 2).toFloat()
            ),
            settings, !embeddedMode
        ) { date: Date -> openDayFromDoubleClick(this, date) }
        // All boxes share the actions manager's selected-day property.
        sdv.setSelectedDayProperty(programSettings.actionsManager.selectedDayProperty())

        if (PropertyUtils.getBooleanProperty("weekbgbox", false)) {
            sdv.styleClass.add("weekview-boxes-transparent")
        }

        // The recorded coordinates must match the ones getDateForCell expects, or a box would load
        // the wrong day.
        singleDayViews.add(SingleDayWithCoordinates(x, y, sdv))
        return sdv
    }

    /**
     * The changed items passed in are ignored; every call reloads all seven boxes.
     */
    public override fun reloadData(vararg changedProperties: CalendarItem2) {
        // Rebuilds only when one of the four layout settings differs from the cached copy; the
        // defaults here must match the ones used when reading them below.
        if (PropertyUtils.getBooleanProperty("weekcurrentdaytwocoltop", false) != twoColumnsCurrentDay
            || PropertyUtils.getBooleanProperty("weekcurrentday", false) != currentDay
            || PropertyUtils.getBooleanProperty("weektwocols", true) != twoCols
            || PropertyUtils.getBooleanProperty("weekbgbox", false) != backgroundBoxes
        ) {
            twoColumnsCurrentDay = PropertyUtils.getBooleanProperty("weekcurrentdaytwocoltop", false)
            currentDay = PropertyUtils.getBooleanProperty("weekcurrentday", false)
            twoCols = PropertyUtils.getBooleanProperty("weektwocols", true)
            backgroundBoxes = PropertyUtils.getBooleanProperty("weekbgbox", false)
            this.rebuildLayout()
        }

        // True only when the location is appended to the same line, that is, weekappendlocation on
        // and weekappendlocationsepline off.
        val loadevents =
            PropertyUtils.getBooleanProperty("weekappendlocation", false) && !PropertyUtils.getBooleanProperty(
                "weekappendlocationsepline",
                false
            )

        // The date is computed on the calling thread so each worker gets a fixed date to compare
        // against later.
        for (cell in singleDayViews) {
            val date = this.getDateForCell(cell.x, cell.y)
            // One new thread per box on every reload, so a reload starts seven threads; results
            // from earlier threads are dropped once their box shows another date.
            val t = Thread {
                loadTasksForDay(
                    this,
                    date, cell, loadevents
                )
            }
            t.start()
        }
    }

    /**
     * Maps box coordinates to a day offset from the week start of startDate; the four formulas
     * below each cover offsets 0 to 6 with no gaps.
     */
    private fun getDateForCell(x: Int, y: Int): Date {
        // With weekcurrentday on, the week starts on today's weekday, otherwise on Monday;
        // getWeekStart receives that weekday.
        val c = if (currentDay) calendarData.createCalendar()[Calendar.DAY_OF_WEEK] else Calendar.MONDAY
        if (twoCols) {
            if (twoColumnsCurrentDay) {
                // The spanning top box always shows the first day of the week.
                if (x == 0 && y == 0) {
                    return calendarData.getWeekStart(startDate.get(), c)
                }
                // Rotated: offset 3*x + y, so column 0 rows 1 to 3 get days 1 to 3 and column 1
                // rows 1 to 3 get days 4 to 6.
                return if (PropertyUtils.getBooleanProperty("weekrotate", true)) {
                    programSettings.settings.addDays(
                        3 * x + y,
                        calendarData.getWeekStart(
                            startDate.get(),
                            c
                        )
                    )
                } else {
                    // Not rotated: offset 1 + x + 2*(y-1) fills row by row; for example (1,2)
                    // gives 1 + 1 + 2 = 4, and (1,3) gives 6.
                    programSettings.settings.addDays(
                        1 + x + ((y - 1) shl 1),
                        calendarData.getWeekStart(
                            startDate.get(),
                            c
                        )
                    )
                }
            } else {
                // Rotated: 3*x + y runs down column 0 for days 0 to 2 and down column 1 for days 3
                // to 6, with (1,3) giving 6.
                return if (PropertyUtils.getBooleanProperty("weekrotate", true)) {
                    programSettings.settings.addDays(
                        3 * x + y,
                        calendarData.getWeekStart(
                            startDate.get(),
                            c
                        )
                    )
                } else {
                    // Not rotated: x + 2*y fills row by row; the stacked extra box (1,3) would
                    // give 7, so it is capped at 6, and (1,2) gives 5.
                    programSettings.settings.addDays(
                        Math.min(x + (y shl 1), 6),
                        calendarData.getWeekStart(
                            startDate.get(),
                            c
                        )
                    )
                }
            }
        } else {
            // Single column: the row number is the day offset, 0 to 6.
            return programSettings.settings.addDays(
                y,
                calendarData.getWeekStart(startDate.get(), c)
            )
        }
    }

    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/anchorpane.fxml"
    }

    /**
     * Steps the given date by a whole week in the given direction.
     */
    override fun prevNextDay(date: ObjectProperty<Date>, direction: CalendarView.Direction) {
        date.value = calendarData.addDays(if (direction == CalendarView.Direction.NEXT) 7 else -7, date.get())
    }

    /**
     * Uses the first day box carrying the "selected" style class; with none selected the draft is
     * left unchanged.
     */
    override fun modifyStartDateOfNewEvent(eventCreationParameters: CalendarEventDraft) {
        val date = singleDayViews
            .filter { it.monthViewsSubViewSingleDay.styleClass.contains("selected") }
            .map { it.monthViewsSubViewSingleDay.getStartDate() }
            .firstOrNull()
        if (date != null) {
            eventCreationParameters.setStart(date)
            // Makes the new draft an all-day event ending one day after its start.
            eventCreationParameters.setEnd(calendarData.addDays(1, eventCreationParameters.start))
            eventCreationParameters.allDay = true
        }
    }

    /**
     * Lists the date of every box in singleDayViews order, which follows layout creation order,
     * not date order.
     */
    override fun getVisibleDays(): List<Date>? {
        val result = ArrayList<Date>()
        for (cell in singleDayViews) {
            val date = getDateForCell(cell.x, cell.y)
            if (date != null) {
                result.add(date)
            }
        }
        return result
    }

    companion object {
        private fun onStartDateChanged(caller: WeekViewBoxes) {
            caller.reloadData()
        }

        /**
         * Whatever the change, the whole view reloads.
         */
        @Suppress("UNUSED_PARAMETER")
        private fun onDataChanged(
            caller: WeekViewBoxes,
            dataChangeEvents: ListChangeListener.Change<out Any>
        ) {
            caller.reloadData()
        }

        private fun goToPreviousPage(caller: WeekViewBoxes) {
            caller.programSettings.actionsManager.previousPage()
        }

        private fun goToNextPage(caller: WeekViewBoxes) {
            caller.programSettings.actionsManager.nextPage()
        }

        /**
         * These two shift startDate itself, so the reload happens through the start date listener.
         */
        private fun shiftDateBackWeek(
            startDate: ObjectProperty<Date>,
            caller: WeekViewBoxes
        ) {
            startDate.set(caller.calendarData.addDays(-7, startDate.get()))
        }

        private fun shiftDateForwardWeek(
            startDate: ObjectProperty<Date>,
            caller: WeekViewBoxes
        ) {
            startDate.set(caller.calendarData.addDays(7, startDate.get()))
        }

        private fun onRedraw(
            caller: WeekViewBoxes,
        ) {
            caller.reloadData()
        }

        /**
         * The weekopendoubleclickview setting picks the action: 1 month view, 2 agenda view, 3
         * default view, 4 nothing, 5 new event starting on that day, anything else (including the
         * default 0) day view.
         */
        private fun openDayFromDoubleClick(caller: WeekViewBoxes, date: Date) {
            when (PropertyUtils.getIntegerProperty("weekopendoubleclickview", 0)) {
                1 -> caller.programSettings.actionsManager.openView(
                    date,
                    CalendarActionsManager.ViewType.MONTH
                )

                2 -> caller.programSettings.actionsManager.openView(
                    date,
                    CalendarActionsManager.ViewType.AGENDA
                )

                3 -> caller.programSettings.actionsManager.openDefault()
                4 -> Unit
                5 -> {
                    val newEvent = CalendarEventDraft()
                    newEvent.start = date
                    caller.programSettings.actionsManager.createEvent(null, newEvent)
                }

                else -> caller.programSettings.actionsManager.openView(
                    date,
                    CalendarActionsManager.ViewType.DAY
                )
            }
        }

        /**
         * Attaches a hover tooltip to one event in a box, using the week font and the weekhours
         * setting.
         */
        private fun showEventTooltip(caller: WeekViewBoxes, view: TextEventView, event: SimpleEvent) {
            val cd = caller.calendarData
            StageWindow.installTooltip(
                view, event, cd, "weekeventhovertooltip",
                false, PropertyUtils.getFontProperty("weekfont", "13:0"),
                PropertyUtils.getIntegerProperty(null, "weekhours", 0)
            )
        }

        /**
         * Runs on the JavaFX thread and checks the date once more, because another reload may have
         * moved the box to a different day while this update was waiting.
         */
        private fun onEventsChanged(
            caller: WeekViewBoxes,
            cell: SingleDayWithCoordinates,
            date: Date,
            events: List<CalendarItem>,
            loadevents: Boolean
        ) {
            // Darf sich dabei der Tag nicht mehr aendern!
            if (date == caller.getDateForCell(cell.x, cell.y)) {
                cell.monthViewsSubViewSingleDay.setEvents(
                    date, events, null,
                    { v: TextEventView, e: SimpleEvent -> showEventTooltip(caller, v, e) }, loadevents
                )
            }
        }

        /**
         * Runs on a worker thread: fetches the day's items, filters them by calendar, records
         * them, and posts the result to the JavaFX thread.
         */
        private fun loadTasksForDay(caller: WeekViewBoxes, date: Date, cell: SingleDayWithCoordinates, loadevents: Boolean) {
            var events: List<CalendarItem>

            // With tasks shown, tasks and events come from getTasks; the last argument includes
            // tasks without a due date when tasksweekwithoutduedate is set. Otherwise only events
            // for that date are loaded.
            val withTasks = PropertyUtils.getBooleanProperty("tasksdisplayweek", true)
            if (withTasks) {
                events = caller.calendarData.prepareItems(
                    caller.calendarData.getTasks(
                        date, true, false,
                        PropertyUtils.getBooleanProperty("tasksweekwithoutduedate", false)
                    ), true
                )
            } else {
                events = ArrayList(
                    caller.calendarData
                        .prepareItems(caller.calendarData.getEvents(date), true)
                )
            }

            // Between the steps the cell may already show another day; stop then.
            if (date == caller.getDateForCell(cell.x, cell.y)) {
                // Keeps only items from the calendars listed in weekfiltercalendars.
                events = CalendarData.filterByCalendars(events, PropertyUtils.getIntegerSetProperty("weekfiltercalendars", ""))

                // Re-checks after each slow step so that work for a date the box no longer shows
                // stops as early as possible.
                if (date == caller.getDateForCell(cell.x, cell.y)) {
                    caller.calendarData.eventListUtils.addItemsForDate(events, date)

                    if (date == caller.getDateForCell(cell.x, cell.y)) {
                        // The day box is a JavaFX node, so it is only updated through
                        // Platform.runLater and never from this worker thread.
                        Platform.runLater {
                            onEventsChanged(
                                caller,
                                cell, date, events, loadevents
                            )
                        }
                    }
                }
            }
        }
    }
}
