/*
 * Edits Exchange out-of-office settings for one mail account through the EWS client. setAccount
 * starts a worker thread that builds an ExchangeMailSync, resolves the connection's user name to a
 * mailbox address, fetches that mailbox's settings and hands them to the JavaFX thread to fill the
 * form. onSave reads the form and, on a second worker thread, writes settings for every resolved
 * mailbox and then closes the window. Saving depends on exchangeMailSync, which only the load step
 * assigns, so a load must finish before a save.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.exchange.ExchangeMailSync
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.DateTimePicker
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.CheckBox
import javafx.scene.control.TextArea
import javafx.scene.layout.StackPane
import microsoft.exchange.webservices.data.core.enumeration.property.OofExternalAudience
import microsoft.exchange.webservices.data.core.enumeration.property.OofState
import microsoft.exchange.webservices.data.misc.availability.OofReply
import microsoft.exchange.webservices.data.misc.availability.TimeWindow
import microsoft.exchange.webservices.data.property.complex.availability.OofSettings

class OutOfOfficeExchangeController : ProgramSettingsAware2, Initializable {

    @FXML
    lateinit var dateStart: DateTimePicker
    @FXML
    lateinit var dateEnd: DateTimePicker
    @FXML
    lateinit var textAreaInternal: TextArea
    @FXML
    lateinit var textAreaExternal: TextArea
    @FXML
    lateinit var checkSendAutomaticReply: CheckBox
    @FXML
    lateinit var stackPaneProgress: StackPane

    private var account: MailAccount? = null
    /**
     * Assigned only inside loadOofSettings; until then a save fails in saveOofSettings' catch with
     * an uninitialized-property exception.
     */
    lateinit var exchangeMailSync: ExchangeMailSync

    private val programSettingsHolder = ProgramSettingsHolder()
    val programSettings: ViewContext
        get() = programSettingsHolder.programSettings

    override fun setProgramSettings(programSettings: ViewContext) {
        programSettingsHolder.setProgramSettings(programSettings)
    }

    override fun initialize(location: URL, resources: ResourceBundle) {

    }

    fun onSave(event: ActionEvent) {
        stackPaneProgress.isVisible = true
        // The zone is read on the FX thread before the worker starts, and the worker uses it to
        // turn the picker values into instants.
        val tz = programSettings.settings.timeZone.toZoneId()
        val self = this
        Thread { saveOofSettings(self, tz) }.start()
    }

    fun getAccount(): MailAccount? = account

    fun setAccount(account: MailAccount?) {
        this.account = account
        val self = this
        Thread {
            loadOofSettings(self, account)
        }.start()
    }

    private fun applyOofSettings(settings: OofSettings?, self: OutOfOfficeExchangeController) {
        if (settings != null) {
            // Any state other than Disabled, Enabled or Scheduled alike, ticks the checkbox.
            self.checkSendAutomaticReply.isSelected = settings.state != OofState.Disabled
            // Exchange returns java.util.Date; going through epoch milliseconds into the program's
            // zone gives the local wall-clock time the picker shows.
            self.dateStart.dateTimeValue = LocalDateTime.from(Instant.ofEpochMilli(settings.duration.startTime.time).atZone(self.programSettings.settings.timeZone.toZoneId()))
            self.dateEnd.dateTimeValue = LocalDateTime.from(Instant.ofEpochMilli(settings.duration.endTime.time).atZone(self.programSettings.settings.timeZone.toZoneId()))
            self.textAreaInternal.text = settings.internalReply.message
            self.textAreaExternal.text = settings.externalReply.message
        } else {
            // When no settings were found, only the checkbox is cleared and the other fields keep
            // their values.
            self.checkSendAutomaticReply.isSelected = false
        }
        self.stackPaneProgress.isVisible = false
    }

    private fun loadOofSettings(self: OutOfOfficeExchangeController, account: MailAccount?) {
        try {
            // A null account throws here and is reported through the error dialog below.
            val account = account!!
            self.exchangeMailSync = ExchangeMailSync(account, MailManager.store, self.programSettings.bundle)

            val service = self.exchangeMailSync.exchangeService
            val resolvedname = service.resolveName(self.exchangeMailSync.connection.username)
            var reply: OofSettings? = null
            // Only the first resolved match is queried; with no matches, reply stays null.
            for (no in resolvedname) {
                val email = no.mailbox.address
                reply = self.exchangeMailSync.exchangeService.getUserOofSettings(email)
                break
            }
            // Form fields are touched only on the FX thread, because this method runs on a worker.
            Platform.runLater { applyOofSettings(reply, self) }
        } catch (e: Exception) {
            DialogUtils.showError("Out Of Office", e)
        }
    }

    private fun closeWindow(self: OutOfOfficeExchangeController) {
        val stage = self.dateStart.scene.window
        stage.hide()
    }

    private fun saveOofSettings(self: OutOfOfficeExchangeController, tz: ZoneId) {
        try {
            val ems = self.exchangeMailSync
            val start = Date.from(self.dateStart.dateTimeValue.atZone(tz).toInstant())
            val end = Date.from(self.dateEnd.dateTimeValue.atZone(tz).toInstant())
            val internal = self.textAreaInternal.text
            val external = self.textAreaExternal.text
            // A ticked box always saves Scheduled, so replies apply only between start and end; an
            // unticked box saves Disabled.
            val state = if (self.checkSendAutomaticReply.isSelected) OofState.Scheduled else OofState.Disabled

            val service = ems.exchangeService
            val resolvedname = service.resolveName(ems.connection.username)
            // Unlike loading, which reads only the first match, every resolved mailbox receives
            // the same settings.
            for (no in resolvedname) {
                val email = no.mailbox.address

                val reply = OofSettings()
                reply.state = state
                reply.duration = TimeWindow(start, end)
                reply.internalReply = OofReply.getOofReplyFromString(internal)
                reply.externalReply = OofReply.getOofReplyFromString(external)
                // External replies go to every outside sender, not only to known contacts.
                reply.externalAudience = OofExternalAudience.All
                ems.exchangeService.setUserOofSettings(email, reply)
            }
            // Reached only after every write succeeded; any exception skips the close.
            Platform.runLater { closeWindow(self) }
        } catch (e: Exception) {
            // On failure the form stays open with the progress pane hidden, so the user can try
            // again.
            Platform.runLater { self.stackPaneProgress.isVisible = false }
            DialogUtils.showError(e)
        }
    }
}
