/*
 * Holds one DbProperty in a public final field, so a setting written early can be kept until it
 * can be stored.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.DbProperty;

/**
 * A setting written before the database was open.
 */
public class PendingProperty {
    public final DbProperty property;

    public PendingProperty(DbProperty property) {
        this.property = property;
    }
}
