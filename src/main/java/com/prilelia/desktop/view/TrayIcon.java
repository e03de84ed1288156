/*
 * Constructing it adds an icon to the system tray only when the trayicon property is true, the
 * tray is supported and the bundled icon image loads. In every other case it leaves the icon null,
 * so remove does nothing. AWT calls the menu and mouse listeners on its own thread, so each of
 * them hands the work to the FX thread with Platform.runLater.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The program's icon in the system tray while "trayicon" is set and the system has a tray: a
 * double click shows the window again, its menu shows the window or quits. image stays null
 * without a tray.
 */
public class TrayIcon implements TrayIconHandler {

    public Image image;

    private java.awt.TrayIcon trayIcon;

    public TrayIcon(WindowController window, Scene scene) {
        if (!PropertyUtils.getBooleanProperty("trayicon", false) || !SystemTray.isSupported()) {
            return;
        }
        try (InputStream in = getClass().getResourceAsStream("/com/prilelia/desktop/controller/appicon.png")) {
            // A missing resource gives a null stream, and ImageIO.read returns null when no reader
            // fits; both end here without an icon.
            image = in == null ? null : ImageIO.read(in);
            if (image == null) {
                return;
            }
            PopupMenu menu = new PopupMenu();
            MenuItem open = new MenuItem("Open");
            open.addActionListener(event -> show(scene));
            MenuItem quit = new MenuItem("Quit");
            quit.addActionListener(event -> Platform.runLater(() -> {
                // The window gets the scene back and the icon is removed before the FX platform
                // exits.
                window.setScene(scene);
                remove();
                Platform.exit();
            }));
            menu.add(open);
            menu.add(quit);
            trayIcon = new java.awt.TrayIcon(image, "PrileLia", menu);
            trayIcon.setImageAutoSize(true);
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        show(scene);
                    }
                }
            });
            SystemTray.getSystemTray().add(trayIcon);
        } catch (java.io.IOException | AWTException e) {
            Logger.getGlobal().warning("No tray icon: " + e);
            image = null;
        }
    }

    private static void show(Scene scene) {
        Platform.runLater(() -> {
            // The scene must sit in a Stage; the cast fails otherwise.
            Stage stage = (Stage) scene.getWindow();
            stage.show();
            stage.toFront();
        });
    }

    @Override
    public void remove() {
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
            trayIcon = null;
        }
    }
}
