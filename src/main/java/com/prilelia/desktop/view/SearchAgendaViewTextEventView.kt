/*
 * Agenda text row for a search result; settings and bundle come from the view context, date or
 * time is always shown, and an event context menu is installed.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.view.agenda.AgendaViewTextEventView
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Date
import javafx.scene.text.Font

class SearchAgendaViewTextEventView(simpleEvent: SimpleEvent,
                                           val calendarActionsManager: CalendarActionsManager,
                                           date: Date?,
                                           date1: Date?,
                                           font: Font?,
                                           programSettings: ViewContext): AgendaViewTextEventView(simpleEvent, programSettings.settings, calendarActionsManager, date, date1, true, font, programSettings.bundle, true, true, programSettings) {

  override fun isAlwaysDisplayDateOrTime(): Boolean = true

  init {
    // Runs after the superclass constructor; the installer instance is not kept.
    EventContextMenuInstaller(this, programSettings, simpleEvent)
  }

}
