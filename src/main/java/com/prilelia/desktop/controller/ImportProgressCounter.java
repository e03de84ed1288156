/*
 * Counts events as an ICS import reports them and shows the running total in the progress dialog's
 * first label.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.ProgressDialog;
import com.prilelia.desktop.persistency.icsimport.ImportProgressListener;

import javafx.application.Platform;

final class ImportProgressCounter implements ImportProgressListener {
    private final ICSImportController controller;
    /**
     * A single-element array shared with the creator, so the creator can still read the total
     * after the import.
     */
    private final int[] counter;
    private final ProgressDialog dialog;

    ImportProgressCounter(ICSImportController controller, final int[] counter, final ProgressDialog dialog) {
        this.controller = controller;
        this.counter = counter;
        this.dialog = dialog;
    }

    @Override
    public void onEventImported() {
        // increase
        counter[0]++;
        // The count is increased on the caller's thread and read later on the FX thread, so the
        // label may already show a higher total.
        Platform.runLater(() -> dialog.getLabel1().setText("Events: " + counter[0]));
    }
}
