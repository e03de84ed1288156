/*
 * Calls the owning NewAccountListener's onCreated when the sync reports a change, then unregisters
 * itself so this happens only once.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.CalendarFilterListener;

final class SyncCompletionListener implements CalendarFilterListener {

    private NewAccountListener owner;

    SyncCompletionListener(NewAccountListener owner) {
        this.owner = owner;
    }

    @Override
    public final void changed() {
        owner.onCreated.run();
        // Removing itself stops later syncs from running the callback again.
        owner.settings.actionsManager.getSyncListeners().removeListener(this);
    }
}
