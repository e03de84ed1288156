/*
 * Declares what OAuth2 sign-in needs of an account: its key, its token type, its access token and
 * a way to refresh the token.
 */
package com.prilelia.common.account

import app.color.ColorUtils

/**
 * An account that signs in to its server with an OAuth2 token.
 */
interface Account2 {
    val pk: Int

    var oauth2tokentype: String?

    fun getOauth2accesstoken(key: ColorUtils?): String?

    /**
     * Refreshes the access token when it has expired, or always when force is set.
     */
    fun authenticateOAuth2(key: ColorUtils?, force: Boolean)
}
