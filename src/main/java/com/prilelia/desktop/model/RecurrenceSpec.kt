/*
 * Holds a recurrence frequency with an optional count and end date.
 */
package com.prilelia.desktop.model

import java.util.Date

internal data class RecurrenceSpec(
    val frequency: String,
    val count: Int?,
    val untilDate: Date?
)
