package com.prilelia.common.reminders;

/**
 * The reminder defaults a task's reminder times are worked out against (persistency.CalendarData).
 */
public interface ReminderSettings {
}
