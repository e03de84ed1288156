/*
 * Answers every query with nothing: any access type is reported as DENIED, there are no calendar
 * sources and no contacts, and lookups by identifier return null. The single instance comes from
 * getInstance, while getContacts is static.
 */
package com.prilelia.desktop.persistency.macos;

import com.prilelia.desktop.model.db.Contact;
import com.prilelia.desktop.model.macos.MacOSCalendarSource;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the bridge to the native macOS calendar, reminders and contacts stores
 * (EventKit and Contacts), which no machine here has: access is never authorized, and there are
 * no sources and no contacts.
 */
public final class MacCalendars {

    public enum AuthType {
        CALENDARS, REMINDERS, CONTACTS
    }

    public enum AuthResponse {
        AUTHORIZED, NOT_DETERMINED, DENIED
    }

    private static final MacCalendars INSTANCE = new MacCalendars();

    private MacCalendars() {
    }

    public static MacCalendars getInstance() {
        return INSTANCE;
    }

    /**
     * Every type gets DENIED, so callers that check access first never go on to read sources.
     */
    public AuthResponse getAuthorizationStatus(AuthType type) {
        return AuthResponse.DENIED;
    }

    public List<MacOSCalendarSource> getCalendars() {
        return Collections.emptyList();
    }

    public MacOSCalendarSource findCalendar(String identifier) {
        return null;
    }

    public static List<Contact> getContacts() {
        return Collections.emptyList();
    }
}
