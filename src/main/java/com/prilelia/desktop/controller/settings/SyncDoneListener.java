/*
 * One-shot change listener for the Office 365 tasks login. The first change notification runs the
 * owner's runAfterLogin, after which the listener removes itself.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.CalendarFilterListener;

final class SyncDoneListener implements CalendarFilterListener {
	private TasksOffice365LoginController owner;
	SyncDoneListener(TasksOffice365LoginController owner) {
		this.owner = owner;
	}
	@Override
	public final void changed() {
		owner.runAfterLogin.run();
		owner.programSettings.actionsManager.getChangeNotifier().removeListener(this);
	}
}
