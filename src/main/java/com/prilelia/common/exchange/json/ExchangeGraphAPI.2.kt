package com.prilelia.common.exchange.json

import app.color.ColorUtils
import com.prilelia.common.account.Account2
import okhttp3.Request

/**
 * Authenticates before the header is built, so the token read below comes after any refresh this
 * call performs.
 */
fun Request.Builder.authenticate(account: Account2, contentResolver: ColorUtils): Request.Builder {
	account.authenticateOAuth2(contentResolver, false)
	return this.addHeader("Authorization", "Bearer ${account.getOauth2accesstoken(contentResolver)}")
}
