/*
 * Runs one Google sign-in that can cover calendars, tasks, contacts, drive and mail, as chosen by
 * googleLoginScopes. getScopes turns those options into a space-separated OAuth scope string.
 * After sign-in, saveAccount creates separate task and mail records from the granted token and
 * then hands the Account on for storage. getScopes and syncAfterLogin are final, so subclasses
 * change behaviour only through the scopes object and saveAccount.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.GoogleSyncOptions
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.ViewContext
import app.color.ColorUtils
import javafx.scene.layout.Pane
import javafx.stage.Window

open class GoogleMultiLoginController(
    account: Account?,
    programSettings: ViewContext?,
    runnable: Runnable?,
    window: Window?,
    val googleLoginScopes: GoogleSyncOptions,
    pane: Pane?
) : GoogleCalendarsLoginController(
    account,
    programSettings,
    runnable,
    window,
    pane
) {
    final override fun getScopes(): String {
        var s = ""
        s += "https://www.googleapis.com/auth/userinfo.email"
        if (googleLoginScopes.hasCalendars()) {
            s += " https://www.googleapis.com/auth/calendar"
        }
        if (googleLoginScopes.hasTasks()) {
            s += " https://www.googleapis.com/auth/tasks"
        }
        if (googleLoginScopes.hasContacts()) {
            s += " https://www.googleapis.com/auth/contacts"
        }
        if (googleLoginScopes.hasDrive()) {
            s += " https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file"
        }
        if (googleLoginScopes.hasMail()) {
            s += " https://mail.google.com/"
            s += " https://www.googleapis.com/auth/userinfo.email"
        }
        return s
    }

    protected final override fun syncAfterLogin() {
        programSettings.actionsManager.sync(false, SyncType.SYNC_MANUAL)
    }

    /**
     * Copies the freshly issued OAuth tokens into new TasksAccount and MailAccount records for
     * each granted scope, and turns contact sync on when contacts were chosen. Each call adds new
     * records and never looks for existing ones for the same username.
     */
    protected override fun saveAccount(account: Account) {
        if (googleLoginScopes.hasTasks()) {
            val accTasks = TasksAccount()
            accTasks.username = account.username
            accTasks.name = account.getName()
            accTasks.setOauth2accesstoken(account.getOauth2accesstoken(ColorUtils()), ColorUtils())
            accTasks.oauth2expireson = account.oauth2expireson
            accTasks.setOauth2refreshtoken(account.getOauth2refreshtoken(ColorUtils()), ColorUtils())
            accTasks.oauth2tokentype = account.oauth2tokentype
            accTasks.oauth2keyversion = account.oauth2keyversion
            accTasks.accountType = TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW
            // The task account is only added to the settings' task account list here. Unlike the
            // mail account below, no save call is made on it in this method.
            programSettings.settings.taskManager.accounts.items.add(accTasks)
        }

        if (googleLoginScopes.hasMail()) {
            val accMail = MailAccount()
            accMail.username = account.username
            accMail.name = account.getName()
            accMail.emailaddress = account.username
            accMail.setOauth2accesstoken(account.getOauth2accesstoken(ColorUtils()), ColorUtils())
            accMail.oauth2expireson = account.oauth2expireson
            accMail.setOauth2refreshtoken(
                account.getOauth2refreshtoken(ColorUtils()),
                ColorUtils()
            )
            accMail.oauth2keyversion = account.oauth2keyversion
            accMail.oauth2tokentype = account.oauth2tokentype
            accMail.accountType = MailAccount.MailAccountType.GOOGLE_IMAP
            // useGoogleServers runs before the store save, so whatever it sets on accMail is part
            // of the saved record.
            GoogleMailLoginController.useGoogleServers(accMail)
            MailManager.store.accounts.save(accMail)
        }
        // Signed in for contacts: the account syncs them.
        account.isSyncContacts = googleLoginScopes.hasContacts()
        // Only calendars, contacts or drive go through the parent's saveAccount. A sign-in for
        // tasks or mail alone is stored through AccountRepository together with the program
        // settings.
        if (googleLoginScopes.hasCalendars() || googleLoginScopes.hasContacts() || googleLoginScopes.hasDrive()) {
            super.saveAccount(account)
        } else {
            AccountRepository.getInstance(programSettings.getBundle()).saveAccount(account, programSettings.settings)
        }
    }
}
