/*
 * Shows one equal-width label per visible calendar, styled by whether that calendar is hidden.
 * Each label gets press and context-menu handlers, and a single release handler sits on the
 * layout. The press and release handlers share selectionActive to tell a long press from a click.
 * A data listener rebuilds all labels whenever calendar data or filters change.
 */
package com.prilelia.desktop.view.calendarselectionbar

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.BaseSettings
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.view.EqualSizesLayout
import com.prilelia.desktop.view.custom.ModuleBasePane
import com.prilelia.desktop.view.modularlayout.ModularLayoutModule
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Orientation
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import javafx.scene.input.ContextMenuEvent
import javafx.scene.input.MouseEvent
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Pane
import org.apache.commons.lang.StringUtils

class CalendarSelectionBar(programSettings: ViewContext, baseSettings: BaseSettings): ModuleBasePane(programSettings, baseSettings), ModularLayoutModule, Initializable {

    @FXML
    lateinit var anchorPane: AnchorPane
    private var layout: Pane = EqualSizesLayout(Orientation.HORIZONTAL)
    private val dataListener = CalendarSelectionBarDataListener(this)
    /**
     * Set by the press handler, cleared by the release handler on the layout, and read by the
     * delayed solo selection.
     */
    internal var selectionActive = false
    
    /**
     * anchorPane is lateinit and is read here, so it must already be injected when this block
     * runs, or the access throws.
     */
    init {
        Utils.addAnchoredChild(anchorPane, layout)
        // The pressed label is rebuilt once its calendar is hidden, so its release reaches the layout.
        layout.setOnMouseReleased(CalendarLabelMouseReleasedHandler<MouseEvent>(this))
        refreshCalendarButtons()
        // The listener is registered after the first build, so later changes trigger a rebuild.
        programSettings.settings.addCalendarDataListener(dataListener)
    }

    override fun getModuleMinSizeInPixels(): Int {
        return 20
    }

    override fun getNodeName(programSettings: ViewContext?): String? {
        return programSettings?.bundle?.getString("calendarbar")
    }

    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/anchorpane.fxml"
    }

    override fun getSettingsString(): String? {
        return null
    }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    /**
     * Clears and rebuilds every label, so each refresh creates new handlers bound to the current
     * calendar objects. It also flags the bar as in use in the settings.
     */
    internal fun refreshCalendarButtons() {
        programSettings.settings.calendarBarInUse = true
        layout.children.clear()
        for (calendar in programSettings.settings.getVisibleCalendars(false)) {
            val calbarLabel =
                    StringUtils.trimToNull(calendar.calbarName) ?: calendar.displayTitle
            val label = Label(calbarLabel)
            label.styleClass.add("calbar-button")
            label.maxWidth = Double.MAX_VALUE
            label.maxHeight = Double.MAX_VALUE
            label.tooltip = Tooltip(calendar.displayTitle)
            // The calendar color is exposed to the stylesheet as the CSS variable calendar-color.
            // The visible and hidden style classes then decide how it is used.
            DialogUtils.setCssVariable(label, DialogUtils.toColor(calendar.colorInt), "calendar-color")
            if (!programSettings.settings.isCalendarHidden(calendar)) {
                label.styleClass.add("visible")
            }
            else {
                label.styleClass.add("hidden")
            }

            layout.children.add(label)

            label.setOnMousePressed(CalendarLabelMousePressedHandler<MouseEvent>(this, calendar, label))

            label.onContextMenuRequested = CalendarLabelContextMenuHandler<ContextMenuEvent>(this, calendar)
        }
    }

    /**
     * Returns true when every calendar in the list except the given one is hidden. The given
     * calendar is skipped, so an empty list, or a list holding only it, gives true. Example: list
     * [A, B, C] and calendar A, with B and C hidden, gives true.
     */
    fun isAllCalendarsDisabled(viscalendars: List<Calendar>, calendar: Calendar): Boolean {
        var b = true
        for (viscalendar in viscalendars) {
            if (viscalendar != calendar) {
                if (!programSettings.settings.isCalendarHidden(viscalendar)) {
                    b = false
                }
            }
        }
        return b
    }
}
