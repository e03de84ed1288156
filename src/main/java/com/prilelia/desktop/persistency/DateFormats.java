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
     * Short time of day in the zone; 24 hours when "hour24" is set, otherwise the locale's form.
     */
    static DateFormat getTimeFormat(TimeZone timeZone) {
        DateFormat format = PropertyUtils.getBooleanProperty("hour24", false)
                ? new SimpleDateFormat("HH:mm")
                : DateFormat.getTimeInstance(DateFormat.SHORT);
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
