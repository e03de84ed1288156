/*
 * Calendar sign-in on top of the browser flow: supplies the scopes, passes the stored username as
 * login hint, and on success fills either the given account or a new visible calendar account with
 * the tokens, saves it, starts a manual sync and runs onFinished.
 */
package com.prilelia.desktop.controller

import app.color.ColorUtils
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.network.GoogleCredentials
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.network.TokenResponse
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Date
import javafx.scene.layout.Pane
import javafx.stage.Window

/**
 * Sign-in of a Google calendar account: the tokens and granted scopes are stored in the account,
 * which is saved and synchronized.
 */
open class GoogleCalendarsLoginController(
    private val account: Account?,
    programSettings: ViewContext?,
    runnable: Runnable?,
    window: Window?,
    pane: Pane?
) : GoogleBrowserLoginController(programSettings, runnable, window, null, pane) {

    init {
        // Runs before the base's deferred start(), so the hint reaches the sign-in URL; a blank
        // name sends none.
        account?.username?.let { if (it.isNotBlank()) loginHint = it }
    }

    override fun getScopes(): String =
        "https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/calendar"

    /**
     * Only the calendar scope has to be granted for the sign-in to be accepted.
     */
    override fun getScopeList(): Array<String> = arrayOf("https://www.googleapis.com/auth/calendar")

    override fun onAccountReceived(tokens: TokenResponse?, account: String?) {
        val acc = this.account ?: Account().apply { accountType = Account.AccountType.GOOGLE_CALENDAR; isVisible = true }
        acc.username = account
        acc.name = account
        acc.setOauth2accesstoken(tokens!!.accessToken, ColorUtils())
        // The expiry is set 10 seconds early: expiresIn 3600 gives now plus 3,590,000 ms, so the
        // stored expiry comes before the server's.
        acc.oauth2expireson = Date(Date().time + (tokens.expiresIn - 10) * 1000L)
        acc.setOauth2refreshtoken(tokens.refreshToken, ColorUtils())
        acc.oauth2keyversion = GoogleCredentials.KeyVersion.V1.ordinal
        acc.oauth2tokentype = tokens.tokenType
        // When the answer names no granted scope, the requested scopes are stored.
        acc.oauth2scope = tokens.scope ?: getScopes()
        saveAccount(acc)
    }

    protected open fun saveAccount(account: Account) {
        AccountRepository.getInstance(bundle).saveAccount(account, programSettings.settings)
        syncAfterLogin()
        onFinished?.run()
    }

    protected open fun syncAfterLogin() {
        programSettings.actionsManager.sync(true, SyncType.SYNC_MANUAL)
    }
}
