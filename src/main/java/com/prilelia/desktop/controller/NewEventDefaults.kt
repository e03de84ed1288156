/*
 * A mutable holder of a new event's start and end, both null until someone assigns them.
 */
package com.prilelia.desktop.controller

import java.util.Date

/**
 * The start and end the main window gives a new event (the next full hour and the default
 * duration).
 */
class NewEventDefaults(private val controller: Controller) {
    var start: Date? = null
    var end: Date? = null
}
