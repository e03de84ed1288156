/*
 * Receives sync progress events; every method has an empty default, so a listener overrides only
 * the events it shows and a sync can call all of them without checks.
 */
package com.prilelia.desktop.network;

import com.prilelia.desktop.controller.SyncFlag;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.TasksAccount;

import java.util.List;

/**
 * Progress of a calendar or task sync, as the progress views show it. Each listener overrides
 * what it follows.
 */
public interface SyncListener {

    default void syncProgress(Calendar calendar) {
    }

    default void syncProgress(Event event) {
    }

    default void syncProgress(GTasksList taskList) {
    }

    default void downloadingCalendarList(List<Calendar> calendars, Account account) {
    }

    default void calendarRemoved(Calendar calendar) {
    }

    default void calendarAdded(Calendar calendar) {
    }

    /**
     * The calendar is passed as a string here, together with what started the sync.
     */
    default void syncStarted(String calendar, SyncType syncType) {
    }

    /**
     * Every event has an empty default body, so a sync can report progress to any listener without
     * checking which events it handles.
     */
    default void syncFinished(boolean success, String firstWriteBehindError, boolean justDefaultCalendars,
                      Exception dataStoreWriteBehind, boolean duringLogin, Object executer, SyncFlag... syncFlags) {
    }

    default void wrongPassword(TasksAccount tasksAccount) {
    }

    default void syncProgressMsg(String message) {
    }

    default void downloadingColors(Account account) {
    }

    default void uploadingChanges(Account account) {
    }
}
