/*
 * Supplies a TasksAccount's password for every realm, keyed "account" plus its pk; null passes
 * through.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.model.db.TasksAccount

class TasksAccountPasswordProvider(private val tasksAccount: TasksAccount) : DigestAuthenticator2("account" + tasksAccount.pk) {
	override fun getPassword2(realm: String): String? = tasksAccount.getPassword(null)
}
