/*
 * Holds the parts of a People API date as nullable numbers and formats them as text.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A calendar date of the People API; a year of 0 or none means a date without a year.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GDate {
    public Integer year;
    public Integer month;
    public Integer day;

    /**
     * The date as yyyy-MM-dd; a missing year is written as 0000.
     */
    public String asISOString() {
        // Each null part becomes 0, so year null, month 3 and day 14 give 0000-03-14.
        return String.format("%04d-%02d-%02d", year == null ? 0 : year, month == null ? 0 : month, day == null ? 0 : day);
    }
}
