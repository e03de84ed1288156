/*
 * Gives the fixed base address of the program's web services on every call.
 */
package com.prilelia.desktop.network

/**
 * The address of the program's own web services (location search, public calendars).
 */
object ServerConfig {
    @JvmStatic
    fun baseUrl(): String = "https://www.calendar-app.example"
}
