/*
 * Completes a Graph browser login for a tasks account. It creates the Graph tasks account from the
 * returned email and tokens, and saves the given account through the task manager when one was
 * passed. It then registers a one-shot GraphSyncDoneListener and starts a manual sync, so
 * runAfterLogin runs after the first change notification.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Office365BrowserLoginGraphAPIController;
import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.TaskManager;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import javafx.scene.layout.Pane;
import javafx.stage.Window;

final class TasksOffice365GraphLoginController extends Office365BrowserLoginGraphAPIController {
    private TasksAccount account;
    /**
     * Package-visible so GraphSyncDoneListener can run it once the sync reports a change.
     */
    final Runnable runAfterLogin;

    TasksOffice365GraphLoginController(ViewContext viewContext, Runnable onFinished, Window window,
                                       String customerTenantId, Pane webView, String loginHint,
                                       TasksAccount account, Runnable runAfterLogin) {
        super(viewContext, onFinished, window, null, null, loginHint);
        this.account = account;
        this.runAfterLogin = runAfterLogin;
    }

    @Override
    public final void onAccountReceived(TokenResponse tokenResponse, String email) {
        AccountRepository.getInstance(this.programSettings.bundle).createGraphTasksAccount(
                email, tokenResponse, this.programSettings, this.account);

        // The account may be null. Then only the repository call above runs, and nothing is saved
        // to the task manager.
        if (this.account != null) {
            TaskManager taskManager = this.programSettings.settings.getTaskManager();
            taskManager.accounts.getItems().save(this.account);
        }

        programSettings.actionsManager.getChangeNotifier().addListener(new GraphSyncDoneListener(this));
        programSettings.actionsManager.startSync(true, SyncType.SYNC_MANUAL);
    }

}
