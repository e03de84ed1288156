/*
 * Shows a configurable number of consecutive weeks side by side, each a WeekViewBoxes whose start
 * date is derived from the shared multiStartDate plus a whole-week offset. Nothing is built until
 * setProgramSettings runs, and it needs the FXML-injected anchorPane to exist. That method creates
 * the week children, puts them in an equal-size horizontal layout fixed to the pane's edges, and
 * wires arrow keys and drag-over to weekly navigation. reloadData and week stepping then act on
 * the children built there.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.foundation.ArrowKeyHandler
import com.prilelia.desktop.foundation.DateOffsetProperty
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.CalendarItem2
import com.prilelia.desktop.view.CalendarView
import com.prilelia.desktop.view.DefaultCalendarView
import com.prilelia.desktop.view.EqualSizesLayout
import com.prilelia.desktop.view.dragdrop.DragOverHandler
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.Date
import java.util.ResourceBundle
import javafx.beans.property.ObjectProperty
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Orientation
import javafx.scene.layout.AnchorPane

class MultiWeekViewBoxes(multiProgramSettings: ViewContext,val multiStartDate: ObjectProperty<Date>, val embeddedMode: Boolean = false): DefaultCalendarView(multiProgramSettings.bundle, multiProgramSettings.settings), Initializable {

    @FXML
    lateinit var anchorPane: AnchorPane

    val weekViewBoxes = arrayListOf<WeekViewBoxes>()

    /**
     * Starts at 3 until setProgramSettings stores the requested count, but the number of children
     * built comes from the weekCount argument, not from this field.
     */
    var weeks: Int = 3

    override fun getXMLFilename() = "/com/prilelia/desktop/controller/anchorpane.fxml"

    override fun initialize(location: URL?, resources: ResourceBundle?) {

    }

    /**
     * Passes the same updates on to every week child using the spread operator; before
     * setProgramSettings the list is empty and nothing happens.
     */
    override fun reloadData(vararg updates: CalendarItem2) {
        weekViewBoxes.forEach {
            it.reloadData(*updates)
        }
    }

    /**
     * Always moves by exactly one week, however many weeks are shown: NEXT adds 7 days, and any
     * other direction subtracts 7.
     */
    override fun prevNextDay(date: ObjectProperty<Date>, direction: CalendarView.Direction) {
        date.value = calendarData.addDays(if (direction==CalendarView.Direction.NEXT) 7 else -7, date.value)
    }


    fun setProgramSettings(programSettings: ViewContext, weekCount: Int) {
        weeks = weekCount

        // Each child reads multiStartDate shifted by i*7 days, so with weekCount 3 the offsets are
        // 0, 7 and 14, and one change to multiStartDate moves all columns together.
        for (i in 0 until weekCount) {
            weekViewBoxes += WeekViewBoxes(programSettings, DateOffsetProperty(multiStartDate, i*7, programSettings.settings), false,false)
        }

        val layout = EqualSizesLayout(Orientation.HORIZONTAL)
        layout.children.setAll(weekViewBoxes)
        // Touching the lateinit anchorPane before FXML injection throws, so this method must run
        // after the view is loaded.
        anchorPane.children.setAll(layout)
        // und noch in den Rand einkleben...
        Utils.anchorToEdges(layout)

        // Arrow keys go through the shared actionsManager, while the drag-over callbacks move this
        // view's own startDate by 7 days in either direction.
        ArrowKeyHandler(this, {scrollBack(programSettings)}, {scrollForward(programSettings)})
        onDragOver = DragOverHandler(this, {shiftStartDateBack(this)}, {shiftStartDateForward(this)})
    }

    private fun scrollBack(programSettings: ViewContext) {
        programSettings.actionsManager.scrollBack()
    }

    private fun scrollForward(programSettings: ViewContext) {
        programSettings.actionsManager.scrollForward()
    }

    private fun shiftStartDateBack(multiWeekViewBoxes: MultiWeekViewBoxes) {
        multiWeekViewBoxes.startDate.value = multiWeekViewBoxes.calendarData.addDays(-7, multiWeekViewBoxes.startDate.value)
    }

    private fun shiftStartDateForward(multiWeekViewBoxes: MultiWeekViewBoxes) {
        multiWeekViewBoxes.startDate.value = multiWeekViewBoxes.calendarData.addDays(7, multiWeekViewBoxes.startDate.value)
    }

}
