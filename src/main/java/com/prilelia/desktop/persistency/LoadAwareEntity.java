/*
 * A single callback, hasLoaded, through which an entity learns its row is fully populated.
 */
package com.prilelia.desktop.persistency;

/**
 * Told after all columns of a loaded row are set.
 */
public interface LoadAwareEntity {
    void hasLoaded();
}
