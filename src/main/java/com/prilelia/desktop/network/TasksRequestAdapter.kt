/*
 * Gives requests of a task account their Authorization value: the stored token type, or Bearer
 * when none is stored, then a space and the access token. authenticate passes straight to the
 * account.
 */
package com.prilelia.desktop.network

import app.color.ColorUtils
import com.prilelia.desktop.model.db.TasksAccount

/**
 * Signs requests with the OAuth2 token of a task account.
 */
class TasksRequestAdapter(private val account: TasksAccount) : RequestAccount {
    override fun authenticate(key: ColorUtils, force: Boolean) {
        account.authenticateOAuth2(key, force)
    }

    override fun auth(): String {
        return (account.oauth2tokentype ?: "Bearer") + " " + account.getOauth2accesstoken(ColorUtils())
    }
}
