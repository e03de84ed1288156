/*
 * An unchecked exception that ends a sync, carrying the account it concerns, or null when thrown
 * without one; its message is always "Sync aborted".
 */
package com.prilelia.desktop.foundation;

/**
 * A sync was stopped, for example because the account needs to be signed in again.
 */
public class SyncAbortedException extends RuntimeException {
    public final Object account;

    public SyncAbortedException() {
        this(null);
    }

    public SyncAbortedException(Object account) {
        super("Sync aborted");
        this.account = account;
    }
}
