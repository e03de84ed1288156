/*
 * Parses the invitation from the mail body once, shows it as a calendar Event inside a form and
 * adds a save button below it. The displayed Event and the saved CalendarEventDraft are both
 * filled from the same parsed ICSEventInfo. As a result, title, times, location and description
 * agree, and only the displayed Event carries a calendar key.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.contacts.CalendarEventDraft
import com.prilelia.desktop.persistency.icsimport.ICSParser
import com.prilelia.desktop.view.SearchAgendaViewTextEventView
import com.prilelia.desktop.view.custom.FormBuilder
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.event.ActionEvent
import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.layout.VBox

/** Widget that shows a calendar invitation in mail. */
class CalendarInvitationPane(bodyHtml: String, programSettings: ViewContext) : VBox() {
    init {
        val e = ICSParser().parseEventInfo(bodyHtml, programSettings.settings)

        val event = Event()
        event.title = e.summary
        event.startTime = e.startDateTime
        event.endTime = e.endDateTime
        event.location = e.location
        event.comment = e.description
        // The settings' default calendar is set here for display only and is not copied into the
        // saved draft.
        event.fkCalendar = programSettings.settings.getDefaultCalendar().pk

        val form = FormBuilder(this)
        form.addLabel("")
        form.addNode(SearchAgendaViewTextEventView(event, programSettings.calendarActionsManager, null, null, null, programSettings))

        val button = Button(programSettings.bundle.getString("save"))
        button.setOnAction {
            saveAsEvent(e, programSettings, it)
        }
        form.addNode(button)
        // Insets run top, right, bottom, left, so the button gets 16 above it and 8 on its left.
        VBox.setMargin(button, Insets(16.0, 0.0, 0.0 , 8.0))
    }

    companion object {
        private fun saveAsEvent(e: ICSParser.ICSEventInfo, programSettings: ViewContext, event: ActionEvent) {
            val draft = CalendarEventDraft()
            draft.title = e.summary
            draft.location = e.location
            draft.description = e.description
            draft.start = e.startDateTime
            draft.end = e.endDateTime
            // Hands the draft to the calendar actions manager with a null first argument.
            programSettings.calendarActionsManager.createEvent(null, draft)
        }
    }
}
