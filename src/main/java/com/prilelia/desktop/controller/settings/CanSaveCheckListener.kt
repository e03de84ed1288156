/*
 * Being a fun interface, it can be given as a lambda from password to verdict.
 */
package com.prilelia.desktop.controller.settings

/**
 * Checks the entered password before the change password dialog stores it; false keeps the dialog
 * open.
 */
fun interface CanSaveCheckListener {
    fun isCanSave(password: String): Boolean
}
