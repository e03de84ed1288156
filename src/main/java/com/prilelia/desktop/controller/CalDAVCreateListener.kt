/*
 * A single callback that receives everything needed to create a CalDAV account, with the password
 * as a plain string.
 */
package com.prilelia.desktop.controller

/**
 * Creates the account that the CalDAV dialog checked: accountSubType is the ordinal of
 * TasksAccount.TasksAccountSubType of the chosen server.
 */
interface CalDAVCreateListener {

    fun createAccount(username: String, password: String, url: String, accountSubType: Int, ignoreSSLHostProblems: Boolean)
}
