/*
 * Search-result agenda event row that always shows the event's date or time and attaches the event
 * context menu to itself once the superclass is built.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.view.agenda.AgendaViewTextEventViewWhite
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Date
import javafx.scene.text.Font

class SearchAgendaViewAgendaViewTextEventViewWhite(simpleEvent: SimpleEvent,
                                           val calendarActionsManager: CalendarActionsManager,
                                           date: Date?,
                                           date1: Date?,
                                           font: Font?,
                                           programSettings: ViewContext): AgendaViewTextEventViewWhite(simpleEvent, programSettings.settings, calendarActionsManager, date, date1, true, font, programSettings.bundle, true, true, programSettings) {

    /**
     * Returns a constant, so it gives the same answer even if called while the superclass is still
     * being constructed.
     */
    override fun isAlwaysDisplayDateOrTime(): Boolean = true

    init {
        EventContextMenuInstaller(this, programSettings, simpleEvent)
    }

}
