/*
 * As a fun interface it can be passed as a lambda taking the new password.
 */
package com.prilelia.desktop.controller.settings

/**
 * Stores the password entered in the change password dialog.
 */
fun interface PasswordChangedListener {
    fun onPasswordChanged(password: String)
}
