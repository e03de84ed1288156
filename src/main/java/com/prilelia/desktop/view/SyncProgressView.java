/*
 * Registers itself as a listener of the calendar sync and turns some callbacks into lines: each
 * synced calendar's title, progress messages, upload notices, wrong-password notices and the first
 * write-behind error. Every other callback is ignored. Lines are added on the FX thread, and when
 * the sync ends the view passes itself to the finish listener, which the sync window uses to count
 * it as done.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.controller.SyncFlag;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.GoogleCalendarSync;
import com.prilelia.desktop.network.SyncListener;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.custom.FormBuilder;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Progress pane of a calendar sync: a line per synced calendar and per progress message; the sync
 * window is told when the sync has finished.
 */
public class SyncProgressView extends BasePaneRowsVBox implements SyncListener {

    private final FormBuilder messages;

    private final SyncFinishListener finishListener;

    public SyncProgressView(GoogleCalendarSync calendarSync, ResourceBundle bundle, SyncFinishListener finishListener,
                            ViewContext context) {
        super(bundle);
        this.finishListener = finishListener;
        getStyleClass().add("sync-view-single");
        paneRows.addTitle(bundle.getString("calendars"));
        VBox vBox = new VBox(paneRows.container.getSpacing());
        paneRows.addRow(vBox);
        messages = new FormBuilder(vBox);
        // Each new line grows the box, and scrolling the pane to the bottom then keeps the newest
        // line in view.
        vBox.heightProperty().addListener((observable, oldValue, newValue) -> vboxScrollpane.setVvalue(1.0));
        // Registered last, after the message box exists, so callbacks always find messages set.
        calendarSync.addSyncListener(this);
    }

    private void addMessage(String text) {
        // Queued with runLater so the label is added on the FX thread whichever thread the sync
        // calls from; queued lines keep their order.
        Platform.runLater(() -> messages.addNode(new Label(text)));
    }

    @Override
    public void syncProgress(Calendar calendar) {
        addMessage(calendar.getDisplayTitle());
    }

    @Override
    public void syncProgress(Event event) {
    }

    @Override
    public void downloadingCalendarList(List<Calendar> calendars, Account account) {
    }

    @Override
    public void calendarRemoved(Calendar calendar) {
    }

    @Override
    public void calendarAdded(Calendar calendar) {
    }

    @Override
    public void syncStarted(String calendar, SyncType syncType) {
    }

    @Override
    public void syncFinished(boolean success, String firstWriteBehindError, boolean justDefaultCalendars,
                             Exception dataStoreWriteBehind, boolean duringLogin, Object executer, SyncFlag... syncFlags) {
        // With no error string, no line is added.
        if (firstWriteBehindError != null) {
            addMessage(firstWriteBehindError);
        }
        // Also queued, so it runs after the error line queued just above; the finish listener is
        // told whatever the success flag says.
        Platform.runLater(() -> finishListener.finished(this));
    }

    public void wrongPassword(Account account) {
        // The localized text from wrongpassword is followed by a colon and the account name.
        addMessage(resourceBundle.getString("wrongpassword") + ": " + account.getName());
    }

    @Override
    public void wrongPassword(TasksAccount tasksAccount) {
    }

    @Override
    public void syncProgressMsg(String message) {
        addMessage(message);
    }

    @Override
    public void syncProgress(GTasksList taskList) {
    }

    @Override
    public void downloadingColors(Account account) {
    }

    @Override
    public void uploadingChanges(Account account) {
        addMessage(resourceBundle.getString("uploadingchanges") + ": " + account.getName());
    }
}
