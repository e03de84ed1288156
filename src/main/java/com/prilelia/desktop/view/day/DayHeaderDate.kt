/*
 * Shows one day's header: the date and weekday labels, an optional week number and an optional
 * weather row, all in an AnchorPane that fills this pane. updateDisplay rebuilds the whole header
 * from the bound date property and the calendar data. It runs when either is set, when the date
 * property changes, and when any of the registered redraw properties changes, but draws nothing
 * until both setDate and setCalendarData have been called. Weather is fetched asynchronously and
 * applied on the FX thread only if the header still shows the date that was requested. A
 * double-click passes an all-day draft for the shown date to the actions manager, and drops go to
 * the AllDayDropHandler installed by setProgramSettings.
 */
package com.prilelia.desktop.view.day

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.WeatherEvents
import com.prilelia.desktop.network.contacts.CalendarEventDraft
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.persistency.WeatherData
import com.prilelia.desktop.view.AllDayDropHandler
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.desktop.view.month.CalendarView2
import java.util.Date
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.beans.value.WeakChangeListener
import javafx.event.EventHandler
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.VPos
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.scene.text.Font

class DayHeaderDate : Pane(), CalendarView2 {

    var vBoxDate: Pane? = null
    var weatherWidget: WeatherView? = null
    var labelDate: Label? = null
    var labelWeekday: Label? = null
    var labelWeeknr: Label? = null
    /**
     * Stays null until setDate; while it or calendarData is null, updateDisplay returns without
     * drawing.
     */
    private var dateProperty: ObjectProperty<Date>? = null
    private var calendarData: CalendarData? = null

    fun setCalendarData(calendarData: CalendarData?) {
        this.calendarData = calendarData
        updateDisplay()
    }

    private var compactMode = false

    /**
     * Does not redraw; compact mode takes effect on the next updateDisplay, switching to the
     * smaller headline fonts and hiding repeated week numbers.
     */
    fun setCompactMode(compactMode: Boolean) {
        this.compactMode = compactMode
    }

    /**
     * Held here as a strong reference because the property only gets a WeakChangeListener wrapping
     * it; without this field the listener could be collected and date changes would stop
     * redrawing.
     */
    private var dateListener: ChangeListener<Date>? = null
    private val refresher: Redrawable = Redrawable { onRefreshRequested(this) }
    private var calendarActionsManager: CalendarActionsManager? = null

    fun setCalendarActionsManager(calendarActionsManager: CalendarActionsManager?) {
        this.calendarActionsManager = calendarActionsManager
    }

    private var embeddedMode = false

    /** Vbox/hbox */
    fun setEmbeddedMode(embeddedMode: Boolean) {
        this.embeddedMode = embeddedMode

        // vBoxDate is replaced by the re-oriented pane returned by DialogUtils, so this requires
        // init to have run; since init builds a VBox, embedded mode changes nothing until a
        // horizontal box has been made.
        if ((embeddedMode) && (vBoxDate !is VBox)) {
            val changed = DialogUtils.changeOrientation(vBoxDate!!, Orientation.VERTICAL)
            vBoxDate = changed
            Utils.anchorToEdges(changed)
        }

        if ((!embeddedMode) && (vBoxDate !is HBox)) {
            val changed = DialogUtils.changeOrientation(vBoxDate!!, Orientation.HORIZONTAL) as HBox
            vBoxDate = changed
            Utils.anchorToEdges(changed)
            changed.spacing = 10.0
        }
    }

    /**
     * When set, overrides the font read from properties in updateDisplay; the same holds for
     * weekdayFont.
     */
    private var dateFont: Font? = null

    fun setDateFont(dateFont: Font?) {
        this.dateFont = dateFont
    }

    private var weekdayFont: Font? = null

    fun setWeekdayFont(weekdayFont: Font?) {
        this.weekdayFont = weekdayFont
    }

    private var dragDropHandler: AllDayDropHandler<DayHeaderDate>? = null

