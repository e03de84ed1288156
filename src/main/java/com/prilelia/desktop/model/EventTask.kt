/*
 * Mutable holder of one check-list line: its text and whether it is ticked.
 */
package com.prilelia.desktop.model

/**
 * One check-list line ("[ ] text" / "[x] text") in an event's comment.
 */
class EventTask {
    var text: String? = null
    var done: Boolean = false
}
