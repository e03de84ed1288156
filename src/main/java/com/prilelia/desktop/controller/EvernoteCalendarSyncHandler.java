/*
 * Keeps local Calendar rows for one account in step with Evernote notebooks through the
 * SyncCallback methods. matches pairs a Notebook with a Calendar by comparing the notebook GUID to
 * the calendar's idurl. update copies a changed name, add creates a calendar, and delete removes
 * one through the CalendarData store.
 */
package com.prilelia.desktop.controller;

import com.prilelia.common.sync.SyncCallback;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.evernote.edam.type.Notebook;

import org.apache.commons.lang.StringUtils;

final class EvernoteCalendarSyncHandler implements SyncCallback {
    private NoteHelper owner;
    private Account account;
    private CalendarData store;

    EvernoteCalendarSyncHandler(NoteHelper owner, Account account, CalendarData store) {
        this.owner = owner;
        this.account = account;
        this.store = store;
    }

    @Override
    public boolean matches(Object o1, Object o2) {
        Notebook notebook = (Notebook) o1;
        Calendar calendar = (Calendar) o2;
        // StringUtils.equals is null-safe, so two null identifiers also count as a match.
        return StringUtils.equals(notebook.getGuid(), calendar.getIdurl());
    }

    @Override
    public void delete(Object o1) {
        // Here the argument is a stored Calendar, not a Notebook.
        store.deleteCalendar((Calendar) o1);
    }

    @Override
    public void update(Object o1, Object o2) {
        Notebook notebook = (Notebook) o1;
        Calendar calendar = (Calendar) o2;
        // Writes only when the names differ, so an unchanged notebook costs no save.
        if (!StringUtils.equals(notebook.getName(), calendar.getName())) {
            calendar.setName(notebook.getName());
            DatabaseAccess.getInstance().save(calendar);
        }
    }

    @Override
    public void add(Object o1) {
        Notebook notebook = (Notebook) o1;
        Calendar calendar = new Calendar();
        calendar.setFkAccount(account.getPk());
        calendar.setName(notebook.getName());
        // Storing the GUID in idurl is what lets matches pair this calendar with its notebook.
        calendar.setIdurl(notebook.getGuid());
        calendar.setColorR(95);
        calendar.setColorG(179);
        calendar.setColorB(54);
        calendar.setAccesslevel(Calendar.Accesslevel.READ);
        calendar.setCalendarType(Calendar.CalendarType.EVERNOTE);
        calendar.setSelected(true);
        DatabaseAccess.getInstance().save(calendar);
    }
}
