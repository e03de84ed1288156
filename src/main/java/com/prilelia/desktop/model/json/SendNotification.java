/*
 * Addresses a device by notificationID within a user account and carries the visible title and
 * body, a sound, a priority and extra string data.
 */
package com.prilelia.desktop.model.json;

import java.util.Map;

/**
 * A push message the program's server forwards to a connected device (JSON).
 */
public class SendNotification {
    public String userAccountID;
    public String notificationID;
    public String title;
    public String body;
    public String sound;
    public String priority;
    public Map<String, String> data;
}
