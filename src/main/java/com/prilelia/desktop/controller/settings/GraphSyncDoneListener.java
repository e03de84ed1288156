/*
 * One-shot change listener for the Graph tasks login. On the first change notification it runs the
 * owner's runAfterLogin, then unregisters itself.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.CalendarFilterListener;

final class GraphSyncDoneListener implements CalendarFilterListener {
	private TasksOffice365GraphLoginController owner;
	GraphSyncDoneListener(TasksOffice365GraphLoginController owner) {
		this.owner = owner;
	}
	@Override
	public final void changed() {
		owner.runAfterLogin.run();
		owner.programSettings.actionsManager.getChangeNotifier().removeListener(this);
	}
}
