/*
 * Creates a CalDAV task account and a CalDAV event account from the first-account form, both with
 * the same credentials, URL, port, legacy flag and the account type currently selected in the
 * form's combo box, then starts a manual sync.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.network.SyncType

class SetupFirstAccountCreator internal constructor(private val controller: SetupController) : CalDAVCreateListener {

    override fun createAccount(
        email: String,
        password: String,
        url: String,
        port: Int,
        uselegacy: Boolean
    ) {
        AccountRepository.setResources(controller.resources)

        AccountRepository.createCalDAVTaskAccount(
            email,
            password,
            url,
            port,
            uselegacy,
            controller.getProgramSettings(),
            controller.setupFirstAccountFragmentController.comboBoxAccountType.selectionModel.selectedItem
        )

        AccountRepository.setResources(controller.resources)

        // Unlike the task call above, this call takes program settings before the legacy flag, so
        // keep that argument order.
        AccountRepository.createCalDAVEventAccount(
            email,
            password,
            url,
            port,
            controller.getProgramSettings(),
            uselegacy,
            controller.setupFirstAccountFragmentController.comboBoxAccountType.selectionModel.selectedItem
        )

        // Initial sync
        controller.getProgramSettings().syncManager.startSync(false, SyncType.SYNC_MANUAL)
    }
}
