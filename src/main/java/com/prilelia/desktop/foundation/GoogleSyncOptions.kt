/*
 * Five mutable flags for the Google services chosen for an account. The has-methods read the flags
 * back, and requiresLogin follows from them.
 */
package com.prilelia.desktop.foundation

/**
 * What a Google account is signed in for.
 */
class GoogleSyncOptions(
    var isCalendars: Boolean,
    var isTasks: Boolean,
    var isContacts: Boolean,
    var isMail: Boolean,
    var isDrive: Boolean
) {
    fun hasCalendars() = isCalendars
    fun hasTasks() = isTasks
    fun hasContacts() = isContacts
    fun hasMail() = isMail
    fun hasDrive() = isDrive
    /**
     * Returns false only when all five flags are off; requiresLogin returns exactly this.
     */
    fun isAnySelected() = isCalendars || isTasks || isContacts || isMail || isDrive

    /** Whether the chosen options need a Google login. */
    fun requiresLogin() = isAnySelected()
}
