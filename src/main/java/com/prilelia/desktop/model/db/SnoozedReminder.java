/*
 * Stores one snoozed reminder as a JPA entity: eventPk names the event as a string, snoozedUntil
 * holds the time it should show again, and pk is filled by the database identity column when the
 * row is inserted.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.ReminderItem;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A reminder the user snoozed until a later time.
 */
@Entity
public class SnoozedReminder implements DbEntity, ReminderItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public String eventPk;
    /**
     * Null until set; the Date is kept by reference, so changing the object passed in also changes
     * the stored time.
     */
    public Date snoozedUntil;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getEventPk() {
        return eventPk;
    }

    public void setEventPk(String eventPk) {
        this.eventPk = eventPk;
    }

    public Date getSnoozedUntil() {
        return snoozedUntil;
    }

    public void setSnoozedUntil(Date snoozedUntil) {
        this.snoozedUntil = snoozedUntil;
    }

}
