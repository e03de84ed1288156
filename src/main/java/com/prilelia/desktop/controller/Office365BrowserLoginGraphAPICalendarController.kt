/*
 * Pins the Graph browser login to calendar access by fixing both scope overrides, and leaves
 * handling of the received account to subclasses.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.network.TokenResponse
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.layout.Pane
import javafx.stage.Window

abstract class Office365BrowserLoginGraphAPICalendarController(viewContext: ViewContext?, onFinished: Runnable?, window: Window?, loginHint: String?, container: Pane?, clientId: String?) : Office365BrowserLoginGraphAPIController(viewContext, onFinished, window, loginHint, container, clientId) {

    /**
     * Final, so subclasses cannot change it; unlike the list below, this string also asks for
     * offline_access and the shared-calendar scope.
     */
    protected final override fun getScopes(): String {
        return "offline_access User.read Calendars.ReadWrite Calendars.ReadWrite.Shared"
    }

    protected final override fun getScopeList(): Array<String> {
        return arrayOf("User.read", "Calendars.ReadWrite")
    }

    protected abstract override fun onAccountReceived(tokens: TokenResponse?, email: String?)
}
