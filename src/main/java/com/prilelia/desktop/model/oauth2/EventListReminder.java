/*
 * useDefault is a primitive boolean, so it reads false when missing; overrides then hold each
 * method and its minutes before the event.
 */
package com.prilelia.desktop.model.oauth2;

import java.util.List;

/**
 * The reminders of a Google Calendar API event (JSON): the calendar's defaults or the event's own
 * overrides.
 */
public class EventListReminder {
    public boolean useDefault;
    public List<Overrides> overrides;

    public static class Overrides {
        public String method;
        public int minutes;
    }
}
