/*
 * Completes a browser-based Google sign-in for a Google Tasks account. Like the mail variant, both
 * constructors pass a localized prompt naming a non-blank stored username, or null, and use that
 * username as the login hint. Once tokens and the signed-in address arrive, onAccountReceived
 * stores the address as username and name, saves the token data, marks the account as
 * GOOGLE_TASKS_NEW and saves it through DatabaseAccess. It then puts the account into the
 * TaskManager's observable account list, or reports an update if the account is already listed,
 * starts a manual sync and runs onFinished.
 */
package com.prilelia.desktop.controller;

import app.color.ColorUtils;
import com.prilelia.desktop.foundation.StringFormatter;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.GoogleCredentials;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.TaskManager;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.ObservableEntityList;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.Window;

import org.apache.commons.lang.StringUtils;

/**
 * Controller for logging in to a Google Tasks account.
 */
public class GoogleTasksLoginController extends GoogleBrowserLoginController {

    private TasksAccount account;

    public GoogleTasksLoginController(TasksAccount account, ViewContext programSettings, Window window) throws IOException {
        super(programSettings, null, window,
                StringUtils.isBlank(account.getUsername()) ?
                        null : StringFormatter.format(programSettings.bundle.getString("pleasesigninaccount"),
                                new Object[]{account.getUsername()}),
                null);
        this.account = account;
        applyUsernameHint(account);
    }

    /**
     * Same as the constructor above, plus a callback that runs after the sync has been started.
     */
    public GoogleTasksLoginController(TasksAccount account, ViewContext programSettings, Window window, Runnable onFinished) throws IOException {
        super(programSettings, onFinished, window,
                StringUtils.isBlank(account.getUsername()) ?
                        null : StringFormatter.format(programSettings.bundle.getString("pleasesigninaccount"), new Object[]{account.getUsername()}),
                null);
        this.account = account;
        applyUsernameHint(account);
    }

    private void applyUsernameHint(TasksAccount account) {
        if (account != null && !StringUtils.isBlank(account.getUsername())) {
            this.loginHint = account.getUsername();
        }
    }

    @Override
    protected final String getScopes() {
        return "https://www.googleapis.com/auth/tasks https://www.googleapis.com/auth/userinfo.email";
    }

    @Override
    protected final String[] getScopeList() {
        // Unlike the mail login, both the scope string and this list include the userinfo.email
        // scope.
        return new String[] { "https://www.googleapis.com/auth/tasks", "https://www.googleapis.com/auth/userinfo.email"};
    }

    @Override
    protected final void onAccountReceived(TokenResponse tokenResponse, String account) {
        Logger.getGlobal().log(Level.INFO, "Create task account.");
        // Update the account.
        this.account.setUsername(account);
        this.account.setName(account);

        this.account.setOauth2accesstoken(tokenResponse.accessToken, new ColorUtils());
        // The expiry is moved 10 seconds ahead of the server's lifetime; for expiresIn 3600 it
        // lands 3,590 seconds from now.
        this.account.setOauth2expireson(new Date(new Date().getTime()+(tokenResponse.expiresIn-10)*1000L));
        // The stored value is the enum's ordinal, so the order of KeyVersion constants matters.
        this.account.setOauth2keyversion(GoogleCredentials.KeyVersion.V1.ordinal());
        this.account.setOauth2refreshtoken(tokenResponse.refreshToken, new ColorUtils());
        this.account.setOauth2tokentype(tokenResponse.tokenType);

        // The account type is set before saving, so the stored row already carries it.
        this.account.setAccountType(TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW);

        DatabaseAccess.getInstance().save(this.account);
        // The TaskManager comes from the CalendarData instance for this controller's resources and
        // actions manager, so the in-memory account list matches what was just saved.
        TaskManager tm = CalendarData.getInstance(resources,
                programSettings.actionsManager).getTaskManager();
        ObservableEntityList accounts = tm.accounts.getItems();
        // contains uses the account's equals; signing in again to an account that is already
        // listed triggers notifyUpdated instead of adding a duplicate entry.
        if (!accounts.contains(this.account)) {
            accounts.add(this.account);
        } else {
            accounts.notifyUpdated(this.account);
        }
        // Synchronize again.
        programSettings.actionsManager.sync(true, SyncType.SYNC_MANUAL);
        if (onFinished != null) { onFinished.run(); }

    }
}
