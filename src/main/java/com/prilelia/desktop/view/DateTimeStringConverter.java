package com.prilelia.desktop.view;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses text into the picker's full date-time value as a side effect; the returned LocalDate is
 * just its date part.
 */
final class DateTimeStringConverter extends StringConverter<LocalDate> {

    private DateTimePicker picker;

    /**
     *
     * @param picker The date/time picker.
     */
    DateTimeStringConverter(final DateTimePicker picker) {
        this.picker = picker;
    }

    @Override
    public final LocalDate fromString(final String value) {
        // Null clears the picker's date-time value.
        if (value == null) {
            picker.dateTimeValue.set(null);
            return null;
        }
        try {
            try {
                LocalDateTime parsed = LocalDateTime.parse(value, picker.formatter);
                LocalDateTime before = picker.dateTimeValue.get();
                // A picker whose time is edited elsewhere takes only the date from the text.
                picker.dateTimeValue.set(picker.isKeepTimeWhenParsingDate() && before != null
                        ? LocalDateTime.of(parsed.toLocalDate(), before.toLocalTime()) : parsed);
            } catch (DateTimeException ex) {
                // The format may not support time,
                // so the current time of the value is kept (midnight for a picker without a value).
                final LocalTime timeBefore = picker.dateTimeValue.get() == null ? LocalTime.MIDNIGHT : picker.dateTimeValue.get().toLocalTime();
                LocalDate currentDatePart;

                try {
                    // try to parse using the format without time information.
                    currentDatePart = LocalDate.from(picker.formatter.parse(value));
                } catch (DateTimeParseException ex2) {
                    //If still fails, we try on Local Format.
                    Date parsed = DateFormat.getDateInstance(DateFormat.SHORT).parse(StringUtils.substringBefore(value, " "));
                    // The parsed Date is turned into a local date in the system default zone.
                    currentDatePart = LocalDate.from(Instant.ofEpochMilli(parsed.getTime()).atZone(ZoneId.systemDefault()));
                }
                // Only hour and minute survive; e.g. a previous time of 14:30:45 becomes 14:30.
                picker.dateTimeValue.set(currentDatePart.atTime(timeBefore.getHour(), timeBefore.getMinute()));
            }
        } catch (final DateTimeParseException | ParseException ex1) {
            //Same if a pattern only dates is used
            // and parsing a string that contains date & time
            try {
                // A bare time such as "09:15" replaces only the time and keeps the current date
                // (today for a picker without a value).
                LocalTime timePart = LocalTime.parse(value);
                final LocalDateTime before = picker.dateTimeValue.get();
                picker.dateTimeValue.set(LocalDateTime.of(
                        before == null ? LocalDate.now() : LocalDate.of(
                                before.getYear(),
                                before.getMonth(),
                                before.getDayOfMonth()),
                        timePart));
            } catch (DateTimeParseException ex2) {
                // parse as ISO date and keep the current time (midnight for a picker without a value)
                final LocalTime timeBefore = picker.dateTimeValue.get() == null ? LocalTime.MIDNIGHT : picker.dateTimeValue.get().toLocalTime();
                picker.dateTimeValue.set(LocalDate.parse(value).atTime(timeBefore.getHour(), timeBefore.getMinute()));
            }
        }
        return picker.dateTimeValue.get().toLocalDate();
    }

    @Override
    public final String toString(final LocalDate date) {
        LocalDateTime dateTime;
        // The argument is ignored; the picker's own date-time value is formatted, and no value
        // gives an empty string.
        if ((dateTime = picker.getDateTimeValue()) != null) {
            return dateTime.format(picker.formatter);
        } else {
            return "";
        }
    }
}
