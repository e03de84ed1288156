/*
 * Resolves zone ids and switches the program's zone. changeTimeZone converts the stored all-day
 * events through TimeZoneMigration first and only then stores the new id under
 * "generaldbtimezone", because the migration reads that property as the zone to convert from.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.TimeZone;

/**
 * Time zones by id, and the change of the program's time zone.
 */
public final class TimeZones {

    private TimeZones() {
    }

    /** The zone of a Java zone id; unknown ids give GMT, like TimeZone.getTimeZone. */
    public static TimeZone forId(String id) {
        return TimeZone.getTimeZone(id);
    }

    /** The zone of an id from a server; a missing id means UTC. */
    public static TimeZone resolveTimeZone(String id) {
        // A null or blank id becomes "UTC", and surrounding spaces are trimmed, so " Europe/Berlin
        // " resolves normally.
        return forId(id == null || id.trim().isEmpty() ? "UTC" : id.trim());
    }

    /**
     * Moves the stored data to the new zone, records it as the zone of the database and runs the
     * refresh.
     */
    public static void changeTimeZone(CalendarData calendarData, String timeZoneId, Runnable refresh) {
        String dbTimeZone = PropertyUtils.getPropertyOrDefault("generaldbtimezone", TimeZone.getDefault().getID());
        // Choosing the zone already recorded returns early, so the events are not converted a
        // second time.
        if (timeZoneId == null || timeZoneId.equals(dbTimeZone)) {
            return;
        }
        TimeZoneMigration.migrate(calendarData, timeZoneId, null);
        PropertyUtils.setProperty("generaldbtimezone", timeZoneId);
        if (refresh != null) {
            refresh.run();
        }
    }
}
