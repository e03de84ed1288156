/*
 * Runs a sign-in dialog for an IMAP or POP3 mail account, with SMTP settings for sending. The
 * mailAccount setter fills the fields from an existing account, and focus listeners registered in
 * initialize fill blank server and SMTP fields from presets and from the incoming credentials.
 * onSignIn copies the fields into an account and starts a background thread running
 * verifyConnection. That method checks the incoming store, then SMTP, and marks failing fields
 * through Platform.runLater. On success the account is saved, the window is hidden and a sync is
 * started; on failure an alert is shown, and either way the button is enabled again afterwards.
 */
package com.prilelia.desktop.controller

import app.color.ColorUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.network.imap.IMAPSync
import com.prilelia.desktop.network.imap.ImapConnectionCallback
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.pop3.Pop3Sync
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.sun.mail.util.MailConnectException
import java.net.ConnectException
import java.net.URI
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javax.mail.AuthenticationFailedException
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import org.apache.commons.lang.StringUtils

class IMAPLoginController : ProgramSettingsAware2, Initializable {
    /**
     * Holds the ViewContext passed to setProgramSettings. It must be set before sign-in, because
     * verifyConnection and saveAccountAndClose read its bundle and actionsManager.
     */
    private val settingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var textFieldName: TextField

    @FXML
    lateinit var textFieldEmailAddress: TextField

    @FXML
    lateinit var textFieldHost: TextField

    @FXML
    lateinit var textFieldPort: TextField

    @FXML
    lateinit var textFieldUsername: TextField

    @FXML
    lateinit var textFieldPassword: PasswordField

    @FXML
    lateinit var textFieldSmtpHost: TextField

    @FXML
    lateinit var textFieldSmtpPort: TextField

    @FXML
    lateinit var textFieldSmtpUsername: TextField

    @FXML
    lateinit var textFieldSmtpPassword: PasswordField

    @FXML
    lateinit var buttonSignIn: Button

    @FXML
    lateinit var checkIgnoreCertificate: CheckBox

    /**
     * Picks Pop3Sync or IMAPSync in verifyConnection and supplies the default incoming port and
     * the type stored on save. Set it before assigning mailAccount, because that setter reads
     * defaultPort.
     */
    var mailAccountType: MailAccountType =
            MailAccountType.IMAP

    override fun setProgramSettings(value: ViewContext) {
        settingsHolder.setProgramSettings(value)
    }

    val programSettings: ViewContext
        get() = settingsHolder.getProgramSettings()

    /**
     * Assigning this writes to the injected text fields, so it must happen after FXML loading. A
     * null account clears most fields.
     */
    var mailAccount: MailAccount? = null
        set(it) {
            field = it
            try {
                val address = InternetAddress.parse(it?.emailaddress ?: "")
                                .getOrNull(0) ?: InternetAddress("")
                textFieldName.text =
                        address.personal
                textFieldEmailAddress.text =
                        address.address
            } catch (e: AddressException) {
                // an address that cannot be parsed leaves the name and address fields as they are
            }
            // A stored port of 0 keeps the type's default port in the field. For example, imapPort
            // 993 shows "993", while 0 leaves the default in place. A null account sets the field
            // to null instead.
            textFieldHost.text = it?.imapHost
            textFieldPort.text = mailAccountType.defaultPort.toString()
            if (it == null || it.imapPort != 0) {
                textFieldPort.text = it?.imapPort?.toString()
            }
            textFieldUsername.text = it?.username
            // Reads the password through getPassword with a ColorUtils instance, matching the
            // setPassword call in onSignIn. The SMTP password is copied from its property
            // unchanged.
            textFieldPassword.text = it?.getPassword(ColorUtils())
            textFieldSmtpHost.text = it?.smtpHost

            // Uses the same rule as the incoming port, with a fallback of 587 that matches the one
            // in onSignIn.
            textFieldSmtpPort.text = "587" // Default port
            if (it == null || it.smtpPort != 0) {
                textFieldSmtpPort.text = it?.smtpPort?.toString()
            }
            textFieldSmtpUsername.text = it?.smtpUsername
            textFieldSmtpPassword.text = it?.smtpPassword
        }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // Utils.restrictToDigits guards the port fields, and onSignIn still falls back to default
        // ports when the text does not parse as an Int.
        Utils.restrictToDigits(textFieldPort)
        Utils.restrictToDigits(textFieldSmtpPort)