    init {
        onMouseClicked = EventHandler { event -> Companion.onMouseClicked(this, event) }

        maxWidth = java.lang.Double.MAX_VALUE

        // A change to any of these keys runs refresher, which calls updateDisplay.
        PropertyUtils.registerRedrawListener(
            refresher,
            "dayweeknr",
            "weekheadline",
            "weekheadlineweekday",
            "daydatefont",
            "dayweekdayfont",
            "weatherdisplaydayviewheader",
            "weathercelsius"
        )

        // The text is overwritten by updateDisplay whenever the week number is shown.
        val weeknr = Label("21")
        weeknr.styleClass.add("dayweeknr")
        weeknr.padding = Insets(2.0, 4.0, 2.0, 4.0)
        labelWeeknr = weeknr
        AnchorPane.setRightAnchor(weeknr, 0.0)
        AnchorPane.setTopAnchor(weeknr, 0.0)

        val date = Label()
        date.styleClass.add("day-header-date")
        labelDate = date

        val weekday = Label()
        weekday.styleClass.add("day-header-weekday")
        labelWeekday = weekday

        vBoxDate = VBox(date, weekday)

        AnchorPane.setRightAnchor(weeknr, 0.0)
        AnchorPane.setTopAnchor(weeknr, 0.0)

        weatherWidget = WeatherView()

        // Only the right anchor is fixed here; updateDisplay sets the vertical anchors depending
        // on whether the week number is visible.
        AnchorPane.setRightAnchor(weatherWidget!!.weatherRow, 0.0)

        val pane = AnchorPane(weeknr, vBoxDate, weatherWidget!!.weatherRow)
        pane.padding = Insets(8.0)

        children.add(pane)
    }

    /**
     * Ensure the children fill the available space when laying out.
     */
    override fun layoutChildren() {
        // Every child is given the whole pane area from the top-left corner, so the AnchorPane's
        // anchors work against the full width and height.
        for (child in children) {
            layoutInArea(child, 0.0, 0.0, width, height, 0.0, HPos.LEFT, VPos.TOP)
        }
    }

    /**
     * Draws immediately, then keeps redrawing whenever the property changes.
     */
    fun setDate(date: ObjectProperty<Date>) {
        dateProperty = date
        updateDisplay()
        val listener = ChangeListener<Date> { value, old, new ->
            onDateChanged(this, value, old, new)
        }
        dateListener = listener
        date.addListener(WeakChangeListener(listener))
    }

    /**
     * The drop handler is built with the parent cast to Pane, so this must be called after the
     * header has been added to a Pane; otherwise the cast throws.
     */
    fun setProgramSettings(programSettings: ViewContext) {
        dragDropHandler = AllDayDropHandler(
            programSettings.settings,
            parent as Pane,
            programSettings.bundle,
            this,
            programSettings.actionsManager,
            this
        )
        onDragDropped = dragDropHandler
    }

    private fun updateDisplay() {
        if ((dateProperty == null) || (calendarData == null))
            return

        // Fonts are read from properties with the given defaults; explicit dateFont or weekdayFont
        // set below replace them.
        if (compactMode) {
            labelDate!!.font = PropertyUtils.getFontProperty("weekheadline", "14:0")
            labelWeekday!!.font = PropertyUtils.getFontProperty("weekheadlineweekday", "16:0")
        } else {
            labelDate!!.font = PropertyUtils.getFontProperty("daydatefont", "30:0")
            labelWeekday!!.font = PropertyUtils.getFontProperty("dayweekdayfont", "20:0")
        }
        if (dateFont != null) {
            labelDate!!.font = dateFont
        }
        if (weekdayFont != null) {
            labelWeekday!!.font = weekdayFont
        }

        val calendars = calendarData!!
        val date = dateProperty!!.get()

        labelDate!!.text = calendars.dateFormat.format(date)
        // "EEEE" is the full weekday-name pattern; a weekend date gets the "weekend" style class
        // passed to both labels.
        labelWeekday!!.text = calendars.getDateFormat("EEEE", ConvertTranslations()).format(date)
        val weekend = calendars.isWeekend(date)
        DialogUtils.setStyleClass(weekend, "weekend", labelDate, labelWeekday)

        val weatherHeader =
            PropertyUtils.getBooleanProperty("weatherdisplaydayviewheader", false)
        // The row starts hidden on each redraw and is only shown by applyWeatherForecast when data
        // arrives; managed follows the setting, so layout can still reserve its space.
        DialogUtils.setVisibleManaged(weatherWidget!!.weatherRow, false)
        weatherWidget!!.weatherRow.setManaged(weatherHeader)
        if (weatherHeader) {
            // Records which date was requested so that a response arriving after the date changed
            // is ignored.
            weatherDate = dateProperty!!.get()
            val currentDate = weatherDate
            // The callback is routed through scheduleWeatherUpdate, which moves the UI update onto
            // the FX thread.
            WeatherEvents.fetchWeatherAsync(currentDate) { w ->
                scheduleWeatherUpdate(currentDate, this, weatherHeader, w)
            }
        }

        val shouldShowWeekNr = PropertyUtils.getBooleanProperty("dayweeknr", false)
        if (!shouldShowWeekNr) {
            DialogUtils.setVisibleManaged(labelWeeknr, false)
        } else {
            // In compact mode the number shows only when the week differs from the previous day's.
            // For example, if Monday is in week 12 and Sunday was in week 11, Monday shows 12 and
            // Tuesday hides it.
            if ((compactMode) && (calendars.getWeekNumber(
                    date
                ) == calendars.getWeekNumber(calendars.addDays(-1, date)))
            ) {
                DialogUtils.setVisibleManaged(labelWeeknr, false)
            } else {
                labelWeeknr!!.text = calendars.getWeekNumber(date).toString()
                DialogUtils.setVisibleManaged(labelWeeknr, true)
            }
        }

        // Adjust the positions of the weather widget and week number label.
        if ((weatherHeader) && (labelWeeknr!!.isVisible)) {
            // The top anchor of -8 offsets the pane's 8px padding so the weather row sits at the
            // top edge, and the week number moves to the bottom to make room.
            AnchorPane.setTopAnchor(weatherWidget!!.weatherRow, -8.0)
            AnchorPane.setBottomAnchor(weatherWidget!!.weatherRow, null)
            AnchorPane.setTopAnchor(labelWeeknr, null)
            AnchorPane.setBottomAnchor(labelWeeknr, 0.0)
        } else {
            // With no vertical anchors the weather row keeps its own layout y, and the week number
            // goes back to the top right.
            AnchorPane.setTopAnchor(weatherWidget!!.weatherRow, null)
            AnchorPane.setBottomAnchor(weatherWidget!!.weatherRow, null)
            AnchorPane.setTopAnchor(labelWeeknr, 0.0)
            AnchorPane.setBottomAnchor(labelWeeknr, null)
        }

        // Visibility, managed state and anchors may all have changed, so this node, the row and
        // the parent are re-laid out.
        weatherWidget?.weatherRow?.requestLayout()
        requestLayout()
        requestParentLayout()
    }

