/*
 * Configures the CalDAV setup dialog opened from the calendar account settings. It gives the
 * dialog controller the view context and AccountOptions, and installs a
 * CalDavAccountCreatedListener. That listener reads this object's package-visible final fields
 * when the user submits.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.SetupCalDAVAccountController;
import com.prilelia.desktop.controller.SetupCalDAVAccountController.AccountOptions;
import com.prilelia.desktop.foundation.ControllerCallback;
import com.prilelia.desktop.view.modularlayout.ViewContext;

final class CalDavSetupConfigurator implements ControllerCallback {
	final ViewContext programSettings;
	final AccountOptions options;
	final SettingsAccountsController controller;

	CalDavSetupConfigurator(SettingsAccountsController controller, ViewContext programSettings, AccountOptions options) {
		this.controller = controller;
		this.programSettings = programSettings;
		this.options = options;
	}

	@Override
	public final void configureController(Object controller) {
		SetupCalDAVAccountController setupController = (SetupCalDAVAccountController) controller;
		setupController.setProgramSettings(this.programSettings);
		setupController.setAccountOptions(this.options);
		setupController.setCreateAccountListener(new CalDavAccountCreatedListener(this));
	}

}
