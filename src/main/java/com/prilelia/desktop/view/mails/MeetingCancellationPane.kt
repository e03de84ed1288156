/*
 * Shows the event named by a mail's "event.evt" attachment. The attachment is parsed as JSON, and
 * its eventID looks up an Event by identifier in the database. A match is shown as an event view.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.AttachmentHelper
import com.prilelia.desktop.view.SearchAgendaViewTextEventView
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.io.ByteArrayInputStream
import javafx.scene.layout.VBox
import org.codehaus.jackson.map.ObjectMapper

class MeetingCancellationPane(mailMessage: MailMessage, programSettings: ViewContext): VBox() {

    init {
        // Only the first attachment with exactly that filename is used; with no such attachment or
        // no matching event, the pane stays empty.
        val event = AttachmentHelper.getAttachments(mailMessage).filter { it.filename == "event.evt" }.firstOrNull()
        if (event != null) {
            val jsonMapper = ObjectMapper()
            val json = jsonMapper.readTree(ByteArrayInputStream(event.data))
            val event = DatabaseAccess.getInstance().findFirst(Event::class.java, "identifier=?", listOf(json.get("eventID").textValue))
            if (event != null) {
                this.children.add(SearchAgendaViewTextEventView(event, programSettings.calendarActionsManager, null, null, null, programSettings))
            }
        }
    }

}
