/*
 * Mutable holder of one key string, eventPk, set by the constructor or directly; the no-argument
 * constructor leaves it null.
 */
package com.prilelia.desktop.model;

/**
 * A reminder notification to show: the key of its event or task (see SimpleEvent.getIntentPk and
 * Task2.getIntentPk).
 */
public class NotificationData {
    public String eventPk;

    public NotificationData() {
    }

    public NotificationData(String eventPk) {
        this.eventPk = eventPk;
    }
}
