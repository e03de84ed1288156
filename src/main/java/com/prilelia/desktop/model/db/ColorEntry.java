/*
 * Stores one colour of an account's server palette as a database row: the account, an entry type,
 * the server's colorId, and background and foreground colours held as ints.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A colour an account's server defines under an id. type 0 is an event background colour,
 * others are foreground entries.
 */
@Entity
public class ColorEntry implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkAccount;
    public int type;
    /**
     * The id as the server gives it; together with fkAccount and type it identifies the entry.
     */
    public String colorId;
    /**
     * Both colours are stored per row, whatever the type.
     */
    public int backgroundcolor;
    public int foregroundcolor;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getColorId() {
        return colorId;
    }

    public void setColorId(String colorId) {
        this.colorId = colorId;
    }

    public int getBackgroundcolor() {
        return backgroundcolor;
    }

    public void setBackgroundcolor(int backgroundcolor) {
        this.backgroundcolor = backgroundcolor;
    }

    public int getForegroundcolor() {
        return foregroundcolor;
    }

    public void setForegroundcolor(int foregroundcolor) {
        this.foregroundcolor = foregroundcolor;
    }

}
