/*
 * Configures a Google setup dialog controller by giving it the runnable from the constructor, to
 * be run after the account is created.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.SetupGoogleAccountController;
import com.prilelia.desktop.foundation.ControllerCallback;

final class GoogleSetupConfigurator implements ControllerCallback {
	private Runnable runAfterCreated;
	GoogleSetupConfigurator(Runnable runAfterCreated) {
		this.runAfterCreated = runAfterCreated;
	}
	@Override
	public final void configureController(Object controller) {
		SetupGoogleAccountController setupController = (SetupGoogleAccountController) controller;
		setupController.setRunAfterAccountCreated(this.runAfterCreated);
	}
}
