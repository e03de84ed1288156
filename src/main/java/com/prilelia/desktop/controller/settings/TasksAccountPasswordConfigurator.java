/*
 * Prepares a change-password dialog controller for a tasks account. It prefills the username and
 * stored password. It installs a check that tries a load from the server with the candidate
 * password and allows saving only if that succeeds. It also installs a save step that sets the new
 * password on the account and saves it through the task manager's account list.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.common.http.HttpStatusException;
import com.prilelia.desktop.foundation.ControllerCallback;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.tasks.ParseContext;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import app.color.ColorUtils;

final class TasksAccountPasswordConfigurator implements ControllerCallback {
    private ViewContext programSettings;
    private TasksAccount account;

    TasksAccountPasswordConfigurator(ViewContext programSettings, TasksAccount account) {
        this.programSettings = programSettings;
        this.account = account;
    }

    @Override
    public final void configureController(Object o) {
        ChangePasswordController controller = (ChangePasswordController) o;
        controller.setProgramSettings(this.programSettings);
        controller.setUsernamePassword(this.account.getUsername(), this.account.getPassword(new ColorUtils()));
        TasksAccount checkedAccount = this.account;
        ViewContext checkSettings = this.programSettings;
        // Returns true only when the trial load with the candidate password finishes without an
        // exception. Each failure prints the stack trace, shows a dialog and returns false, so the
        // password is not saved.
        controller.setCanSaveCheckListener((password) -> {
                           try {
                              (new ParseContext(checkedAccount.getUsername(), password, checkedAccount.getUrl(), checkedAccount.getAccountSubType(), checkedAccount.isIgnoreSSLHostProblems(), checkSettings.settings)).load(0);
                           } catch (HttpStatusException e) {
                              e.printStackTrace();
                              // A 401 status gets the localized wrong-password text. Any other
                              // HTTP status, and any other exception below, shows the exception
                              // dialog instead.
                              if (e.statusCode == 401) {
                                 DialogUtils.showError(checkSettings.bundle.getString("wrongpwdmsg"));
                              } else {
                                 DialogUtils.showException(e);
                              }

                              return false;
                           } catch (Exception e) {
                              e.printStackTrace();
                              DialogUtils.showException(e);
                              return false;
                           }
           return true;
        });
        TasksAccount changedAccount = this.account;
        ViewContext changeSettings = this.programSettings;
        controller.setPasswordChangedListener((password) -> {
                   changedAccount.setPassword(new ColorUtils(), password);
                   // The tasks account is saved through the task manager's list rather than the
                   // account repository used for calendar accounts.
                   changeSettings.settings.getTaskManager().accounts.getItems().save(changedAccount);
        });
    }
}
