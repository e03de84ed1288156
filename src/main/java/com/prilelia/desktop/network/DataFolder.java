package com.prilelia.desktop.network;

import java.io.File;

/**
 * A folder that holds the program's data, such as its database.
 */
public final class DataFolder {
    public final File directory;

    public DataFolder(File directory) {
        this.directory = directory;
    }
}
