package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.ChoiceCallback
import com.prilelia.desktop.foundation.FutureResult
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.control.Alert
import java.util.ResourceBundle

object ContactUtils {
    /**
     * futureResult completes only when an address exists. With no emails, an error is shown and it
     * is never completed.
     */
    fun showEmailPicker(contact: ContactEntry, futureResult: FutureResult<ContactEmail>,
                        resourceBundle: ResourceBundle) {
        val emails = contact.getEmails()

        // Nachfragen, welche E-Mail
        if (emails?.size == 1) {
            futureResult.finished(emails[0])
        } else if (emails != null && emails.size > 0) {
            // index is the position in the dialog, which follows the order of emails.
            val callback = ChoiceCallback { index ->
                futureResult.finished(
                    emails[index]
                )
            }
            DialogUtils.showChoiceDialog(callback, *emails.map { it.address }.toTypedArray())
        } else {
            Alert(Alert.AlertType.ERROR).apply {
                contentText = resourceBundle.getString("noemails")
                show()
            }
        }
    }

    fun resetContactsSync(account: Account?, programSettings: ViewContext) {
        // A null account does nothing.
        if (account != null) {
            // Clearing the last sync time and the token means the next sync cannot continue
            // incrementally.
            account.lastSuccessfulContactsSync = null
            account.contactsSyncToken = null
            ContactRepository.getInstance()!!
                .removeAccountContacts(account, programSettings.resourceBundle)
            // The account is saved before the sync starts, so the sync reads the cleared values.
            AccountRepository.getInstance(programSettings.resourceBundle).saveAccount(account)

            programSettings.actionsManager.startSync(true, SyncType.SYNC_MANUAL)
        }
    }
}
