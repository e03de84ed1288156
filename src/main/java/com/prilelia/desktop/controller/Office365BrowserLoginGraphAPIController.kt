/*
 * Adds the Microsoft Graph step to the browser login: once tokens arrive, fetchEmail calls the
 * Graph /me endpoint with the bearer access token and takes userPrincipalName as the account's
 * email. The scope methods default to task read-write access, and subclasses may override them.
 * Any error is printed and its message is posted to the given label.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.network.TokenResponse
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.application.Platform
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.stage.Window
import com.prilelia.common.http.HttpClientFactory
import okhttp3.Request
import org.codehaus.jackson.map.ObjectMapper

abstract class Office365BrowserLoginGraphAPIController(viewContext: ViewContext?, onFinished: Runnable?, window: Window?, loginHint: String?, container: Pane?, clientId: String?) : Office365BrowserLoginController(viewContext, onFinished, window, loginHint, container, clientId) {

    protected final override fun fetchEmail(tokens: TokenResponse, label: Label?): String? {
        // Get the relevant details
        var email: String? = null
        try {
            val okres = HttpClientFactory.getClient().newCall(Request.Builder().url("https://graph.microsoft.com/v1.0/me")
                    .addHeader("Authorization", "Bearer " + tokens.accessToken)
                    .build()).execute()
            val om = ObjectMapper()
            // An absent response body is parsed as an empty string instead of being passed on as
            // null.
            val data = om.readTree(okres.body()?.string()
                    ?: "")
            email = data.get("userPrincipalName").textValue
        } catch (e: Exception) {
            e.printStackTrace()
            e.printStackTrace()
            // The label is updated through Platform.runLater, so the change happens on the JavaFX
            // application thread.
            Platform.runLater { showError(label, e) }
        }
        // Callers get an empty string, never null, when the lookup fails.
        return email ?: ""
    }

    protected override fun getScopes(): String {
        return "offline_access User.read Tasks.ReadWrite"
    }

    protected override fun getScopeList(): Array<String> {
        return arrayOf("User.read", "Tasks.ReadWrite")
    }

    protected abstract override fun onAccountReceived(tokens: TokenResponse?, email: String?)

    private fun showError(label: Label?, e: Exception) {
        if (label != null) {
            label.text = e.localizedMessage
        }
    }
}
