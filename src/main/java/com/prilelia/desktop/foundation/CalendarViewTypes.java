/*
 * Declaration order matters here: reordering the values would change the view that a stored
 * start-view number selects.
 */
package com.prilelia.desktop.foundation;

/**
 * The calendar views in the order of the start view choice ("startview" 1 is DAY).
 */
public enum CalendarViewTypes {
    DAY, XDAYS, WEEK, MONTH, AGENDA, YEAR, TASKS, EMAILS
}