    /**
     * Throws if setDate has not been called yet.
     */
    override fun getStartDate(): Date {
        return dateProperty!!.get()
    }

    private var weatherDate: Date? = null

    companion object {
        /**
         * Ignores the passed values and redraws from the property itself.
         */
        private fun onDateChanged(
            date: DayHeaderDate,
            value: ObservableValue<out Date?>?,
            oldDate: Date?,
            newDate: Date?
        ) {
            date.updateDisplay()
        }

        private fun applyWeatherForecast(
            date: Date?,
            dh: DayHeaderDate,
            weather: WeatherData?,
            weatherShowInHeader: Boolean
        ) {
            // Date equality compares the time value, so a forecast for a date no longer shown is
            // dropped without touching the row.
            if (date == dh.weatherDate) {
                if (weather != null) {
                    dh.weatherWidget!!.showWeather(weather)
                    DialogUtils.setVisibleManaged(dh.weatherWidget!!.weatherRow, true)
                } else {
                    DialogUtils.setVisibleManaged(dh.weatherWidget!!.weatherRow, false)
                }
                // Managed state is reset from the setting captured when the fetch started, not the
                // current property value.
                dh.weatherWidget!!.weatherRow.setManaged(weatherShowInHeader)
                dh.weatherWidget?.weatherRow?.requestLayout()
                dh.requestLayout()
                dh.requestParentLayout()
            }
        }

        private fun scheduleWeatherUpdate(
            date: Date?,
            dh: DayHeaderDate,
            weatherShowInHeader: Boolean,
            w: WeatherData?
        ) {
            // Fetch callbacks can run off the FX thread, so node changes are queued with runLater.
            Platform.runLater { applyWeatherForecast(date, dh, w, weatherShowInHeader) }
        }

        private fun onMouseClicked(date: DayHeaderDate, event: MouseEvent) {
            // Only an exact double-click acts; a setCalendarActionsManager call is required first,
            // or the non-null assertion throws.
            if (event.clickCount == 2) {
                date.calendarActionsManager!!.addEvent(
                    null,
                    CalendarEventDraft().setStart(date.dateProperty!!.get()).setAllDay(true)
                )
            }
        }

        /**
         * Called through refresher when a registered property changes.
         */
        private fun onRefreshRequested(date: DayHeaderDate) {
            date.updateDisplay()
        }
    }
}