        // Each handler reacts only when its field loses focus, that is, when the new focused value
        // is false.
        textFieldEmailAddress.focusedProperty().addListener(this::fillServerFromEmail)
        textFieldUsername.focusedProperty().addListener(this::fillSmtpUsername)
        textFieldPassword.focusedProperty().addListener(this::fillSmtpPassword)
    }

    /**
     * Some IMAP servers have to use the part of the username without the host name.
     */
    private fun stripDomain(
            email: String,
            withoutHost: Boolean
    ): String =
            if (withoutHost) StringUtils.substringBefore(email, "@") else email

    private val serverPresets: Map<String, MailServerConfig> = mapOf(
            "yahoo.com" to MailServerConfig("imap.mail.yahoo.com", 993, "smtp.mail.yahoo.com", 465),
            "web.de" to MailServerConfig("imap.web.de", 993, "smtp.web.de", 587),
            "gmx.de" to MailServerConfig("imap.gmx.net", 993, "mail.gmx.net", 587),
            "me.com" to MailServerConfig("imap.mail.me.com", 993, "smtp.mail.me.com", 587),
            "icloud.com" to MailServerConfig("imap.mail.me.com", 993, "smtp.mail.me.com", 587,
                    imapUsernameWithoutHost = true, smtpUsernameWithoutHost = false)
    )

    /**
     * Blank port text becomes the default port. The email address is the only field checked for
     * blankness before the connection test.
     */
    fun onSignIn(event: ActionEvent) {
        // Stays disabled until verifyConnection finishes or the input is rejected, so a second
        // click cannot start a parallel check.
        buttonSignIn.isDisable = true

        // Reuses the account passed to mailAccount, so an edit updates that object in place;
        // otherwise a new account is created.
        val account = mailAccount ?: MailAccount()
        account.emailaddress =
                InternetAddress(textFieldEmailAddress.text, textFieldName.text).toUnicodeString()
        account.username = textFieldUsername.text
        account.setPassword(ColorUtils(), textFieldPassword.text)
        account.imapHost = textFieldHost.text
        account.imapPort = textFieldPort.text.toIntOrNull() ?: mailAccountType.defaultPort
        account.name = account.username + "@" + account.imapHost + ":" + account.imapPort
        // saveAccountAndClose overwrites this value with mailAccountType.accountType before
        // storing the account.
        account.accountType = MailAccount.MailAccountType.IMAP
        account.smtpHost = textFieldSmtpHost.text
        account.smtpPort = textFieldSmtpPort.text.toIntOrNull() ?: 587
        account.smtpUsername = textFieldSmtpUsername.text
        account.smtpPassword = textFieldSmtpPassword.text
        account.isIgnoreCertificateErrors = checkIgnoreCertificate.isSelected

        DialogUtils.markErrors(
                "error", textFieldEmailAddress, textFieldHost, textFieldPort, textFieldUsername,
                textFieldPassword, textFieldSmtpHost, textFieldSmtpPort, textFieldSmtpUsername,
                textFieldSmtpPassword)

        // A blank address marks the field and re-enables the button, so no thread is started.
        if (StringUtils.isBlank(textFieldEmailAddress.text)) {
            textFieldEmailAddress.styleClass.add("error")
            enableSignInButton()
            return
        }

        // Network checks run off the FX thread. That is why verifyConnection routes every UI
        // change through Platform.runLater.
        Thread {
            verifyConnection(account)
        }.start()
    }

    fun onCancel(event: ActionEvent) {
        // Any injected node's scene reaches the dialog window; nothing is saved on cancel.
        textFieldHost.scene.window.hide()
    }

    private fun fillServerFromEmail(
            value: ObservableValue<out Boolean>,
            oldValue: Boolean?,
            newValue: Boolean?
    ) {
        if (newValue == false) {
            val email = textFieldEmailAddress.text
            val atPosition = email.indexOf('@')
            if (atPosition >= 0) {
                val server = email.substring(atPosition + 1)
                val mailServerConfig = serverPresets.get(server)
                if (mailServerConfig != null) {
                    if (StringUtils.isBlank(textFieldHost.text)) {
                        textFieldHost.text =
                                mailServerConfig.imapHost
                        textFieldPort.text =
                                mailServerConfig.imapPort.toString()
                        textFieldUsername.text = stripDomain(email,
                                mailServerConfig.imapUsernameWithoutHost)
                    }
                    if (StringUtils.isBlank(textFieldSmtpHost.text)) {
                        textFieldSmtpHost.text =
                                mailServerConfig.smtpHost
                        textFieldSmtpPort.text =
                                mailServerConfig.smtpPort.toString()
                        textFieldSmtpUsername.text = stripDomain(email,
                                mailServerConfig.smtpUsernameWithoutHost)
                    }
                }
            }
        }
    }

    private fun fillSmtpUsername(
            value: ObservableValue<out Boolean>,
            oldValue: Boolean?,
            newValue: Boolean?
    ) {
        // Copies the incoming username into the SMTP username only while the SMTP field is blank,
        // so a value already there is never replaced.
        if (newValue == false && StringUtils.isBlank(textFieldSmtpUsername.text)) {
            textFieldSmtpUsername.text = textFieldUsername.text
        }
    }

    private fun fillSmtpPassword(
            value: ObservableValue<out Boolean>,
            oldValue: Boolean?,
            newValue: Boolean?
    ) {
        if (newValue == false && StringUtils.isBlank(textFieldSmtpPassword.text)) {
            textFieldSmtpPassword.text = textFieldPassword.text
        }
    }

    private fun saveAccountAndClose(account: MailAccount) {
        // Replaces the IMAP type set in onSignIn, so POP3 accounts are stored with their own type.
        account.accountType = mailAccountType.accountType
        MailManager.store.accounts.save(account)
        textFieldHost.scene.window.hide()
        // The window is hidden first, then the actions are reloaded and a manual sync is requested
        // for the newly stored account.
        programSettings.actionsManager.reload()
        programSettings.actionsManager.sync(true, SyncType.SYNC_MANUAL)

        // If the account type is POP3, show the second dialog to allow the
        // POP3 settings.
        if (mailAccountType == MailAccountType.POP3) {
            // POP3 accounts get a second dialog titled with account.name; its controller receives
            // the saved account through initPop3Settings.
            DialogUtils.openDialog(
                    account.name,
                    "/com/prilelia/desktop/controller/pop3settings.fxml",
                    programSettings,
                    {
                        controller: POP3SettingsController ->
                        initPop3Settings(
                                account,
                                controller)
                    }, true)
        }
    }

    private fun initPop3Settings(account: MailAccount, controller: POP3SettingsController) {
        controller.setMailAccount(account)
    }

    private fun showSignInError(e: Exception) {
        // For iCloud accounts offer to open the page for generating a password.
        val emailAddress = textFieldEmailAddress.text
        // Matches the domain case-insensitively after trimming. Here the exception text is left
        // out and the user is offered a link instead.
        if (emailAddress.trim().endsWith("@icloud.com", true)) {
            val alert = Alert(Alert.AlertType.ERROR)
            alert.contentText = "${programSettings.bundle.getString("errorlogindata")} ${programSettings.bundle.getString("errorgeneratepassword")}"
            alert.buttonTypes.setAll(listOf(
                    ButtonType.CANCEL ,
                    ButtonType(programSettings.bundle.getString("generate"), ButtonBar.ButtonData.HELP)
            ))
            val buttonType = alert.showAndWait()
            // Closing the alert without choosing a button yields an empty result.
            if (!buttonType.isPresent) {
                return
            }
            if (buttonType.get().buttonData == ButtonBar.ButtonData.HELP) {
                Browser.openURLWithSystemBrowser(URI.create("https://support.apple.com/HT204397"))
                return
            }
        } else {
            val sb = StringBuilder()
            // The connection hint is appended only when the mail exception wraps a
            // ConnectException, meaning the host or port could not be reached.
            if (e is MailConnectException && e.nextException is ConnectException) {
                sb.append("It was not possible to connect. Please check the server and the port.")
            }
            val alert = Alert(Alert.AlertType.ERROR)
            alert.contentText = "${programSettings.bundle.getString("errorlogindata")} (${e.localizedMessage}). $sb"
            alert.show()
        }
    }

    private fun enableSignInButton() {
        buttonSignIn.isDisable = false
    }

    /**
     * Verifies the connection to the server in a background thread.
     */
    private fun verifyConnection(account: MailAccount) {
        try {
            // Despite its name, this holds a Pop3Sync for POP3 accounts; both types provide
            // getStore and checkSmtpConnection.
            val imapSync = if (mailAccountType == MailAccountType.POP3) {
                Pop3Sync(account, MailManager.store, programSettings.bundle)
            } else {
                IMAPSync(account, MailManager.store, programSettings.bundle)
            }

            // The incoming store is checked first, and SMTP is checked only if it succeeds. Each
            // catch marks the fields that error points to and rethrows, so the outer catch shows a
            // single alert. The specific catches must stay ahead of the Exception catch.
            try {
                imapSync.getStore(ImapConnectionCallback())
            } catch (e: MailConnectException) {
                Platform.runLater { textFieldHost.styleClass.add("error") }
                Platform.runLater { textFieldPort.styleClass.add("error") }
                throw e
            } catch (e: AuthenticationFailedException) {
                Platform.runLater { textFieldUsername.styleClass.add("error") }
                Platform.runLater { textFieldPassword.styleClass.add("error") }
                throw e
            } catch (e: Exception) {
                Platform.runLater { textFieldHost.styleClass.add("error") }
                Platform.runLater { textFieldPort.styleClass.add("error") }
                Platform.runLater { textFieldUsername.styleClass.add("error") }
                Platform.runLater { textFieldPassword.styleClass.add("error") }
                throw e
            }

            try {
                imapSync.checkSmtpConnection()
            } catch (e: MailConnectException) {
                Platform.runLater { textFieldSmtpHost.styleClass.add("error") }
                Platform.runLater { textFieldSmtpPort.styleClass.add("error") }
                throw e
            } catch (e: AuthenticationFailedException) {
                Platform.runLater { textFieldSmtpUsername.styleClass.add("error") }
                Platform.runLater { textFieldSmtpPassword.styleClass.add("error") }
                throw e
            } catch (e: Exception) {
                Platform.runLater { textFieldSmtpHost.styleClass.add("error") }
                Platform.runLater { textFieldSmtpPort.styleClass.add("error") }
                Platform.runLater { textFieldSmtpUsername.styleClass.add("error") }
                Platform.runLater { textFieldSmtpPassword.styleClass.add("error") }
                throw e
            }

            // The account is saved only after both the incoming and the SMTP checks pass.
            Platform.runLater { saveAccountAndClose(account) }
        } catch (e: Exception) {
            Platform.runLater { showSignInError(e) }
        }
        // Runs after success and after any Exception. Because runLater keeps the order of calls,
        // the button is enabled only after the save or the error alert has been queued.
        Platform.runLater { enableSignInButton() }
    }
}
