/*
 * Collects the name, address and password for a new mail account, then either opens the detailed
 * login dialog directly or first tries to discover server settings from the address's domain.
 * Discovery runs on an IO thread: a per-domain autoconfig URL is tried first, and a central lookup
 * by domain is tried only if that yields nothing. Results come back on the JavaFX thread and fill
 * mailAccount with incoming and outgoing hosts, ports and user names. Completion then opens the
 * manual dialog, which receives the form through copyAccountToController. The injected fields must
 * exist before mailAccount is set, because its setter writes into them.
 */
package com.prilelia.desktop.controller

import app.color.ColorUtils
import com.prilelia.common.http.HttpClientFactory
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.xml.ClientConfig
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javax.mail.internet.InternetAddress
import org.apache.commons.lang3.StringUtils

class IMAPLoginEmailPasswordController: ProgramSettingsAware2, Initializable
{
    private val settings = ProgramSettingsHolder()

    @FXML
    lateinit var textFieldName: TextField

    @FXML
    lateinit var textFieldEmailAddress: TextField

    @FXML
    lateinit var textFieldPassword: PasswordField

    // Chooses which incoming server type is taken from a discovered config, the default port used
    // when that server gives none, and the title of the manual dialog.
    var mailAccountType: MailAccountType = MailAccountType.IMAP

    var mailAccount : MailAccount? = null
        set(value)
        {
            field = value
            if (value != null)
            {
                // A null address returns early, so the password field is left as it is too;
                // otherwise the first parsed address supplies the display name and the plain
                // address.
                val addresses = InternetAddress.parse(value.emailaddress ?: return)
                if (addresses.isNotEmpty())
                {
                    textFieldName.text = addresses[0].personal
                    textFieldEmailAddress.text = addresses[0].address
                }

                textFieldPassword.text = value.getPassword(ColorUtils())
            }
        }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }


    fun onManualConfig()
    {
        // The form is hidden first, but its fields still hold their text when the new dialog's
        // callback reads them through copyAccountToController.
        closeWindow()

        DialogUtils.openDialog(
            mailAccountType.label,
            "/com/prilelia/desktop/controller/imaplogin.fxml",
            MailManager.programSettings!!,
            { imapLoginController: IMAPLoginController -> copyAccountToController(imapLoginController) },
            false
        )
    }

    fun onAutoConfig()
    {

        val emailAddress = textFieldEmailAddress.text.trim()
        val addresses = InternetAddress.parse(emailAddress)
        if (addresses.isNotEmpty())
        {
            val recipient = StringUtils.substringBefore(addresses[0].address, "@")
            val domain = StringUtils.substringAfter(addresses[0].address, "@")

            val mapper = XmlMapper()
            // Unknown XML elements are skipped, so config files with extra content still map onto
            // ClientConfig.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

            // Both fetchers swallow their errors and always complete, so the completion handler,
            // and with it the manual dialog, runs whether or not a config was found; switchIfEmpty
            // turns to the second lookup only when the first emitted nothing.
            Observable.create<ClientConfig> { emitter -> fetchIspAutoConfig(domain, emailAddress, mapper, emitter) }
                .switchIfEmpty { observer -> fetchMozillaAutoConfig(domain, mapper, observer) }
                .subscribeOn(Schedulers.io())
                .observeOn(JavaFxScheduler.platform())
                .subscribe({ applyClientConfig(emailAddress, recipient, domain, it) }, { /* Ignore */ }, { runManualConfig() })

        }
        else
        {
            onManualConfig()
        }
    }

    private fun replacePlaceholders(template: String?, emailAddress: String, localPart: String, domain: String): String?
    {
        return template?.replace("%EMAILADDRESS%", emailAddress)
            ?.replace("%EMAILLOCALPART%", localPart)
            ?.replace("%EMAILDOMAIN%", domain)
    }

    fun onCancel()
    {
        closeWindow()
    }

    private fun closeWindow()
    {
        textFieldName.scene.window.hide()
    }

    override fun setProgramSettings(programSettings: ViewContext) {
        this.settings.setProgramSettings(programSettings)
    }

    fun getProgramSettings(): ViewContext {
        return this.settings.getProgramSettings()
    }

    private fun copyAccountToController(controller: IMAPLoginController) {
        // An account already set, or one filled by discovery, is reused, so its hosts and ports
        // reach the dialog along with the form values.
        val account = mailAccount ?: MailAccount()
        account.emailaddress =
            InternetAddress(textFieldEmailAddress.text.trim(), textFieldName.text.trim()).toUnicodeString()
        account.setPassword(ColorUtils(), textFieldPassword.text)
        account.smtpPassword = textFieldPassword.text

        controller.mailAccountType = mailAccountType
        controller.mailAccount = account
    }


    private fun fetchIspAutoConfig(
        domain: String,
        emailAddress: String,
        mapper: XmlMapper,
        emitter: ObservableEmitter<ClientConfig>
    ) {

        // Any failure, from a lookup error to a parse error, ends in completion without a value,
        // which lets the fallback source take over.
        try
        {
            URL(HttpClientFactory.routedUrl("https://autoconfig.$domain/mail/config-v1.1.xml?emailaddress=$emailAddress"))
                .openStream()
                .use { emitter.onNext(mapper.readValue(it.reader().readText(), ClientConfig::class.java))  }

        } catch (e: Exception) {
        }
        emitter.onComplete()
    }

    private fun fetchMozillaAutoConfig(domain: String, mapper: XmlMapper, observer: Observer<in ClientConfig>) {
        try
        {
            URL(HttpClientFactory.routedUrl("https://live.mozillamessaging.com/autoconfig/v1.1/$domain"))
                .openStream()
                .use { observer.onNext(mapper.readValue(it.reader().readText(), ClientConfig::class.java))  }

        } catch (e: Exception){
        }
        observer.onComplete()
    }

    private fun applyClientConfig(
        emailAddress: String,
        recipient: String,
        domain: String,
        clientConfig: ClientConfig?
    ) {
        println()
        if (clientConfig != null) {
            if (mailAccount == null) mailAccount = MailAccount()
            val emailProvider = clientConfig.emailProvider
            if (emailProvider != null) {
                // Every provider writes into the same account in turn, so a later provider's
                // servers replace those of an earlier one.
                for (provider in emailProvider) {
                    val incomingServer = provider.incomingServer
                    if (incomingServer != null) {
                        // Only the first incoming server of the account's type counts; a missing
                        // port falls back to that type's default.
                        var imapServer =
                            incomingServer.filter { it.type == mailAccountType.xmlMailAccountType }.firstOrNull()
                        if(imapServer != null) {
                            mailAccount?.apply {
                                username = replacePlaceholders(imapServer.username, emailAddress, recipient, domain)
                                imapHost = imapServer.hostname
                                imapPort = imapServer.port ?: mailAccountType.defaultPort
                            }
                        }

                    }
                    val outgoingServer = provider.outgoingServer
                    if (outgoingServer != null) {
                        // Only the first smtp entry is used, with port 587 when it gives none.
                        var smtpServer =
                            outgoingServer.filter { it.type == "smtp" }.firstOrNull()
                        if(smtpServer != null) {
                            mailAccount?.apply {
                                smtpUsername =
                                    replacePlaceholders(smtpServer.username, emailAddress, recipient, domain)
                                smtpHost = smtpServer.hostname
                                smtpPort = smtpServer.port ?: 587
                            }
                        }
                    }
                }
            }
        }
    }

    private fun runManualConfig() {
        onManualConfig()
    }


}
