/*
 * Builds the system page and holds the static helpers it uses. These open the logs and data
 * folders in the desktop's file browser and move the database file aside. Blocking work, such as
 * opening a folder or resolving and testing an SSL host, runs on a new thread. Anything that
 * touches controls afterwards goes back through Platform.runLater. The database reset closes the
 * database, renames its file, then ends the program.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Controller;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.DatabaseFiles;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.custom.FormBuilder;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * System page: the logs and data folders, expert switches, the proxy, an SSL test and the reset of
 * the database.
 */
public class SettingsSystem extends BasePaneRowsVBox {

    public SettingsSystem(ViewContext viewContext) {
        super(viewContext.bundle);
        ResourceBundle bundle = viewContext.bundle;

        paneRows.addSectionHeader(bundle.getString("system"));
        // Both folder buttons share one row, 8 pixels apart.
        paneRows.addNodeAt(new HBox(8, FormBuilder.createButton(bundle.getString("showlogs"), e -> showLogsDirectory()),
                FormBuilder.createButton(bundle.getString("showdatafolder"), e -> showPrileLiaDirectory())), null, 0);
        paneRows.addNodeAt(FormBuilder.createButton(bundle.getString("proxy"),
                e -> DialogUtils.openDialog("Proxy", "/com/prilelia/desktop/controller/proxysetup.fxml", viewContext, true)), null, 0);

        paneRows.addSectionHeader(bundle.getString("expert"));
        // Unlike the plain check boxes, this one also gets a SettingsReloadListener built from
        // this page and the view context.
        paneRows.addNodeAt(Utils.createCheckBoxWithListener(bundle.getString("alldayeventsingmt"), "alldaygmt", false,
                new SettingsReloadListener(this, viewContext)), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("reportdeadlocks"), "gdlock", false), null, 0);

        paneRows.addSectionHeader(bundle.getString("ssltest"));
        TextField host = new TextField("www.google.com");
        SystemSSLTest sslTest = new SystemSSLTest();
        sslTest.setPrefRowCount(8);
        paneRows.addNodeAt(new HBox(8, host, FormBuilder.createButton(bundle.getString("test"), e -> {
            // Trimming keeps stray spaces from reaching the name lookup.
            String name = host.getText().trim();
            // The name lookup and the handshake run off the FX thread.
            new Thread(() -> {
                try {
                    // getByName throws UnknownHostException, an IOException, for a name it cannot
                    // resolve. A typo therefore lands in the catch and its message shows in the
                    // test area.
                    sslTest.checkSSLConnection(InetAddress.getByName(name));
                } catch (IOException ex) {
                    Platform.runLater(() -> sslTest.setText(ex.getLocalizedMessage()));
                }
            }).start();
        })), null, 0);
        paneRows.addNodeAt(sslTest, null, 0);

        paneRows.addSectionHeader(bundle.getString("resetdatabase"));
        paneRows.addNodeAt(FormBuilder.createButton(bundle.getString("resetdatabase"), e -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, bundle.getString("reallyresetdatabase"));
            Optional<ButtonType> result = alert.showAndWait();
            // Closing the dialog or choosing Cancel leaves the result empty or not OK, and nothing
            // happens.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // The database is closed before its file is renamed. Renaming a file that is still
                // open can fail on some platforms.
                DatabaseAccess.getInstance().close2();
                // The program ends; the next start makes a new database.
                resetDatabase(Controller::closeApp);
            }
        }), null, 0);
    }

    public static void showLogsDirectory() {
        openDirectory(Utils.getLogsDirectory());
    }

    public static void showPrileLiaDirectory() {
        openDirectory(Utils.getDataDirectory());
    }

    /**
     * A new thread is started for each call. Any failure is printed and then reported in an error
     * dialog naming the folder's path.
     */
    private static void openDirectory(File directory) {
        new Thread(() -> {
            try {
                Desktop.getDesktop().open(directory);
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> DialogUtils.showError(directory.getAbsolutePath()));
            }
        }).start();
    }

    /**
     * Moves the database aside (it is kept beside it, named with the current time), then runs
     * afterReset, which opens a new one.
     */
    public static void resetDatabase(Runnable afterReset) {
        // The new name is the database name plus a dash and the current time in milliseconds, so
        // repeated resets never collide.
        File db = new File(Utils.getDataDirectory(), DatabaseFiles.DATABASE_NAME);
        // A missing file still reaches afterReset. A failed rename shows an error and returns
        // before afterReset, so the program keeps running.
        if (db.exists() && !db.renameTo(new File(db.getParentFile(), DatabaseFiles.DATABASE_NAME + "-" + System.currentTimeMillis()))) {
            DialogUtils.showError(db.getAbsolutePath());
            return;
        }
        afterReset.run();
    }
}
