package com.prilelia.desktop.model;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.ChangeNotifier;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.ReminderLog;
import com.prilelia.desktop.model.db.SavedNotification;
import com.prilelia.desktop.model.db.SnoozedReminder;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Manager for the notifications. Handles persistence in the database and operates on the database records.
 */
public final class NotificationsManager {
    /**
     * What changed: a notification was added, or notifications were dismissed.
     */
    public enum ChangeType {
        NEWREMINDER,
        DISMISS
    }

    // public property changeNotifier
    public ChangeNotifier<ChangeType> changeNotifier = new ChangeNotifier<>();
    // Persistence in the view controller
    private CalendarData persistence;

    /**
     * Creates a new instance of this manager.
     *
     * @param persistence
     */
    public NotificationsManager(CalendarData persistence) {
        // Supplies event and task lookups and the current date. It is dereferenced without a null
        // check.
        this.persistence = persistence;
    }

    /**
     * Add a notification item to db to show a notification
     *
     * @param n
     */
    private void addNotification(NotificationData n) {
        // Create a sql notification
        SavedNotification savedNotification = new SavedNotification(n);
        // db access
        final DatabaseAccess databaseAccess = DatabaseAccess.getInstance();

        // replace an existing notification for this event
        databaseAccess.deleteWhere("eventPk=?", SavedNotification.class, savedNotification.getEventPk());
        // save to db
        databaseAccess.save(savedNotification);
        // Because the delete runs before the save, at most one SavedNotification remains per
        // eventPk.
        Logger.getGlobal().info("Added SavedNotification for " + n.eventPk);
        // notify folks about the change
        changeNotifier.notifyChange(ChangeType.NEWREMINDER);
    }

    /**
     * Adds the notification of the event and recounts the active notifications
     *
     * @param n
     * @param convertTranslations
     */
    public final void addAndCountNotification(NotificationData n, ConvertTranslations convertTranslations) {
        // The notification replaces any saved one for this event and a NEWREMINDER change is fired.
        addNotification(n);
        // getActiveNotifications also deletes notifications of tasks that are completed or have no
        // past reminders, so this call prunes the table.
        getActiveNotifications().size();
    }

    /**
     * Dismiss Notification by PK
     * @param eventPk
     */
    public final void dismissByEventPk(String eventPk) {
        // Delete notifications based on the event
        DatabaseAccess.getInstance().deleteWhere("eventPk=?", SavedNotification.class, eventPk);
        // Listeners get DISMISS even when no row matched.
        changeNotifier.notifyChange(ChangeType.DISMISS);
    }

    /**
     * Dismiss a reminder, can be a saved notification or a snoozed reminder
     * @param savedNotification
     */
    private void dismissReminder(ReminderItem savedNotification) {
        if (savedNotification instanceof SavedNotification) {
            dismissByEventPk(savedNotification.getEventPk());
        }
        // Snoozed reminders live in their own table, so they are deleted by eventPk there and the
        // removal is logged as SNOOZE_REMOVE.
        if (savedNotification instanceof SnoozedReminder) {
            String eventPk = savedNotification.getEventPk();
           DatabaseAccess.getInstance().deleteWhere("eventPk=?", SnoozedReminder.class, eventPk);
            DatabaseAccess.getInstance().save(new ReminderLog(ReminderLog.ReminderLogType.SNOOZE_REMOVE, eventPk, "(nm) Removed snoozed reminder", new Date(), null, 0));
        changeNotifier.notifyChange(ChangeType.DISMISS);
        }
        Logger.getGlobal().info("Removed SavedNotification for " + savedNotification.getEventPk());
        changeNotifier.notifyChange(ChangeType.DISMISS);
    }

