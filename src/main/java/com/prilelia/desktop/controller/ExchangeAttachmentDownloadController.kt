/*
 * Shows an Exchange event attachment's title and MIME type, downloads it on a background thread,
 * and then opens the downloaded file with the system browser or shows an error. The account to use
 * comes from the "account" query parameter of the attachment's fileUrl. Call setProgramSettings
 * before setParameters, which starts the work.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.controller.ExchangeAttachmentProgressListener
import com.prilelia.common.exchange.ExchangeCalendarSyncManager
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.notshared.ProgramSettings
import java.net.URI
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label

class ExchangeAttachmentDownloadController: ProgramSettingsAware2, Initializable {
    private val programSettingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var labelFilename: Label
    @FXML
    lateinit var labelSize: Label
    @FXML
    lateinit var labelType: Label

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    fun setParameters(attachment: Attachment, event: Event) {
        labelFilename.text = attachment.title
        labelType.text = attachment.mimeType

        // For example, a fileUrl ending in "?account=3" gives parts["account"] = "3", so account 3
        // is looked up; a missing parameter makes parseInt throw here, on the calling thread.
        val parts = StringFormatter.parseQuery(URI.create(attachment.fileUrl).query)
        val account = programSettings.calendarData.getAccount(Integer.parseInt(parts["account"]))

        // The blocking download runs off the FX thread, and its UI work is posted back through
        // Platform.runLater.
        Thread {
            try {
                val syncManager = ExchangeCalendarSyncManager(programSettings.calendarData,
                    account!!, programSettings as ProgramSettings)
                // The progress listener is handed this controller, so it can report progress to
                // this dialog.
                val file = syncManager.downloadAttachment(attachment, event.identifier, ExchangeAttachmentProgressListener(this))
                Platform.runLater {
                    if (file != null) {
                        Browser.openURLWithSystemBrowser(file.toURI())
                    }
                    else {
                        DialogUtils.showError("Download failed")
                    }
                    // The window is hidden only here, after a result; the catch path below reports
                    // the exception without hiding it.
                    labelFilename.scene.window.hide()
                }
            }
            catch (ex: Exception) {
                ex.printStackTrace()
                DialogUtils.showException("Exchange Attachments", ex)
            }
        }.start()
    }

    override fun setProgramSettings(programSettings: ViewContext) {
        this.programSettingsHolder.programSettings = programSettings
    }

    val programSettings: ViewContext
        get() = programSettingsHolder.programSettings
}
