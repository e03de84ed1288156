/*
 * Acts as a sync listener that shows the progress of a task sync as a growing, auto-scrolled
 * column of text labels. Only the task-list progress, free-text message, task-account
 * wrong-password and sync-finished callbacks do anything; the calendar, event, color and upload
 * callbacks are empty. Each label is added through Platform.runLater, so the callbacks may come
 * from any thread. When the sync finishes the view passes itself to the SyncFinishedCallback given
 * at construction.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.controller.SyncFlag;
import com.prilelia.desktop.controller.settings.SettingsTaskAccountsController;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.SyncListener;
import com.prilelia.desktop.view.SyncFinishedCallback;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.custom.FormBuilder;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.jetbrains.annotations.NotNull;

public class SyncTasksProgressView extends BasePaneRowsVBox implements SyncListener {

    /**
     * Wraps the inner VBox that receives one label per progress message, in arrival order.
     */
    private final FormBuilder labelContainer;

    private ViewContext paneContext;

    private SyncFinishedCallback progressCallback;

    public SyncTasksProgressView(ViewContext paneContext, SyncFinishedCallback progressCallback) {
        super(paneContext.bundle);
        this.paneContext = paneContext;
        this.progressCallback = progressCallback;
        this.getStyleClass().add("sync-view-single");

        paneRows.addTitle(paneContext.bundle.getString("tasks"));

        /*
         * label container
         */
        VBox vBox = new VBox(paneRows.container.getSpacing());
        paneRows.addRow(vBox);
        labelContainer = new FormBuilder(vBox);

        // keep the scroll position at the newest message
        vBox.heightProperty().addListener((observable, oldValue, newValue) -> {
            // Setting the scroll value to 1.0 on every height change keeps the newest label, at
            // the bottom, in view.
            vboxScrollpane.setVvalue(1.0);
        });
    }

    @Override
    public void syncProgress(Calendar calendar) {

    }

    @Override
    public void syncProgress(Event calendar) {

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
    public void syncFinished(boolean success, String firstWriteBehindError, boolean justDefaultCalendars, Exception dataStoreWriteBehind, boolean duringLogin, Object executer, SyncFlag... syncFlags) {
        // Called directly on the notifying thread, not through Platform.runLater, so the callback
        // must handle being off the FX thread.
        progressCallback.finished(this);
    }

    public void wrongPassword(Account account) {

    }

    @Override
    public void wrongPassword(TasksAccount tasksAccount) {
        Platform.runLater(() -> {
            // The label is added before the editor opens, so the account name stays listed after
            // the editor is closed.
            labelContainer.addNode(new Label(paneContext.bundle.getString("wrongpassword") + ": " + tasksAccount.getName()));

            // Needs the view to still be in a scene when this runs, because the editor is opened
            // on its window; the window of an automatic sync is shown now. Nothing happens after
            // editing finishes.
            Window window = this.getScene().getWindow();
            // The stage is shown only if it is hidden, so calling this for several accounts does
            // not reshow a visible window.
            if (!window.isShowing() && window instanceof Stage) {
                ((Stage) window).show();
            }
            SettingsTaskAccountsController.onEditAccount(tasksAccount, paneContext, window, () -> {
            });
        });
    }

    @Override
    public void syncProgressMsg(String message) {
        Platform.runLater(() -> {
            // The message text is shown as given, one label per call.
            labelContainer.addNode(new Label(message));
        });

    }

    @Override
    public void syncProgress(@NotNull GTasksList tasklist) {
        Platform.runLater(() -> {
            // Adds a label made of the localized "synctasks" and "tasklist" strings followed by
            // the list name, for example "Sync tasks: Task list Groceries".
            labelContainer.addNode(
                    new Label(paneContext.bundle.getString("synctasks") + ": " + paneContext.bundle.getString("tasklist") + " " + tasklist.getName()));
        });

    }

    @Override
    public void downloadingColors(Account account) {

    }

    @Override
    public void uploadingChanges(Account account) {

    }
}
