/*
 * Process-wide holder of a single SyncItem. The one instance is created eagerly as a static final
 * field, so getInstance needs no locking. Every read and write of the item is synchronized on that
 * instance, so a thread always sees the item most recently set or cleared by another.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.network.calengooserver.localsync.SyncItem;

/**
 * The local sync server's current session: the item whose templates are being sent to the phone app.
 * Reset when the data it refers to goes away.
 */
public final class ServerSession {
    private static final ServerSession instance = new ServerSession();

    private SyncItem syncItem;

    public static ServerSession getInstance() {
        return instance;
    }

    public synchronized SyncItem getSyncItem() {
        return syncItem;
    }

    public synchronized void setSyncItem(SyncItem syncItem) {
        this.syncItem = syncItem;
    }

    /**
     * Same effect as setSyncItem(null); getSyncItem returns null afterwards.
     */
    public synchronized void reset() {
        syncItem = null;
    }
}
