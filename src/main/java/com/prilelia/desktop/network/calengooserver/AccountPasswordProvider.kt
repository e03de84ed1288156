/*
 * Subclasses DigestAuthenticator2 keyed "account" plus the account's pk, answering every realm
 * with its password.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.model.db.Account

class AccountPasswordProvider(private val account: Account) : DigestAuthenticator2("account" + account.pk) {
	override fun getPassword2(realm: String): String = account.getPassword(null)
}
