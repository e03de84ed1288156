/*
 * Holds one stored note as public fields with bean-style accessors. pk is assigned by the database
 * on insert, and fkNoteBook holds the pk of the NoteBook row the note belongs to. deleted is only
 * a flag kept in the row. Readers that list notes have to check it themselves, because nothing
 * here filters on it. toString returns the title, so any list or box that renders entries by
 * toString shows note titles.
 */
package com.prilelia.desktop.model.db;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A note of a notebook (NoteBook) of a notes account.
 */
@Entity
public class Note implements DbEntity {

    /**
     * With IDENTITY the database chooses the pk on insert, so a Note that has not been saved still
     * holds the int default 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkNoteBook;
    public String identifier;
    public String title;
    public String content;
    public Date created;
    public Date updated;
    /**
     * Only a stored flag; the note's other columns stay filled when it is set.
     */
    public boolean deleted;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkNoteBook() {
        return fkNoteBook;
    }

    public void setFkNoteBook(int fkNoteBook) {
        this.fkNoteBook = fkNoteBook;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Returns the title as stored, so a note without a title yields null here.
     */
    @Override
    public String toString() {
        return title;
    }

}
