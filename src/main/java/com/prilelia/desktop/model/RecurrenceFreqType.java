/*
 * Four recurrence frequencies as plain enum constants with no extra state.
 */
package com.prilelia.desktop.model;

/**
 * The FREQ of a recurrence rule.
 */
public enum RecurrenceFreqType {
    DAILY, WEEKLY, MONTHLY, YEARLY
}
