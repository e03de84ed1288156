/*
 * Stores a shown notification by its eventPk alone and converts to and from NotificationData,
 * copying only that one field each way. The pk comes from the database, while eventPk links the
 * row to the event id the notification was made for.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.NotificationData;
import com.prilelia.desktop.model.ReminderItem;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A reminder notification that is shown until the user dismisses it.
 */
@Entity
public class SavedNotification implements DbEntity, ReminderItem {

    public SavedNotification() {
    }

    /**
     * Takes only eventPk from n; every other field of n is dropped.
     */
    public SavedNotification(NotificationData n) {
        this.eventPk = n.eventPk;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public String eventPk;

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

    /**
     * Builds a new NotificationData on each call with only eventPk copied, so changing the result
     * does not touch this row.
     */
    public NotificationData returnAsNotification() {
        NotificationData n = new NotificationData();
        n.eventPk = eventPk;
        return n;
    }

}