    /**
     * does a sweep of all active reminders and removes any that have been deleted or are completed
     */
    public final void processReminders() {

        // should we handle past events?
        boolean remautodispastev = PropertyUtils.getBooleanProperty("remautodispastev", false);
        // the current date in the view controller timezone
        Date currentDateInControllerTimezone = persistence.getNow();

        // fetch saved notifications and snoozed reminders
        List<ReminderItem> intersectionList = new ArrayList<>();
        // add reminders to the union list
        intersectionList.addAll(DatabaseAccess.getInstance().findWhere(SavedNotification.class,"1=1", null));
        // Both tables are read in full before the loop, so items dismissed during the sweep are
        // still visited once.
        intersectionList.addAll(DatabaseAccess.getInstance().findWhere(SnoozedReminder.class,"1=1", null));

        // Each key is checked against events and then against tasks. Both checks run, and each one
        // may dismiss and log the same item.
        for (ReminderItem ar : intersectionList) {
            try {
                // do we have an event for that id?
                boolean foundevent = false;
                Event event;
                // findEvent can throw ParseException. The catch only prints it, so one bad key
                // does not stop the sweep.
                if ((event = persistence.findEvent(ar.getEventPk())) != null) {
                    foundevent = true;
                    // remove if deleted...
                    if (event.isDeleted() || // or if it's in the past
                            (remautodispastev && event.getEndTime().before(currentDateInControllerTimezone))) {
                        dismissReminder(ar);
                        // The log type depends on the item class: DISMISSED for saved
                        // notifications, SNOOZE_REMOVE otherwise.
                        DatabaseAccess.getInstance().save(
                                new
                                        ReminderLog(ar instanceof SavedNotification ? ReminderLog.ReminderLogType.DISMISSED : ReminderLog.ReminderLogType.SNOOZE_REMOVE, ar.getEventPk(), "Event was deleted and notification will be removed", new Date(), null, 0));
                    }
                }
                Task2 task;
                // do we have a task for that id?
                if ((task = persistence.getTaskManager().findTaskByIntentPk(ar.getEventPk())) != null) {
                    foundevent = true;
                    // remove if deleted or completed
                    if (task.isCompleted() || task.isDeleted()) {
                        dismissReminder(ar);
                        DatabaseAccess.getInstance().save(
                                new ReminderLog(ar instanceof SavedNotification ? ReminderLog.ReminderLogType.DISMISSED : ReminderLog.ReminderLogType.SNOOZE_REMOVE, ar.getEventPk(), "Task was completed or deleted and notification will be removed", new Date(), null, 0));
                    }
                }
                // or if event wasn't found and it's not the test notification?
                if (!foundevent && !StringUtils.equals("testnotification", ar.getEventPk())) {
                    dismissReminder(ar);
                    DatabaseAccess.getInstance().save(
                            new ReminderLog(ar instanceof SavedNotification ? ReminderLog.ReminderLogType.DISMISSED : ReminderLog.ReminderLogType.SNOOZE_REMOVE, ar.getEventPk(), "Event was not found any more and notification will be removed", new Date(), null, 0));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * get all active notifications from the DB
     *
     * @return a list with notifications
     */
    @NotNull
    public final List<NotificationData> getActiveNotifications() {
        // Reading also prunes the table. Notifications not tied to a task are always returned.
        List<NotificationData> notificationDataList = new ArrayList<>();

        final List<SavedNotification> savedNotifications
                = DatabaseAccess.getInstance().findWhere(SavedNotification.class,"1=1", null);

        for (SavedNotification sn : savedNotifications) {
            Task2 task;
            // check if this will result in valid notification
            if ((task = persistence.getTaskManager().findTaskByIntentPk(sn.getEventPk())) != null
                    && (task.isCompleted() || !task.isHasPastReminders(persistence))) {
                // Deleted right away and left out, so later reads no longer see it.
                DatabaseAccess.getInstance().delete(sn);
                continue;
            }

            // Create a Notification from the sql
            final NotificationData notification = sn.returnAsNotification();
            notificationDataList.add(notification);
        }
        return notificationDataList;
    }

    /**
     * Add multiple notifications
     *
     * @param notificationDataList notifications
     */
    public final void addNotifications(List<NotificationData> notificationDataList) {
        for (NotificationData nd : notificationDataList) {
            // Each add replaces any earlier notification for the same event and fires its own
            // NEWREMINDER change. Later duplicates in the list win.
            addNotification(nd);
        }
    }

    /**
     * Delete all notifications belonging to the eventPk
     *
     * @param eventPk event id
     */
    public final void dismissEventNotifications(String eventPk) {
        // Delete notifications based on the event
        DatabaseAccess.getInstance().deleteWhere("eventPk=?", SavedNotification.class, Collections.singletonList(eventPk));
        changeNotifier.notifyChange(ChangeType.DISMISS);
    }
}
