package com.prilelia.desktop.controller

/**
 * A listener to create a new account.
 *
 */
interface AccountCreationListener {

    /**
     * Called to create an account.
     *
     * @param username Username of the new account.
     * @param password Password of the new account.
     * @param url Server URL of the new account.
     */
    fun createAccount(username: String, password: String, url: String)
}
