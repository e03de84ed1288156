/*
 * A loader hands entities one at a time to the caller.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.DbEntity;

/**
 * Receives each loaded entity instead of a result list.
 */
public interface EntityProcessor {
    void processEntity(DbEntity entity);
}
