/*
 * Persists a search keyword with its sort position, the event fields (title, location,
 * description) it is matched against and a string of excluded calendar pks. getFilteredFkCalendars
 * parses that string on every call through PropertyUtils.parseIntegerSet, so a new fkCalendars
 * value takes effect at once. _fkCalendarNames is not stored in the table, but its getter and
 * setter let it travel in JSON. KeywordComparator orders these objects by sortOrder and then pk.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A word searched in event titles, locations or descriptions; its KeywordActions apply to the
 * events that contain it. fkCalendars lists the calendars (";"-joined pks) it does not apply to.
 */
@Entity
public class Keyword implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public String name;
    public int sortOrder;
    public String fkCalendars;
    /**
     * Starts true, so a new keyword matches titles until changed; location and description start
     * false.
     */
    public boolean searchTitle = true;
    public boolean searchLocation;
    public boolean searchDescription;
    @Transient
    public String _fkCalendarNames;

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

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getFkCalendars() {
        return fkCalendars;
    }

    public void setFkCalendars(String fkCalendars) {
        this.fkCalendars = fkCalendars;
    }

    public boolean isSearchTitle() {
        return searchTitle;
    }

    public void setSearchTitle(boolean searchTitle) {
        this.searchTitle = searchTitle;
    }

    public boolean isSearchLocation() {
        return searchLocation;
    }

    public void setSearchLocation(boolean searchLocation) {
        this.searchLocation = searchLocation;
    }

    public boolean isSearchDescription() {
        return searchDescription;
    }

    public void setSearchDescription(boolean searchDescription) {
        this.searchDescription = searchDescription;
    }

    /**
     * The calendar pks of fkCalendars.
     */
    @JsonIgnore
    public Set<Integer> getFilteredFkCalendars() {
        return PropertyUtils.parseIntegerSet(fkCalendars);
    }

    /**
     * The names of the calendars in fkCalendars as a JSON array, used only in exported files.
     */
    public String get_fkCalendarNames() {
        return _fkCalendarNames;
    }

    public void set_fkCalendarNames(String fkCalendarNames) {
        this._fkCalendarNames = fkCalendarNames;
    }

    @Override
    public String toString() {
        return name;
    }

}
