/*
 * Search-result variant of WideTextTimeRightEventView that forces date or time display and
 * installs the event context menu on itself, with settings and bundle read from the view context.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.view.agenda.WideTextTimeRightEventView
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Date
import javafx.scene.text.Font

class SearchAgendaViewWideTextTimeRightEventView(simpleEvent: SimpleEvent,
                                        val calendarActionsManager: CalendarActionsManager,
                                        date: Date?,
                                        date1: Date?,
                                        font: Font?,
                                        programSettings: ViewContext): WideTextTimeRightEventView(simpleEvent, programSettings.settings, calendarActionsManager, true, true, date, date1, true, font, programSettings.bundle, false, true, programSettings) {

  /**
   * Answers true for every event, independent of settings.
   */
  override fun isAlwaysDisplayDateOrTime(): Boolean = true

  init {
    // The installer instance is discarded after construction.
    EventContextMenuInstaller(this, programSettings, simpleEvent)
  }

}
