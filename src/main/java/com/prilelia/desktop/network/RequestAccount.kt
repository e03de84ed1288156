/*
 * An account that signs requests: it is authenticated first, then auth supplies the Authorization
 * header.
 */
package com.prilelia.desktop.network

import app.color.ColorUtils

/**
 * The account a REST request of GoogleApiClient is signed for.
 */
interface RequestAccount {
    fun authenticate(key: ColorUtils, force: Boolean)

    /**
     * The value of the Authorization header.
     */
    fun auth(): String
}
