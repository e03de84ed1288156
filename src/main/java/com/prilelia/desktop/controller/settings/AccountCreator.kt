/*
 * Contract for creating an account from an email, a password and a server URL.
 */
package com.prilelia.desktop.controller.settings

interface AccountCreator {

    fun createAccount(email: String, password: String, url: String)
}
