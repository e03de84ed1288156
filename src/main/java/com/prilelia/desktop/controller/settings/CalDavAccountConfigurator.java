/*
 * Sets up a CalDAV setup dialog for task accounts. It passes the chosen AccountOptions to the
 * dialog controller and attaches a listener that turns the entered credentials into a tasks
 * account. The fields are package-visible and final so that listener can read the settings
 * controller, options and view context.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.SetupCalDAVAccountController;
import com.prilelia.desktop.controller.SetupCalDAVAccountController.AccountOptions;
import com.prilelia.desktop.foundation.ControllerCallback;
import com.prilelia.desktop.view.modularlayout.ViewContext;

final class CalDavAccountConfigurator implements ControllerCallback {
    final SettingsTaskAccountsController settingsController;
    final AccountOptions options;
    final ViewContext programSettings;
    CalDavAccountConfigurator(SettingsTaskAccountsController settingsController, AccountOptions options, ViewContext programSettings) {
        this.settingsController = settingsController;
        this.options = options;
        this.programSettings = programSettings;
    }

    @Override
    public final void configureController(Object controller) {
        SetupCalDAVAccountController setupController = (SetupCalDAVAccountController) controller;
        setupController.setAccountOptions(this.options);
        setupController.setCreateAccountListener(new CalDavCreateAccountListener(this));

    }

}
