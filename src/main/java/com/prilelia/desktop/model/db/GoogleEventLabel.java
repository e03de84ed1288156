/*
 * Persists one label of a calendar, tied to it by fkCalendar, with a label id, display name,
 * background colour as an int, a sort position and a legacy colour id. The pk is generated by the
 * database on insert. toString returns only the name, so lists or combo boxes that render objects
 * by toString show that text.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A named event colour (label) of a Google calendar.
 */
@Entity
public class GoogleEventLabel implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkCalendar;
    public String labelId;
    public String name;
    public int backgroundColor;
    /**
     * Only an int position; this class does not break ties between equal values.
     */
    public int sortOrder;
    public String legacyColorId;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkCalendar() {
        return fkCalendar;
    }

    public void setFkCalendar(int fkCalendar) {
        this.fkCalendar = fkCalendar;
    }

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getLegacyColorId() {
        return legacyColorId;
    }

    public void setLegacyColorId(String legacyColorId) {
        this.legacyColorId = legacyColorId;
    }

    /**
     * Returns name unchanged, so a label with no name yields null here.
     */
    @Override
    public String toString() {
        return name;
    }

}
