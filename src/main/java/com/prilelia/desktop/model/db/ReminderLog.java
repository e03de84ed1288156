/*
 * One stored entry of the reminder history, filled in full by the six-argument constructor; the
 * empty constructor is there for reading rows back. eventPk is a String, so it can hold the
 * "pk:start" form that SimpleEvent.getIntentPk produces for occurrences of recurring events. Only
 * the pk has accessors; the other fields are read and written directly.
 */
package com.prilelia.desktop.model.db;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A line of the reminder history: what happened to the notification of an event or task.
 */
@Entity
public class ReminderLog implements DbEntity {

    /**
     * Stored as the ordinal; keep the constant order.
     */
    public enum ReminderLogType {
        /**
         * Ordinal 0. New constants belong at the end so stored rows keep their meaning.
         */
        DISMISSED,
        SNOOZE_REMOVE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public ReminderLogType type;
    public String eventPk;
    public String message;
    public Date logTime;
    public Date reminderTime;
    public int minutes;

    public ReminderLog() {
    }

    /**
     * Copies every argument as given, with no checks; pk stays 0 until the row is inserted.
     */
    public ReminderLog(ReminderLogType type, String eventPk, String message, Date logTime, Date reminderTime, int minutes) {
        this.type = type;
        this.eventPk = eventPk;
        this.message = message;
        this.logTime = logTime;
        this.reminderTime = reminderTime;
        this.minutes = minutes;
    }

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }
}
