/*
 * Reuses the Exchange account login controller but overrides its window-close step, so a
 * successful login moves the setup on to the design pane.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.controller.settings.SetupExchangeAccountController

/**
 * The Exchange login of the setup's first page: it uses the page's fields, and a successful login
 * goes on to the layout step instead of closing a window.
 */
class ExchangeAccountSetup(private val setupController: SetupController) : SetupExchangeAccountController() {

    override fun onCloseWindow() {
        setupController.showDesignPane()
    }
}
