/*
 * Passed to TrayIcon, whose Quit entry calls setScene before the platform exits.
 */
package com.prilelia.desktop.view;

import javafx.scene.Scene;

/**
 * The main window as the tray icon and the application see it.
 */
public interface WindowController {

    void refresh();

    void close();

    boolean isShowing();

    void setScene(Scene scene);
}
