/*
 * Implemented by TrayIcon, whose remove takes its icon off the tray.
 */
package com.prilelia.desktop.view;

/**
 * The icon of the program in the system tray.
 */
public interface TrayIconHandler {

    void remove();
}
