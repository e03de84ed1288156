/*
 * Handles account creation from setup by creating a task, an event and a full account with the
 * same credentials and URL against the controller's program settings, then starting a manual sync.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.controller.settings.AccountCreator
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.network.SyncType

class SetupAccountCreator internal constructor(private val controller: SetupController) : AccountCreator {

    override fun createAccount(email: String, password: String, url: String) {
        // Resources are set again before each create call, always from the controller's current
        // bundle.
        AccountRepository.setResources(controller.resources)

        AccountRepository.createTaskAccount(email, password, url, controller.getProgramSettings())

        AccountRepository.setResources(controller.resources)

        AccountRepository.createEventAccount(email, password, url, controller.getProgramSettings())

        AccountRepository.setResources(controller.resources)

        AccountRepository.createFullAccount(email, password, url, controller.getProgramSettings())

        // Initial sync
        controller.getProgramSettings().syncManager.startSync(false, SyncType.SYNC_MANUAL)
    }
}
