/*
 * Lets request code authenticate through a calendar Account and build the token string for its
 * requests.
 */
package com.prilelia.desktop.network

import app.color.ColorUtils
import com.prilelia.desktop.model.db.Account

/**
 * Signs requests with the OAuth2 token of a calendar account.
 */
class AccountRequestAdapter(private val account: Account) : RequestAccount {
    override fun authenticate(key: ColorUtils, force: Boolean) {
        account.authenticateOAuth2(key, force)
    }

    override fun auth(): String {
        // With no stored token type the prefix defaults to Bearer, giving Bearer, a space and the
        // access token.
        return (account.oauth2tokentype ?: "Bearer") + " " + account.getOauth2accesstoken(ColorUtils())
    }
}
