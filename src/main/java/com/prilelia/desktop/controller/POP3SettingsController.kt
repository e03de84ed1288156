/*
 * Edits one POP3 account's rule for deleting messages from the server: whether to delete them and
 * after how many days. initialize ties the day field's enabled state to the checkbox,
 * setMailAccount fills both controls from the account, and onSave writes them back, stores the
 * account through MailManager.store and closes the window.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.beans.binding.Bindings
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.CheckBox
import javafx.scene.control.TextField

class POP3SettingsController : ProgramSettingsAware2, Initializable {

    @FXML
    lateinit var checkboxDeleteMessages: CheckBox
    @FXML
    lateinit var tfDeleteAfterDays: TextField

    private var account: MailAccount? = null

    private val programSettingsHolder = ProgramSettingsHolder()
    val programSettings: ViewContext
        get() = programSettingsHolder.getProgramSettings()

    override fun setProgramSettings(programSettings: ViewContext) {
        programSettingsHolder.setProgramSettings(programSettings)
    }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        tfDeleteAfterDays.disableProperty().bind(Bindings.not(checkboxDeleteMessages.selectedProperty()))
    }

    fun getMailAccount(): MailAccount? = account

    fun setMailAccount(account: MailAccount?) {
        this.account = account
        // setMailAccount needs a non-null account; null throws here.
        checkboxDeleteMessages.isSelected = account!!.isPop3deletemessages
        // A missing stored day count is shown as 30, but it reaches the account only when a valid
        // number is saved.
        tfDeleteAfterDays.text = (account.pop3deleteafterxdays ?: 30).toString()
    }

    fun onSave(actionEvent: ActionEvent) {
        // With no account set, nothing is saved, yet the window still closes.
        account?.let {
            it.isPop3deletemessages = checkboxDeleteMessages.isSelected
            // Non-numeric or empty text keeps the stored day count.
            it.pop3deleteafterxdays = tfDeleteAfterDays.text.trim().toIntOrNull() ?: it.pop3deleteafterxdays
            MailManager.store.accounts.save(it)
        }

        checkboxDeleteMessages.scene.window.hide()
    }
}
