/*
 * Package-private, so only code in this package can use these values.
 */
package com.prilelia.desktop.controller;

/**
 * What the update dialog's download button does next.
 */
enum ButtonDownloadStatus {
    DOWNLOAD,
    STOP
}
