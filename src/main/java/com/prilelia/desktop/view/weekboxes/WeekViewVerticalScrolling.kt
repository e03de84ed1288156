/*
 * Hosts a vertically scrolling week grid by placing a WeekBoxesVerticalViewsView, built with the
 * arguments 8 and 2, inside an FXML anchor pane; that inner view does the drawing. A change to the
 * start date, to the calendar item list or to any registered property key leads to reloadData,
 * which forwards the request to the inner view. Scrolling the inner view tells the actions manager
 * that the visible days changed. getVisibleDays then collects those days from the partially
 * visible rows. Navigation moves the date by whole weeks.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.CalendarItem2
import com.prilelia.desktop.persistency.CalendarChangeEvent
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.view.CalendarView
import com.prilelia.desktop.view.DefaultCalendarView
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.notshared.LogMemSync

import java.util.Date

import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.beans.value.WeakChangeListener
import javafx.collections.ListChangeListener
import javafx.collections.WeakListChangeListener
import javafx.fxml.FXML
import javafx.scene.layout.AnchorPane

/**
 * Week view that also supports vertical scrolling.
 *
 */
internal class WeekViewVerticalScrolling(programSettings: ViewContext, startDate: ObjectProperty<Date>) : DefaultCalendarView(programSettings.bundle, programSettings.settings) {

    @FXML
    lateinit var anchorPane: AnchorPane

    var programSettings : ViewContext = programSettings

    val singleDayViews : MutableList<Any> = mutableListOf()

    /**
     * The listeners are kept in fields because they are registered through weak wrappers. Without
     * these strong references they could be garbage collected, and reloads would silently stop.
     */
    private val dateChangeListener: ChangeListener<Date> = ChangeListener<Date> { _, _, _ ->
        reloadData()
    }

    private val logMemSync = LogMemSync()

    /**
     * Any change to the item list triggers a full reload; the change details are not inspected.
     */
    private val listChangeListener: ListChangeListener<CalendarChangeEvent> = ListChangeListener<CalendarChangeEvent> {
        reloadData()
    }



    private val reloadCallback2 = Redrawable {
        reloadData()
    }

    var weekBoxesVerticalViewsView : WeekBoxesVerticalViewsView? = null

    var scrollChangeListener: ChangeListener<Number>? = null

    init {
        this.startDate = startDate
        styleClass.add("weekview-boxes")

        // anchorPane is lateinit, so it must already be injected when this block runs; otherwise
        // the access throws UninitializedPropertyAccessException.
        anchorPane.children.clear()

        weekBoxesVerticalViewsView = WeekBoxesVerticalViewsView(programSettings, 8, 2, this.startDate)

        if (scrollChangeListener == null) {
            scrollChangeListener =
                ChangeListener { _ : ObservableValue<out Number>?, _ : Number?, _ : Number? ->
                    run {
                        // Platform.runLater defers the notification to the JavaFX application
                        // thread, so it runs after the current scroll change has been handled.
                        Platform.runLater {
                            this@WeekViewVerticalScrolling.programSettings.actionsManager.onVisibleDaysChanged()
                        }

                    }
                }
        }

        // Only a weak wrapper is attached to the scroll position, so the scrollChangeListener
        // field is what keeps this listener alive.
        weekBoxesVerticalViewsView!!.vvalueProperty().addListener(WeakChangeListener(scrollChangeListener))


        Utils.addChild(anchorPane, weekBoxesVerticalViewsView)

        // Load initial data
        reloadData()

        // Add change listener for start date and data
        this.startDate.addListener(WeakChangeListener(dateChangeListener))

        // The item list is read from calendarData, which comes from the superclass.
        calendarData.eventListUtils.items.addListener(WeakListChangeListener(listChangeListener))

        // If a property has been changed, redraw the view
        PropertyUtils.registerRedrawListener(reloadCallback2,
                "tasksdisplayweek",
                "tasksweekwithoutduedate",
                "weekfont",  // Key used by WeekViewBoxesSettings
                "weekrotate",
                "weekweeknr",  // WeekDayHeaderFormatter
                "weekdayyear",  // WeekDayHeaderFormatter
                "weekbackgroundalldayeventsswitch",  // WeekViewBoxesSettings
                "weekbackgroundtimedeventsswitch",  // WeekViewBoxesSettings
                "weekhours",  // WeekViewBoxesSettings
                "weekwraplines",  // WeekViewBoxesSettings
                "weekcurrentdaytwocoltop",
                "weekcurrentday",
                "weekappendlocation",  // WeekViewBoxesSettings
                "weekswcalcoltxt",  // WeekViewBoxesSettings
                "weekswcalcoltxtallday",  // WeekViewBoxesSettings
                "weekcoltext",  // WeekViewBoxesSettings
                "weekshowdescription",  // WeekViewBoxesSettings
                "dateformat",
                "maintenanceforcetimeformat",
                "weekdescfont",  // WeekViewBoxesSettings
                "weekdesccol",  // WeekViewBoxesSettings
                "weekalldaybelowtimed",  // WeekViewBoxesSettings
                "weekappendlocationsepline",  // WeekViewBoxesSettings
                "weeklocfont",  // WeekViewBoxesSettings
                "weekloccol",  // WeekViewBoxesSettings
                "weeksdivlines",  // WeekViewBoxesSettings
                "weekcolalldaydivcolor",  // WeekViewBoxesSettings
                "tasksrecfuture"
        )

    }

    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/anchorpane.fxml"
    }

    /**
     * The updated items are passed through unchanged. While the inner view is null, the call does
     * nothing.
     */
    override fun reloadData(vararg updates: CalendarItem2) {
        weekBoxesVerticalViewsView?.reloadData(*updates)
    }

    override fun prevNextDay(date: ObjectProperty<Date>, direction: CalendarView.Direction){
        // NEXT adds 7 days and any other direction subtracts 7. Stepping NEXT twice therefore
        // lands two weeks ahead. If date is this view's startDate, setting it also fires
        // dateChangeListener and reloads the view.
        val nextDate = calendarData.addDays(if (direction == CalendarView.Direction.NEXT) 7 else -7, date.get())
        date.setValue(nextDate)
    }

    override fun getVisibleDays(): MutableList<Date> {
        val list: MutableList<Date> = mutableListOf()
        
        val view = weekBoxesVerticalViewsView
        // Returns an empty list when the inner view is missing. Rows whose visibleDays is null are
        // skipped, and the other rows' days are appended in row order with no removal of
        // duplicates.
        if(view != null) {
            for(row in view.partiallyVisibleViews) {
                val visibleDays = row.visibleDays
                if (visibleDays != null) {
                    list.addAll(visibleDays)
                }
            }
        }
        
        return list
    }

}
