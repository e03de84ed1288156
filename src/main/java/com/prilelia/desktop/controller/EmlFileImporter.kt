/*
 * Reads an .eml file, parses it into a mail message and opens that message on its own in the mail
 * view. Any failure while reading, parsing or opening is shown in an exception dialog instead of
 * being thrown.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailMessageGroup
import com.prilelia.desktop.view.mails.EmailView
import com.prilelia.desktop.view.mails.MailMessageParser
import javafx.collections.FXCollections
import java.io.File

class EmlFileImporter {

    companion object {
        @JvmStatic
        fun importEmlFile(file: File, calendarActionsManager: CalendarActionsManager) {
            try {
                val mimeMessage = MailMessageParser.parseMimeMessage(file.readBytes())
                val parsed = MailMessageParser.parseMessage(mimeMessage, true, true, true, null, null, true, null, null, null)
                // The account key is set to 0 rather than pointing at a configured mail account.
                parsed.fkMailAccount = 0
                // Opens a group of one message, with that same message selected, using the
                // ONLY_EMAIL display mode.
                calendarActionsManager.openMail(MailMessageGroup(FXCollections.singletonObservableList(parsed), parsed), EmailView.DisplayMode.ONLY_EMAIL)
            } catch (e: Exception) {
                DialogUtils.showException(e)
            }
        }
    }

}
