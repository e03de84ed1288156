/*
 * IcsImporter calls it once after each saved event, series before exceptions.
 */
package com.prilelia.desktop.persistency.icsimport;

/**
 * Told about each event an import has stored.
 */
public interface ImportProgressListener {
    void onEventImported();
}
