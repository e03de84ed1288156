/*
 * Carries the chosen suggestion; the event type's parent is Event.ANY, and @JvmField exposes it to
 * Java as a static field.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventType

/**
 * Fired when a suggestion was chosen; value is the chosen suggestion.
 */
class SuggestionItem(val value: Any?) : Event(SUGGESTION_SELECTED) {
    companion object {
        @JvmField
        val SUGGESTION_SELECTED = EventType<SuggestionItem>(Event.ANY, "SUGGESTION_SELECTED")
    }
}
