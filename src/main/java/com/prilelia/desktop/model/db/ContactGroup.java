/*
 * Stores one contact group of an account as a database row with its server identifier, title, sync
 * fields and the server's group type. A transient flag marks groups that come from the platform.
 * Groups sort by title, ignoring case; toString shows the title.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * A contact group (label) of a contacts account; systemGroup holds the server's group type.
 */
@Entity
public class ContactGroup implements DbEntity, Comparable<ContactGroup> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkAccount;
    public String identifier;
    public String title;
    public String content;
    public String updated;
    public String systemGroup;
    /**
     * A sync marker kept as an opaque string and not read here.
     */
    public String syncState;
    @Transient
    public boolean _isMacOSGroup;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getSystemGroup() {
        return systemGroup;
    }

    public void setSystemGroup(String systemGroup) {
        this.systemGroup = systemGroup;
    }

    public String getSyncState() {
        return syncState;
    }

    public void setSyncState(String syncState) {
        this.syncState = syncState;
    }

    @Override
    public int compareTo(ContactGroup o) {
        // A null title sorts as "", so untitled groups come first. "family" sorts before
        // "Friends", and two titles that differ only in case compare as equal, so a TreeSet of
        // groups keeps only one of them.
        return StringUtils.defaultString(title).compareToIgnoreCase(StringUtils.defaultString(o.title));
    }

    @Override
    public String toString() {
        // Returns the raw title, which may be null.
        return title;
    }

}
