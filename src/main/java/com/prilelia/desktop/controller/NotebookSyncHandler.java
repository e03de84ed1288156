/*
 * Keeps local NoteBook rows for one account in step with Evernote notebooks through the
 * SyncCallback methods. matches compares the notebook GUID with the stored identifier, and update
 * copies a changed name into the title. add creates a book, and delete removes a book together
 * with its notes.
 */
package com.prilelia.desktop.controller;

import com.prilelia.common.sync.SyncCallback;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Note;
import com.prilelia.desktop.model.db.NoteBook;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.evernote.edam.type.Notebook;

import app.color.ColorUtils;

import org.apache.commons.lang.StringUtils;

final class NotebookSyncHandler implements SyncCallback {
    private NoteHelper owner;
    private Account account;

    NotebookSyncHandler(NoteHelper owner, Account account) {
        this.owner = owner;
        this.account = account;
    }

    @Override
    public boolean matches(Object o1, Object o2) {
        Notebook notebook = (Notebook) o1;
        NoteBook book = (NoteBook) o2;
        return StringUtils.equals(notebook.getGuid(), book.getIdentifier());
    }

    @Override
    public void delete(Object o1) {
        NoteBook book = (NoteBook) o1;
        // Notes whose fkNoteBook equals the book's key are deleted first, so none is left pointing
        // at the removed book.
        DatabaseAccess.getInstance().deleteWhere("fkNoteBook=?", Note.class, String.valueOf(book.getPk()));
        DatabaseAccess.getInstance().delete(book);
    }

    @Override
    public void update(Object o1, Object o2) {
        Notebook notebook = (Notebook) o1;
        NoteBook book = (NoteBook) o2;
        // The title is saved only when it differs from the notebook name.
        if (!StringUtils.equals(notebook.getName(), book.getTitle())) {
            book.setTitle(notebook.getName());
            DatabaseAccess.getInstance().save(book);
        }
    }

    @Override
    public void add(Object o1) {
        Notebook notebook = (Notebook) o1;
        NoteBook book = new NoteBook();
        book.setFkAccount(account.getPk());
        book.setIdentifier(notebook.getGuid());
        book.setTitle(notebook.getName());
        // This is the same green (95, 179, 54) that the calendar handler gives new calendars.
        book.setColor(ColorUtils.rgb(95, 179, 54));
        DatabaseAccess.getInstance().save(book);
    }
}
