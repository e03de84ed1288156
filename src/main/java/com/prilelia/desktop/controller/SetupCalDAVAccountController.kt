/*
 * The flow runs from setAccountOptions, which picks the server kind and may prefill the address,
 * to onSave, which checks the address syntax, tests the login on a worker thread and, only if that
 * succeeds, calls the CalDAVCreateListener and closes. The chosen option is kept in
 * accountOptions, and the listener gets its subType as an ordinal. onCloseWindow is open, so a
 * subclass can change how the dialog closes.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.http.HttpStatusException
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.tasks.ParseContext
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.MalformedURLException
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.TextField

/**
 * Dialog for a CalDAV or CardDAV account. The server address is checked with the entered login
 * (a PROPFIND of the address) on a background thread before the listener creates the account.
 */
open class SetupCalDAVAccountController : ProgramSettingsAware2, Initializable {

    /**
     * The servers offered, with the address each one starts with; subType is what the account
     * stores as its subtype.
     */
    enum class AccountOptions(val displayName: String, val defaultUrl: String, val subType: TasksAccount.TasksAccountSubType) {
        /**
         * An empty defaultUrl leaves the address field empty, so for these entries the user types
         * the server address.
         */
        CALDAV("CalDAV", "", TasksAccount.TasksAccountSubType.NONE),
        CARDDAV("CardDAV", "", TasksAccount.TasksAccountSubType.NONE),
        YAHOO("Yahoo", "https://caldav.calendar.yahoo.com/", TasksAccount.TasksAccountSubType.YAHOO),
        FRUUX("Fruux", "https://dav.fruux.com/", TasksAccount.TasksAccountSubType.FRUUX),
        ICLOUD("iCloud", "https://caldav.icloud.com/", TasksAccount.TasksAccountSubType.ICLOUD),
        ICLOUD_CARDDAV("iCloud CardDAV", "https://contacts.icloud.com/", TasksAccount.TasksAccountSubType.ICLOUD),
        BAIKAL("Baikal", "", TasksAccount.TasksAccountSubType.NONE),
        GMX("GMX.de", "https://caldav.gmx.net/", TasksAccount.TasksAccountSubType.NONE),
        GMX_COM("GMX.com", "https://caldav.gmx.com/", TasksAccount.TasksAccountSubType.NONE),
        WEBDE("Web.de", "https://caldav.web.de/", TasksAccount.TasksAccountSubType.NONE),
        NEXTCLOUD("Nextcloud", "", TasksAccount.TasksAccountSubType.NEXTCLOUD),
        OWNCLOUD("ownCloud", "", TasksAccount.TasksAccountSubType.OWNCLOUD)
    }

    private val settingsHolder = ProgramSettingsHolder()
    private var createAccountListener: CalDAVCreateListener? = null
    private var accountOptions = AccountOptions.CALDAV

    @FXML lateinit var tfUsername: TextField
    @FXML lateinit var tfPassword: TextField
    @FXML lateinit var tfCalDAVURL: TextField
    @FXML lateinit var checkIgnoreSSLHostErrors: CheckBox
    @FXML var buttonSave: Button? = null
    @FXML var buttonCancel: Button? = null

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        Platform.runLater { tfUsername.requestFocus() }
    }

    override fun setProgramSettings(context: ViewContext) {
        settingsHolder.programSettings = context
    }

    fun getProgramSettings(): ViewContext = settingsHolder.programSettings

    fun setCreateAccountListener(listener: CalDAVCreateListener) {
        createAccountListener = listener
    }

    /**
     * Fills in the server address of the option unless one was entered.
     */
    fun setAccountOptions(options: AccountOptions) {
        accountOptions = options
        // The isInitialized check lets this run before the fields are injected, when only
        // accountOptions changes; a typed address is never overwritten, only a blank one is
        // filled.
        if (this::tfCalDAVURL.isInitialized && tfCalDAVURL.text.isNullOrBlank()) {
            tfCalDAVURL.text = options.defaultUrl
        }
    }

    fun onCancel(event: ActionEvent?) {
        onCloseWindow()
    }

    protected open fun onCloseWindow() {
        buttonCancel?.scene?.window?.hide()
    }

    fun onSave(event: ActionEvent?) {
        val username = tfUsername.text.trim()
        // A null password becomes empty; it is not trimmed like the username and address, so
        // spaces at either end stay part of it.
        val password = tfPassword.text ?: ""
        val url = tfCalDAVURL.text.trim()
        val ignoreSSLHostProblems = checkIgnoreSSLHostErrors.isSelected
        val context = getProgramSettings()
        try {
            // Only the syntax is checked: "server/dav" without a scheme throws
            // MalformedURLException and stops with the urlinvalid message, while an unreachable
            // host passes and fails in the test load.
            URL(url)
        } catch (e: MalformedURLException) {
            DialogUtils.showError(context.bundle.getString("urlinvalid"))
            return
        }
        // Read once before the thread starts, so a later setAccountOptions call cannot change the
        // subtype this save uses.
        val options = accountOptions
        // Disabled for the test so a second click cannot start another one; every outcome enables
        // it again on the FX thread.
        buttonSave?.isDisable = true
        Thread {
            val error = try {
                // Any exception from the test, network or HTTP, becomes error, is printed and then
                // reported on the FX thread; null means the login worked.
                ParseContext(username, password, url, options.subType, ignoreSSLHostProblems, context.settings).load(0)
                null
            } catch (e: Exception) {
                e.printStackTrace()
                e
            }
            Platform.runLater {
                buttonSave?.isDisable = false
                if (error == null) {
                    createAccountListener?.createAccount(username, password, url, options.subType.ordinal, ignoreSSLHostProblems)
                    onCloseWindow()
                } else if (error is HttpStatusException && error.statusCode == 401) {
                    DialogUtils.showError(context.bundle.getString("wrongpwdmsg"))
                } else {
                    DialogUtils.showException(error)
                }
            }
        }.start()
    }
}
