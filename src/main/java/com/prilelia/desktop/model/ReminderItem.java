/*
 * Lets saved notifications and snoozed reminders be handled together by event key.
 */
package com.prilelia.desktop.model;

public interface ReminderItem {
    String getEventPk();
}
