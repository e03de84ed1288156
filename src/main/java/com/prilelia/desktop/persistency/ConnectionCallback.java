/*
 * The callback receives the open connection and runs its work on it.
 */
package com.prilelia.desktop.persistency;

import java.sql.Connection;

/**
 * Work done inside one transaction of DatabaseAccess.runTransaction.
 */
public interface ConnectionCallback {
    void runInTransaction(Connection connection);
}
