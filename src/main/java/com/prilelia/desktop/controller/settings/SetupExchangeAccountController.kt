/*
 * Controls an FXML dialog that collects Exchange login data and an optional manual server URL. It
 * verifies the data by signing in and listing one calendar folder, and only then passes the
 * account to createAccountListener. onSave checks the URL, disables the save button and runs
 * checkLogin on a worker thread. The outcome returns to the FX thread, which either creates the
 * account and closes the window or reports the error. During autodiscover, a redirect confirmation
 * is shown on the FX thread while the worker waits for the answer. createAccountListener must be
 * assigned before a save can succeed.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.common.exchange.ExchangeConnection
import com.prilelia.common.http.HttpClientFactory
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.util.ResourceBundle
import java.util.concurrent.FutureTask
import java.util.logging.Logger
import javafx.application.Platform
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.TextField
import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.credential.WebCredentials
import microsoft.exchange.webservices.data.search.FolderView

open class SetupExchangeAccountController : ProgramSettingsAware2, Initializable {
    /**
     * Holds the ViewContext given through setProgramSettings; the error dialogs read their
     * resource bundle from it.
     */
    private val settingsHolder = ProgramSettingsHolder()

    /**
     * As a lateinit property it throws if a login succeeds before the opener has assigned it.
     */
    lateinit var createAccountListener: AccountCreator
    @FXML lateinit var checkManualServer: CheckBox
    @FXML lateinit var tfUsername: TextField
    @FXML lateinit var tfPassword: TextField
    @FXML lateinit var tfServerURL: TextField
    /**
     * These buttons are nullable, so saving and closing still work when the FXML does not inject
     * them.
     */
    @FXML var buttonSave: Button? = null
    @FXML var buttonCancel: Button? = null

    override fun initialize(location: URL?, resources: ResourceBundle?) {

        // The URL field is editable only while manual server entry is selected.
        tfServerURL.disableProperty().bind(checkManualServer.selectedProperty().not())


        // focus on username field when shown:
        Platform.runLater({ tfUsername.requestFocus() })
        // Autofill Server-URL
        checkManualServer.selectedProperty().addListener({ oba : ObservableValue<*>, oldValue : Boolean, newValue : Boolean ->
            if (newValue) {
                // only autofill if empty:
                if (tfServerURL.text.isBlank()) {
                    // if username contains a domain:
                    if (tfUsername.text.contains("@")) {
                        val domaingetation = tfUsername.text.substringAfter("@")
                        // check if mail.xxx or mail2.xxx exists, otherwise use just "domain.tld"
                        var domain = "mail." + domaingetation
                        try {
                            // Each lookup only tests whether the name resolves. The order is
                            // mail.<domain>, then mail2.<domain>, then the bare domain.
                            InetAddress.getByName(domain)
                        } catch (uknowex : UnknownHostException) {
                            domain = "mail2." + domaingetation
                            try {
                                InetAddress.getByName(domain)
                            } catch (uknowex2 : UnknownHostException) {
                                domain = domaingetation
                            }
                        }

                        tfServerURL.text = "https://$domain/EWS/exchange.asmx"
                    }
                }
            }
        })
    }

    fun setExistingData(username: String, password: String, checkManualServer: Boolean, serverURL: String) {
        tfUsername.text = username
        tfPassword.text = password
        this.checkManualServer.isSelected = checkManualServer
        // The URL is assigned after the checkbox, so it replaces any value the autofill listener
        // wrote when the box became selected.
        tfServerURL.text = serverURL
    }

    fun onCancel(event: ActionEvent) {
        onCloseWindow()
    }

    /**
     * Open so subclasses can close differently; each null check means nothing happens if the
     * button is missing or not in a shown window.
     */
    protected open fun onCloseWindow() {
        if (buttonCancel != null) {
            if (buttonCancel!!.scene != null) {
                if (buttonCancel!!.scene.window != null) {
                    buttonCancel!!.scene.window.hide()
                }
            }
        }
    }


    fun onSave(event: ActionEvent?) {
        // The trimmed URL is used for validation, for the login and for the stored account alike.
        val serverURLValue = tfServerURL.text.trim()
        val manualServer = checkManualServer.isSelected
        try {
            // Check if Valid URL
            if (manualServer) {
                // The URL object is built only for validation. A MalformedURLException jumps to
                // the catch and shows "urlinvalid" without contacting any server.
                URL(serverURLValue)
            }
        } catch (e: MalformedURLException) {
            DialogUtils.showError(getProgramSettings().bundle.getString("urlinvalid"))
            return
        }
        val username = tfUsername.text.trim()
        // The password is kept as typed, without trimming, unlike the username.
        val password = tfPassword.text
        // Saving is disabled while the check runs, which blocks a second attempt, and it is
        // re-enabled for either outcome.
        buttonSave?.isDisable = true
        // The login check talks to the server, so it runs off the FX thread; its outcome is
        // handled back on it.
        Thread {
            val error = checkLogin(username, password, manualServer, serverURLValue)
            Platform.runLater {
                buttonSave?.isDisable = false
                if (error == null) {
                    // if no error, then we can be quite sure,
                    // that all data is correct -> add account
                    createAccountListener.createAccount(username, password, serverURLValue)
                    onCloseWindow()
                } else {
                    // show user-friendly error dialog
                    reportLoginFailure(username, error)
                }
            }
        }.start()
    }

    /**
     * Lists one calendar folder with the login; null when that worked, else the failure.
     */
    private fun checkLogin(username: String, password: String, manualServer: Boolean, serverURLValue: String): Exception? {
        // A var so the autodiscover callback can record an accepted redirect, which the
        // AutodiscoverLocalException handler then retries.
        var redirectUri : String? = null
        try {
            val service = ExchangeService(ExchangeVersion.Exchange2010_SP2)
            service.credentials = WebCredentials(username, password)

            if (manualServer) {
                // A manual URL goes through HttpClientFactory.routedUrl before becoming the
                // service endpoint.
                service.url = URI.create(HttpClientFactory.routedUrl(serverURLValue))
            } else {
                // tries redirect-discovery (sets redirectUri if found and accepted)
                ExchangeConnection.autodiscover(service, username) {
                    // check with user, if the redirect is okay (false if cancelled fully, true if connection should continue)
                    val accepted = confirmRedirectOnFxThread(it)
                    if (accepted) {
                        redirectUri = it
                    }
                    accepted
                }
            }

            // FolderView(1) asks for at most one folder. The result is discarded, because only
            // whether the call throws matters.
            service.findFolders(WellKnownFolderName.Calendar, FolderView(1))
            return null
        } catch (ex: AutodiscoverLocalException) {
            try {
                // retry with the redirect URL, if one was found
                if (redirectUri != null) {
                    val service = ExchangeService(ExchangeVersion.Exchange2010_SP2)
                    service.credentials = WebCredentials(username, password)
                    service.url = URI.create(redirectUri!!)
                    service.findFolders(WellKnownFolderName.Calendar, FolderView(1))
                    return null
                }
                // AutoDiscover error
                return ex
            } catch (ex2: Exception) {
                return ex2
            }
        } catch (ex: Exception) {
            // Any other failure, including one from findFolders, is returned for reporting rather
            // than thrown.
            return ex
        }
    }


    private fun reportLoginFailure(username: String, ex: Exception) {
        ex.printStackTrace()
        // A username that is not a valid email gets a short message containing the username and
        // the exception text. A valid email instead logs the attempt and opens the detailed error
        // dialog.
        if (!StringFormatter.isValidEmail(username)) {
            DialogUtils.showError(StringFormatter.format(getProgramSettings().bundle.getString("exchangeinvalidemail"), username) + " (" + ex.localizedMessage + ")")
        } else {
            Logger.getGlobal().severe("Login failed for email=" + tfUsername.text + " and manualUrl=" + checkManualServer.isSelected + " and url=" + tfServerURL.text)
            // The lambda receives that dialog's controller and passes the exception's localized
            // message to it.
            DialogUtils.openDialog("Exchange Login", "/com/prilelia/desktop/controller/showexchangepassworderror.fxml", getProgramSettings(), ({ controller : ShowExchangePasswordError ->
                    val localizedMessage = ex.localizedMessage
                    controller.setError(localizedMessage)
                }), true)
        }
    }

    override fun setProgramSettings(programSettings: ViewContext) {
        settingsHolder.programSettings = programSettings
    }

    open fun getProgramSettings(): ViewContext {
        return settingsHolder.programSettings
    }

    companion object {

        /**
         * Must be called off the FX thread: task.get() waits for the dialog queued by runLater, so
         * calling it on the FX thread would wait forever.
         */
        private fun confirmRedirectOnFxThread(redirectUri: String): Boolean {
            val task = FutureTask { confirmRedirect(redirectUri) }
            Platform.runLater(task)
            return task.get()
        }

        private fun confirmRedirect(redirectUri : String) : Boolean {
            val alert = Alert(Alert.AlertType.INFORMATION)
            alert.contentText = "The redirect URL $redirectUri will be used."
            val result = alert.showAndWait()
            // Only the OK button counts as acceptance; closing the alert any other way returns
            // false.
            if (result.isPresent && result.get() == ButtonType.OK) {
                return true
            }
            return false
        }
    }

}
