/*
 * Entities list, by name, the columns a save leaves out; the TreeSet keeps the names sorted.
 */
package com.prilelia.desktop.persistency;

import java.util.TreeSet;

/**
 * An entity whose save leaves the named columns unchanged.
 */
public interface SkipColumnsEntity {
    TreeSet<String> getSkipColumnsOnSave();
}
