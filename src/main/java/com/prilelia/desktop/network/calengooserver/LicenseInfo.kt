/*
 * Holds one licence answer; the name parts are optional, so Java callers can pass only the state
 * and the date.
 */
package com.prilelia.desktop.network.calengooserver

/**
 * The licence server's answer for an account: the licence state, until when updates are allowed
 * (epoch milliseconds) and the licensee's name.
 */
class LicenseInfo @JvmOverloads constructor(
        val licenseState: LicenseServerManager.LicenseState,
        val updatedUntil: Long?,
        val firstName: String? = null,
        val lastName: String? = null) {

    /**
     * Joins the present name parts with a space: only a last name B gives "B", and no parts give
     * an empty string.
     */
    val displayName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ").trim()
}
