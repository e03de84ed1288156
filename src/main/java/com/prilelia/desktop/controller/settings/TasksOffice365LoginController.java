/*
 * Completes an Office 365 browser login for a tasks account. It creates the tasks account from the
 * returned email and tokens, and saves the given account through the task manager when one was
 * passed. It then registers a one-shot SyncDoneListener and starts a manual sync, so runAfterLogin
 * runs after the first change notification.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Office365BrowserLoginController;
import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.TaskManager;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import javafx.scene.layout.Pane;
import javafx.stage.Window;

final class TasksOffice365LoginController extends Office365BrowserLoginController {
    private TasksAccount account;
    /**
     * Package-visible so SyncDoneListener can run it once the sync reports a change.
     */
    final Runnable runAfterLogin;

    TasksOffice365LoginController(ViewContext viewContext, Runnable onFinished, Window window,
                                  String customerTenantId, Pane webView, String loginHint,
                                  TasksAccount account, Runnable runAfterLogin) {
        super(viewContext, onFinished, window, null, null,
               loginHint);
        this.account = account;
        this.runAfterLogin = runAfterLogin;
    }

    @Override
    public final void onAccountReceived(TokenResponse tokenResponse, String email) {
        AccountRepository.getInstance(this.programSettings.bundle).createOffice365TasksAccount(
                email, tokenResponse, this.programSettings, this.account);

        // With a null account only the repository call runs, and the task manager list is not
        // touched.
        if (this.account != null) {
            TaskManager taskManager = this.programSettings.settings.getTaskManager();
            taskManager.accounts.getItems().save(this.account);
        }

        // The listener is added before the sync starts, so it catches the first change the sync
        // reports.
        programSettings.actionsManager.getChangeNotifier().addListener(new SyncDoneListener(this));

        programSettings.actionsManager.startSync(true, SyncType.SYNC_MANUAL);
    }

}
