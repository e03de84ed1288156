/*
 * The reason a sync started; it reaches listeners through syncStarted.
 */
package com.prilelia.desktop.network;

/**
 * What started a sync: the user, the timer, the program start, a floating window, a push
 * notification, or an upload of local changes only.
 */
public enum SyncType {
    SYNC_MANUAL, SYNC_TIMED, SYNC_ON_STARTUP, SYNC_UPLOAD_ONLY, SYNC_FLOAT, SYNC_PUSH
}
