/*
 * One stored notebook. Its pk is assigned by the database, fkAccount holds the pk of the owning
 * account, and Note rows point back here through their fkNoteBook.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A notebook of a notes account; it is shown as a calendar.
 */
@Entity
public class NoteBook implements DbEntity {

    /**
     * IDENTITY key: the database fills pk on insert, and an unsaved NoteBook holds 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkAccount;
    public String identifier;
    public String title;
    /**
     * The notebook's colour as a plain int, stored and returned without any range check here.
     */
    public int color;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkAccount() {
        return fkAccount;
    }

    public void setFkAccount(int fkAccount) {
        this.fkAccount = fkAccount;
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

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

}
