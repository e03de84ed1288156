/*
 * Adapts the event editor to RecurrenceEditHost. The rule is read from the event through the
 * settings' parser, and every reported change is answered by recolouring the calendar views. The
 * host never sets a due date or picks one automatically.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.model.db.ParsedRecurrence
import java.text.ParseException
import java.util.Date

/**
 * Connects the event editor with its recurrence pane: the pane starts from the event's rule and
 * the start of the form; every change of the rule updates the preview in the views.
 */
class RecurrenceChangeListener(private val view: EditView) : RecurrenceEditHost {

    override fun getRecurrence(): ParsedRecurrence? {
        val event = view.getEvent()
        if (!event.isRecurring) {
            return null
        }
        return try {
            // A rule that cannot be parsed is printed and treated as none, so the pane starts from
            // its defaults.
            view.layoutContext.settings.parseRecurrence(event)
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
    }

    override fun setRecurrence(parsedRecurrence: ParsedRecurrence?) {
        view.updateCalendarColors()
    }

    override fun onRecurrenceCleared() {
        view.updateCalendarColors()
    }

    /**
     * The event's start serves as the due date, so the pane's default weekday follows it.
     */
    override fun getDueDate(): Date? = view.getEvent().startTime

    override fun isAutoDueDate(): Boolean = false

    override fun accountSupportsRecurrence(): Boolean = true

    override fun setDueDateToday() {
    }

    override fun onRecurrenceSaved() {
        // Edits recolour the views only while the editor's updatingRecurrence flag is set.
        if (view.updatingRecurrence) {
            view.updateCalendarColors()
        }
    }

    override fun isAllDay(): Boolean = view.checkBoxAllday.isSelected
}
