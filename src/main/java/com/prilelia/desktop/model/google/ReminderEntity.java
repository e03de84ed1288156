/*
 * Holds one calendar reminder: how it is delivered and how many minutes before the event.
 */
package com.prilelia.desktop.model.google;

/**
 * A reminder as the Google calendar feed gives it: "alert", "email" or "sms", minutes before.
 */
public class ReminderEntity {
    public String method;
    public int minutes;
}
