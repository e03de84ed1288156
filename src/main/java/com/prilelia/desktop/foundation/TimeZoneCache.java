/*
 * Returns a TimeZone for an id and caches each result in a static map. A null id stands for the
 * JVM default zone's id, and ids not yet cached are resolved through TimeZones.forId and then
 * stored.
 */
package com.prilelia.desktop.foundation;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TimeZoneCache {

    private static Map<String, TimeZone> zoneCache = new HashMap<String, TimeZone>();

    public static TimeZone getTimeZone(String timezone) {
        final String id = timezone != null ? timezone : TimeZone.getDefault().getID();
        TimeZone tz = zoneCache.get(id);
        if (tz == null) {
            tz = TimeZones.forId(id);
            synchronized (TimeZoneCache.class) {
                zoneCache.put(id, tz);
            }
        }
        return tz;
    }

}
