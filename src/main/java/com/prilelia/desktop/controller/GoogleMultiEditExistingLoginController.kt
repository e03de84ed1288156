/*
 * Re-authorizes an existing Google account and copies the new OAuth tokens into the matching task
 * and mail accounts instead of adding new ones. The constructor seeds the shared googleLoginScopes
 * from the account's scope flags. init also switches on tasks and mail when the same username
 * already has Google task or mail accounts, so the parent's getScopes reads those flags.
 * saveAccount updates each matched account, saves it and notifies its list, then stores the
 * Account itself.
 */
package com.prilelia.desktop.controller

import app.color.ColorUtils
import com.prilelia.desktop.foundation.GoogleSyncOptions
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.logging.Logger
import javafx.application.Platform
import javafx.scene.layout.Pane
import javafx.stage.Window

class GoogleMultiEditExistingLoginController(
    account: Account,
    programSettings: ViewContext,
    runnable: Runnable?,
    window: Window?,
    pane: Pane?
) : GoogleMultiLoginController(
    account,
    programSettings,
    runnable,
    window,
    GoogleSyncOptions(
        account._isHasCalendarsScope,
        account._isHasTasksScope,
        account._isHasContactsScope,
        account._isHasMailScope,
        account._isHasDriveScope
    ),
    pane
) {
    /**
     * Scopes are only switched on here, never off. A Google account without the tasks flag still
     * gets the tasks scope requested if a GOOGLE_TASKS_NEW account has the same username.
     */
    init {
        // Existing Google Tasks accounts of this user
        if (!programSettings.settings.taskManager.accounts.items.filter {
                it.accountType == TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW &&
                        it.username == account.username
            }.isEmpty()) {
            googleLoginScopes.isTasks = true
        }

        // Existing Google mail accounts of this user
        if (!MailManager.store.accounts.items.filter {
                (it.accountType == MailAccount.MailAccountType.GOOGLE_IMAP ||
                        it.accountType == MailAccount.MailAccountType.GOOGLE) &&
                        it.username == account.username
            }.isEmpty()) {
            googleLoginScopes.isMail = true
        }
    }

    /**
     * Replaces the parent's saveAccount without calling it, so the isSyncContacts assignment made
     * there does not happen on this path. Matching is repeated here, so the accounts updated are
     * the ones present at save time, not the ones seen in init.
     */
    override fun saveAccount(account: Account) {
        // Does it contain Tasks scope?
        if (googleLoginScopes.hasTasks()) {
            val accounts = programSettings.settings.taskManager.accounts.items.filter {
                it.accountType == TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW &&
                        it.username == account.username
            }
            for (taskAccount in accounts) {
                taskAccount.username = account.username
                taskAccount.name = account.name
                taskAccount.setOauth2accesstoken(account.getOauth2accesstoken(ColorUtils()), ColorUtils())
                taskAccount.oauth2expireson = account.oauth2expireson
                taskAccount.setOauth2refreshtoken(account.getOauth2refreshtoken(ColorUtils()), ColorUtils())
                taskAccount.oauth2tokentype = account.oauth2tokentype
                taskAccount.oauth2keyversion = account.oauth2keyversion
                // Each record is saved before notifyUpdated is called, so the list is notified
                // only after the save.
                DatabaseAccess.getInstance().save(taskAccount)
                programSettings.settings.taskManager.accounts.items.notifyUpdated(taskAccount)
            }
        }

        // Contains mail scope
        if (googleLoginScopes.hasMail()) {
            val accounts = MailManager.store.accounts.items.filter {
                (it.accountType == MailAccount.MailAccountType.GOOGLE_IMAP ||
                        it.accountType == MailAccount.MailAccountType.GOOGLE) &&
                        it.username == account.username
            }
            // Both GOOGLE_IMAP and GOOGLE mail accounts with this username get the same token copy
            // as the task accounts above.
            for (mailAccount in accounts) {
                mailAccount.username = account.username
                mailAccount.name = account.name
                mailAccount.setOauth2accesstoken(account.getOauth2accesstoken(ColorUtils()), ColorUtils())
                mailAccount.oauth2expireson = account.oauth2expireson
                mailAccount.setOauth2refreshtoken(account.getOauth2refreshtoken(ColorUtils()), ColorUtils())
                mailAccount.oauth2keyversion = account.oauth2keyversion
                mailAccount.oauth2tokentype = account.oauth2tokentype
                DatabaseAccess.getInstance().save(mailAccount)
                MailManager.store.accounts.items.notifyUpdated(mailAccount)
            }
        }
        // With calendars, contacts or drive, the account goes through the repository obtained with
        // bundle, and syncAfterLogin and then onFinished, if set, are queued on the JavaFX
        // application thread. Otherwise it is saved together with programSettings.settings, and no
        // sync or onFinished is started here.
        if (googleLoginScopes.hasCalendars() || googleLoginScopes.hasContacts() || googleLoginScopes.hasDrive()) {
            AccountRepository.getInstance(bundle).saveAccount(account)
            Logger.getGlobal().info("Saved new Google account")
            Platform.runLater {
                syncAfterLogin()
                if (onFinished != null) {
                    onFinished.run()
                }
            }
        } else {
            AccountRepository.getInstance(programSettings.getBundle()).saveAccount(account, programSettings.settings)
        }
    }

}
