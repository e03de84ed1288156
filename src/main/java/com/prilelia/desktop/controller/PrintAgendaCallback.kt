/*
 * Supplies agenda rows for printing by overriding two hooks of AgendaRowsProviderBase. Days get no
 * decoration, and each event becomes an AgendaViewTextEventView built from the controller's data,
 * bundle and actions manager.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.CellStyle
import com.prilelia.desktop.view.TextItemView
import com.prilelia.desktop.view.agenda.AgendaRowsProviderBase
import com.prilelia.desktop.view.agenda.AgendaViewTextEventView
import com.prilelia.desktop.view.agenda.AgendaViewsSubViewSingleDay
import java.util.Date

/**
 * The rows of today's agenda as it is printed: the day's header and one text row per event.
 */
class PrintAgendaCallback(private val controller: Controller) : AgendaRowsProviderBase() {

    override fun decorateDay(agendaViewsSubViewSingleDay: AgendaViewsSubViewSingleDay) {
    }

    override fun createEventView(regularEvent: SimpleEvent, d1: Date, d2: Date, cellStyle: CellStyle?): TextItemView {
        // Uses the context of a CalendarActionsManagerImpl; for any other manager, a fresh
        // ViewContext is built from the controller's bundle, data and manager.
        val context = controller.calendarActionsManager.let { (it as? CalendarActionsManagerImpl)?.context }
                ?: com.prilelia.desktop.view.modularlayout.ViewContext(controller.resourceBundle, controller.calendarData, controller.calendarActionsManager)
        // The title font comes from the setting agendafonttitle, default "14:0"; whether end times
        // show comes from agendaendtime, default getDefaultShowEndTime.
        return AgendaViewTextEventView(regularEvent, controller.calendarData, controller.calendarActionsManager, d1, d2, true,
                PropertyUtils.getFontProperty("agendafonttitle", "14:0"), controller.resourceBundle,
                PropertyUtils.getBooleanProperty("agendaendtime", PropertyUtils.getDefaultShowEndTime()), false, context)
    }
}
