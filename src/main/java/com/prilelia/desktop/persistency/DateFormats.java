/*
 * Model classes reach the program's formats and accounts through this interface, and its static
 * helpers build a fresh DateFormat for a given zone each time. Time formats follow the
 * maintenanceforcetimeformat setting and date formats the default locale's short style, so a
 * caller may change the returned object without affecting anyone else.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.Account;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The date formats of the program and what model classes ask of the calendar data through them.
 * {@link CalendarData} implements it.
 */
public interface DateFormats {
    TimeZone getTimeZone();

    DateFormat getDateFormat();

    DateFormat getTimeFormat();

    Account getAccount(int pk);

    /**
     * The time pattern of the "maintenanceforcetimeformat" setting (0 the locale's form, 1 12 hours,
     * 2 24 hours, as for the hour axis); null for the locale's form.
     */
    static String getTimePattern() {
        int timeFormat = PropertyUtils.getIntegerProperty("maintenanceforcetimeformat", 0);
        // With 0 passed as the default, an unset value gives null; 2 formats a quarter past two in
        // the afternoon as 14:15, 1 as 2:15 PM, and any other number also gives null.
        return timeFormat == 2 ? "HH:mm" : timeFormat == 1 ? "h:mm a" : null;
    }

    /**
     * Short time of day in the zone, in the form the time format setting chooses.
     */
    static DateFormat getTimeFormat(TimeZone timeZone) {
        String pattern = getTimePattern();
        DateFormat format = pattern != null ? new SimpleDateFormat(pattern) : DateFormat.getTimeInstance(DateFormat.SHORT);
        // The zone decides which wall-clock time an instant is shown as.
        format.setTimeZone(timeZone);
        return format;
    }

    /**
     * Short date in the locale's form in the zone.
     */
    static DateFormat getDateFormat(TimeZone timeZone) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
        format.setTimeZone(timeZone);
        return format;
    }
}
