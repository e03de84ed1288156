/*
 * Plain filter holder with no logic; the int default 0 of fkNoteBook already means all notebooks.
 */
package com.prilelia.desktop.model.db;

/**
 * Which notes a note list shows: those containing searchText, of one notebook (fkNoteBook, 0 for
 * all).
 */
public class NoteQuery {
    public String searchText;
    public int fkNoteBook;
}
