/*
 * Writes the outcome of a push-server check into a checkbox label. If the check failed, the label
 * shows the localized error message. If it succeeded, the code tries to connect when no connection
 * is up yet, then reports whether a connection exists.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.push.AppInitializer;
import com.prilelia.push.ResultCallback;

import java.util.ResourceBundle;

import javafx.scene.control.CheckBox;

final class PushSyncStatusCallback implements ResultCallback {
    private final SettingsListViewSyncOptions options;
    private final CheckBox checkBox;
    private final ResourceBundle bundle;

    @Override
    public final void onResult(Throwable throwable) {
        StringBuilder text;
        if (throwable != null) {
            text = new StringBuilder(this.bundle.getString("pushsync")).append(" (Error: ").append(throwable.getLocalizedMessage()).append(")");
            this.checkBox.setText(text.toString());
        } else {
            boolean connected = AppInitializer.isConnected();
            if (!connected) {
                try {
                    // A failed connect attempt is only printed; the state is read again
                    // afterwards, so the label then reads not connected.
                    AppInitializer.connect();
                } catch (Exception e) {
                    Exception ex = e;
                    ex.printStackTrace();
                }
            }

            boolean connectedNow = AppInitializer.isConnected();
            // After a successful check and connect, the label reads the bundle's pushsync text
            // followed by (server reachable, connected).
            text = (new StringBuilder(this.bundle.getString("pushsync"))).append(" (server reachable, ");
            String state;
            if(connectedNow) {
                state = "connected";
            } else {
                state = "not connected";
            }
            String label = text.append(state).append(")").toString();
            this.checkBox.setText(label);
        }
    }

    PushSyncStatusCallback(SettingsListViewSyncOptions options, CheckBox checkBox, ResourceBundle bundle) {
        this.options = options;
        this.checkBox = checkBox;
        this.bundle = bundle;
    }
}
