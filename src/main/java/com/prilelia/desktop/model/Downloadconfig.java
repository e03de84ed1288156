/*
 * Two sync modes; isDownload is true only for DOWNLOAD_VISIBLE.
 */
package com.prilelia.desktop.model;

/**
 * Whether a calendar is downloaded (and shown) on sync.
 */
public enum Downloadconfig {
    DOWNLOAD_VISIBLE, NO_DOWNLOAD_INVISIBLE;

    public boolean isDownload() {
        return this == DOWNLOAD_VISIBLE;
    }
}
