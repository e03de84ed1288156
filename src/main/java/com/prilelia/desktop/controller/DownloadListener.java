/*
 * startDownload receives the dialog controller and stopDownload takes nothing; implementations own
 * the download itself.
 */
package com.prilelia.desktop.controller;

/**
 * Runs the download the update dialog starts and stops.
 */
public interface DownloadListener {

    void startDownload(UpdateDialogController controller);

    void stopDownload();
}
