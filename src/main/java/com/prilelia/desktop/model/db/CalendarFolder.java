/*
 * Groups calendars for the calendar list as a database row with a name, calbarName, colour,
 * selection flag and sort position. Membership is kept as one string of calendar pks, and
 * getCalendarPksSet turns it into integers whenever it is read.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A group of calendars in the calendar list; calendarPks holds their ";"-joined pks.
 */
@Entity
public class CalendarFolder implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public String name;
    public String calbarName;
    /**
     * The whole colour is one int here, unlike Calendar's separate R/G/B fields.
     */
    public int color;
    /**
     * New folders start selected.
     */
    public boolean selected = true;
    public String calendarPks;
    public int sortOrder;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCalbarName() {
        return calbarName;
    }

    public void setCalbarName(String calbarName) {
        this.calbarName = calbarName;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCalendarPks() {
        return calendarPks;
    }

    public void setCalendarPks(String calendarPks) {
        this.calendarPks = calendarPks;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Set<Integer> getCalendarPksSet() {
        // Parsed again from calendarPks on every call; to change membership, store a new joined
        // string in calendarPks.
        return PropertyUtils.parseIntegerSet(calendarPks);
    }

    @Override
    public String toString() {
        // Returns the raw name, which may be null.
        return name;
    }

}
