/*
 * Wide agenda event row for search results, passing displayOption through and reading settings and
 * bundle from the view context; date or time display is forced on.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.view.agenda.WideTextEventView
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Date
import javafx.scene.text.Font

class SearchAgendaViewWideTextEventView(simpleEvent: SimpleEvent,
                                        val calendarActionsManager: CalendarActionsManager,
                                        date: Date?,
                                        date1: Date?,
                                        font: Font?,
                                        programSettings: ViewContext,
                                        displayOption: Boolean): WideTextEventView(simpleEvent, programSettings.settings, calendarActionsManager, displayOption, false, date, date1, true, font, programSettings.bundle, false, true, true, true, false, programSettings) {

    override fun isAlwaysDisplayDateOrTime(): Boolean = true

    init {
        // Runs only after WideTextEventView has finished constructing, so the context menu is
        // attached to a fully built view; the installer itself is discarded.
        EventContextMenuInstaller(this, programSettings, simpleEvent)
    }

}
