/*
 * Builds the sync options page. Each time the page is shown, it asks the push server for its state
 * and updates the push sync box from the answer. The push sync box sits as a sub-item under the
 * quick sync box.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.BooleanPreference;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.ViewContext;
import com.prilelia.push.AppInitializer;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;

/**
 * Sync options page: when the program syncs, and push sync with the state of the push server.
 */
public class SettingsListViewSyncOptions extends BasePaneRowsVBox implements ViewAppearListener {

    private final ResourceBundle bundle;
    /**
     * Kept in a field so viewWillAppear can hand this same box to each status callback.
     */
    private final CheckBox checkPushSync;

    public SettingsListViewSyncOptions(ViewContext viewContext) {
        super(viewContext.bundle);
        bundle = viewContext.bundle;

        paneRows.addSectionHeader(bundle.getString("sync"));
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("syncatstartup"), "autosyncstartup", true), null, 0);
        checkPushSync = Utils.createCheckBox(bundle.getString("pushsync"), "syncquicksyncpush", false);
        paneRows.addCheckBoxWithSubItems(bundle.getString("quicksync"), new BooleanPreference("syncquicksync", true),
                sub -> sub.addNodeAt(checkPushSync, null, 0), null);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("synconlywifi"), "synconlywifi", false), null, 0);
        // Numeric choice row for the syncgraphyear key.
        paneRows.addNodeAt(Utils.createNumericChoiceRow(bundle.getString("syncgraphyears"), "syncgraphyear", 2, 1, 5), null, 0);
    }

    /**
     * Each time the page is shown, the push server is asked for its state, which the push sync
     * box then shows.
     */
    @Override
    public void viewWillAppear() {
        // A new callback is made for every showing, so answers to earlier showings each hold their
        // own.
        PushSyncStatusCallback callback = new PushSyncStatusCallback(this, checkPushSync, bundle);
        // Platform.runLater moves the result onto the FX thread, whatever thread checkServer
        // answers on, before the callback touches controls.
        AppInitializer.checkServer(throwable -> Platform.runLater(() -> callback.onResult(throwable)));
    }
}
