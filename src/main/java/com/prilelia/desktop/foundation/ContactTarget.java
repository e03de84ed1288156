/*
 * Holds either a contact group or a contact email in public mutable fields; each constructor sets
 * one of them and leaves the other null.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.ContactEmail;
import com.prilelia.desktop.model.db.ContactGroup;

/**
 * Wraps either a ContactGroup or a ContactEmail.
 *
 */
public final class ContactTarget {

    public ContactTarget(ContactGroup group) {
        this.group = group;
    }

    public ContactTarget(ContactEmail email) {
        this.email = email;
    }

    public ContactGroup group;
    public ContactEmail email;
}
