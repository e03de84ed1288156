package com.prilelia.desktop.network.tasks;

/**
 * A task list (calendar collection) of a CalDAV server.
 */
public final class CalendarEntry2 {
    public final String href;
    public final String displayName;
    public final String syncToken;
    public final String ctag;

    public CalendarEntry2(String href, String displayName, String syncToken, String ctag) {
        this.href = href;
        this.displayName = displayName;
        this.syncToken = syncToken;
        this.ctag = ctag;
    }
}
