/*
 * Holds one constant name; the private constructor prevents instances.
 */
package com.prilelia.desktop.persistency;

/**
 * Names of the database inside the data folder.
 */
public final class DatabaseFiles {
    public static final String DATABASE_NAME = "prileliadb";

    private DatabaseFiles() {
    }
}
