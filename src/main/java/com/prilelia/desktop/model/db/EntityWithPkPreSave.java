/*
 * Single-method hook; implementers hold whatever state preSave prepares.
 */
package com.prilelia.desktop.model.db;

/**
 * An entity that prepares its fields right before DatabaseAccess stores it.
 */
public interface EntityWithPkPreSave {
    void preSave();
}
