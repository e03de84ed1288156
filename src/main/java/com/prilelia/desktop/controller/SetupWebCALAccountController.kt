/*
 * Tests a WebCAL feed entered by the user and, if it answers, reports the username, password and
 * resolved URL to an AccountCreationListener before closing the window. onSave first resolves a
 * webcal: address to https or http with unauthenticated probe fetches, then issues an
 * authenticated GET through AuthHttpClient. Failures keep the window open and show a dialog.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.http.AuthHttpClient
import com.prilelia.common.http.HttpHelper
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import java.net.URL
import java.util.ResourceBundle

class SetupWebCALAccountController : ProgramSettingsAware2, Initializable {
    private val settingsHolder = ProgramSettingsHolder()

    @FXML
    var buttonCancel: Button? = null

    @FXML var buttonSave: Button? = null
    @FXML var tfUsername: TextField? = null
    @FXML var tfPassword: PasswordField? = null
    @FXML var tfURL: TextField? = null
    @FXML var gridPane: GridPane? = null

    private var createAccountListener: AccountCreationListener? = null


    override fun initialize(location: URL, resources: ResourceBundle) {
        // Focusing is deferred until the FX thread is free, after FXML loading has finished
        // calling initialize.
        Platform.runLater { focusUrlField(this) }
    }

    fun onCancel(event: ActionEvent) {
        closeWindow()
    }

    private fun closeWindow() {
        buttonCancel!!.scene.window.hide()
    }

    fun setCreateAccountListener(createAccountListener: AccountCreationListener) {
        this.createAccountListener = createAccountListener
    }

    fun onSave(event: ActionEvent) {
        // Username and URL lose leading and trailing characters up to and including space, which
        // covers control characters; the password is kept exactly as typed.
        val user = tfUsername!!.text.trim { it <= ' ' }
        val pw = tfPassword!!.text
        val urlStr = tfURL!!.text.trim { it <= ' ' }

        val authClient = AuthHttpClient(urlStr, false, user, pw!!)
        val builder = authClient.newRequestBuilder()
        val client = authClient.client
        try {
            // webcal: URLs are tried over https first, then over http
            var urlToConnectTo = urlStr
            if (urlToConnectTo.startsWith("webcal:")) {
                try {
                    HttpHelper.fetchPlain("https:" + urlToConnectTo.substring(7))
                    urlToConnectTo = "https:" + urlToConnectTo.substring(7)
                } catch (e: Exception) {
                    try {
                        HttpHelper.fetchPlain("http:" + urlToConnectTo.substring(7))
                        urlToConnectTo = "http:" + urlToConnectTo.substring(7)
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            }
            val response = client.newCall(builder.url(urlToConnectTo).get().build()).execute()
            if (response.isSuccessful) {
                // The listener receives the rewritten http or https URL, not the webcal: text
                // typed in; with no listener set the window still closes.
                createAccountListener?.createAccount(user, pw, urlToConnectTo)
                closeWindow()
            } else {
                // Any non-success status leaves the window open so the entries can be corrected.
                DialogUtils.showError("Error: " + response.message())
            }
        } catch (e: Exception) {
            DialogUtils.showException("WebCAL", e)
        }
    }

    override fun setProgramSettings(programSettings: ViewContext) {
        settingsHolder.setProgramSettings(programSettings)
    }

    fun getProgramSettings(): ViewContext {
        return settingsHolder.getProgramSettings()
    }

    companion object {
        private fun focusUrlField(controller: SetupWebCALAccountController) {
            controller.tfURL!!.requestFocus()
        }
    }
}
