/*
 * Carries the outcome of parsing one quick-add command: a status, an optional error text, and the
 * event fields read from it, each defaulting to empty, false or null when absent.
 */
package com.prilelia.desktop.model

import java.util.Date

data class QuickAddResult(
    val status: QuickAddCommandParser.Status,
    val error: String? = null,
    val start: Date? = null,
    val end: Date? = null,
    val title: String = "",
    val location: String = "",
    val description: String = "",
    val guests: List<String> = emptyList(),
    val reminders: List<Int> = emptyList(),
    val remindersSpecified: Boolean = false,
    val allDay: Boolean = false,
    val calendarPk: Int? = null,
    val recurrenceRule: String? = null,
    val recurrenceCommand: String? = null
)
