/*
 * Links one contact (fkContact, from ContactSubobject) to one contact group through the group's
 * key in fkContactGroup, one row per membership.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;

/**
 * Membership of a contact in a contact group.
 */
@Entity
public class ContactInGroup extends ContactSubobject {

    public int fkContactGroup;

    public int getFkContactGroup() {
        return fkContactGroup;
    }

    public void setFkContactGroup(int fkContactGroup) {
        this.fkContactGroup = fkContactGroup;
    }

}
