/*
 * A fun interface, so callers can pass a Kotlin lambda directly.
 */
package com.prilelia.desktop.view.edit

/**
 * Told the location the user picked.
 */
fun interface LocationSelectedListener {
    fun locationSelected(location: String)
}
