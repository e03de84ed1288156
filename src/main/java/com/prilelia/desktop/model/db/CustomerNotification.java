/*
 * Stores one planned message about an event: the event key fkEvent, the receiver, the contact
 * name, the text and the lead time in minutes. Event loads and saves these rows by fkEvent.
 * getMessageWithReplacedKeywords fills the text's placeholders from a SimpleEvent and formats the
 * start in the calendar's time zone.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.persistency.CalendarData;

import java.text.DateFormat;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.apache.commons.lang.StringUtils;

/**
 * A message sent to a contact a number of minutes before an event.
 */
@Entity
public class CustomerNotification implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkEvent;
    public String contactName;
    public String receiver;
    public String message;
    public int minutes;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkEvent() {
        return fkEvent;
    }

    public void setFkEvent(int fkEvent) {
        this.fkEvent = fkEvent;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    /**
     * The message with the event's title, location and start put in for [title], [location] and
     * [start].
     */
    public String getMessageWithReplacedKeywords(CalendarData calendarData, SimpleEvent event) {
        // A null message gives an empty result. StringUtils.replace swaps every occurrence, in the
        // order title, location, start, and a null title or location becomes empty text.
        String text = StringUtils.defaultString(message);
        text = StringUtils.replace(text, "[title]", StringUtils.defaultString(event.getTitle()));
        text = StringUtils.replace(text, "[location]", StringUtils.defaultString(event.getLocation()));
        String start = "";
        if (event.getStartTime() != null) {
            // All-day events show only the date in the default locale's style, while timed ones
            // show a medium date and a short time. Both are formatted in the calendar's time zone
            // rather than the JVM default.
            DateFormat format = event.isAllday() ? DateFormat.getDateInstance() : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            format.setTimeZone(calendarData.getTimeZone());
            start = format.format(event.getStartTime());
        }
        // Without a start time, "[start]" is replaced by empty text, so no placeholder is left
        // behind.
        text = StringUtils.replace(text, "[start]", start);
        return text;
    }
}
