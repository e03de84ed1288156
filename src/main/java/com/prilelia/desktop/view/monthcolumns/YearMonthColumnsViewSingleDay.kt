/*
 * Builds one day row of a month column: a short weekday-and-number label on the left and a flow of
 * that day's items on the right, clipped to the row's bounds. The month column creates the row
 * with its date and later fills it through setEvents, on the FX thread, once the day's items are
 * loaded. Clicking the row opens a day popup, and the row carries the day's context menu.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.CalendarItem
import com.prilelia.desktop.model.Task2
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.agenda.WideTextEventView
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.desktop.view.tasks.TaskListEntry
import java.util.Date
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.shape.Rectangle
import org.apache.commons.lang.StringUtils

class YearMonthColumnsViewSingleDay(
        dayOfMonth: Int,
        val date: Date,
        val programSettings: ViewContext): HBox() {

    private val content = AnchorPane()
    private val eventsPane = FlowPane()

    init {
        // Clippen, damit nichts aus dem Element ragt.
        val r = Rectangle(width, height)
        clip = r

        // Keeps the clip rectangle at the row's current layout size, because a freshly created
        // region still has zero width and height when the rectangle is made.
        layoutBoundsProperty().addListener { _, _, newValue -> run {
            r.width = newValue.width
            r.height = newValue.height
        } }

        val dateFormat = programSettings.settings.getDateFormat("E", ConvertTranslations())
        // Keeps only the first character of the localised weekday name, so the label reads as that
        // initial followed by the day number and a trailing space.
        val dayOfWeek = StringUtils.substring(dateFormat.format(date), 0, 1)

        val label = Label("$dayOfWeek $dayOfMonth ")
        // Double.NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE marker, so the date label never
        // shrinks below its preferred width. The content pane may instead shrink to zero and takes
        // all remaining width.
        label.minWidth = Double.NEGATIVE_INFINITY
        label.styleClass.add("monthcols-day-date")
        this.alignment = Pos.TOP_LEFT
        children.add(label)
        children.add(content)
        content.minWidth = 0.0
        HBox.setHgrow(content, Priority.ALWAYS)
        styleClass.setAll("monthcols-day")

        DialogUtils.attachDayContextMenu(date, programSettings.settings, this)

        content.children.add(eventsPane)
        AnchorPane.setLeftAnchor(eventsPane, 0.0)
        AnchorPane.setRightAnchor(eventsPane, 0.0)
        AnchorPane.setTopAnchor(eventsPane, 0.0)

        this.onMouseClicked = ShowDayPopupHandler<MouseEvent>(this, label)
    }

    /**
     * Appends one node per item without clearing earlier children. A SimpleEvent becomes a compact
     * event widget covering this date up to one day later, using the yearcolsfont setting. A
     * GTasksTask becomes a task list entry, and anything else becomes a plain label with its
     * display title.
     */
    fun setEvents(events: List<CalendarItem>) {
        val endDate = programSettings.settings.addDays(1, date)
        for (item in events) {
            if (item is SimpleEvent) {
                val fontProperty = PropertyUtils.getFontProperty("yearcolsfont", "8:0")
                val widget = WideTextEventView(item, programSettings.settings, null, PropertyUtils.getBooleanProperty("agendacompactbgbarallday", true), PropertyUtils.getBooleanProperty("agendacompactbgbartimed", false), date, endDate, true, fontProperty, programSettings.bundle, false, false, false, false, false,
                        programSettings)
                eventsPane.children.add(widget)
            } else if (item is GTasksTask) {
                val task = item as Task2
                val indent = programSettings.settings.taskManager.getAccountForTask(task)
                val entry = TaskListEntry(task, false, programSettings, null, PropertyUtils.getBooleanProperty("tasksshownotesagenda", true), true, false, true, 0, indent, true)
                eventsPane.children.add(entry)
            } else {
                val label = Label(item.getDisplayTitle(programSettings.settings))
                eventsPane.children.add(label)
            }
        }
    }
}
