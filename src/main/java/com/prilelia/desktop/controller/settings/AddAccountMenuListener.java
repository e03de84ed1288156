/*
 * Turns the index chosen in the add-account choice dialog into the matching setup flow. The case
 * numbers follow the order of the labels passed in SettingsTaskAccountsController.onAddAccount, so
 * adding or reordering a label needs the same change here. Every flow reads the controller's
 * settings context. The Google and Exchange flows call controller.reloadAccounts when they finish,
 * so the list view is rebound to the task manager's accounts. The local sync flow builds and
 * stores the account itself when its dialog saves.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.MailUtils;
import com.prilelia.desktop.controller.SetupCalDAVAccountController;
import com.prilelia.desktop.controller.SetupLocalSyncAccountController;
import com.prilelia.desktop.controller.ToodledoBrowserLoginController;
import com.prilelia.desktop.foundation.ChoiceCallback;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.TaskManager;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.io.IOException;

final class AddAccountMenuListener implements ChoiceCallback {
    /**
     * Source of settings, bundle, calendar data and the toolbar, whose scene window owns the
     * dialogs opened here.
     */
    private SettingsTaskAccountsController controller;

    AddAccountMenuListener(SettingsTaskAccountsController controller) {
        this.controller = controller;
    }

    @Override
    public final void optionSelected(int at) {
        // For example, the label "Toodledo" is the sixteenth passed to the dialog, so it arrives
        // as 15. An index outside 0 to 16 matches no case and nothing happens.
        switch (at) {
            case 0: {
                // A fresh, unsaved account is used so that onEditAccount takes its
                // GOOGLE_TASKS_NEW branch for a new login.
                TasksAccount newGoogleTasksAccount = new TasksAccount();
                newGoogleTasksAccount.setAccountType(TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW);
                // The owner window comes from the toolbar's scene, so the toolbar must be in a
                // displayed scene when this runs.
                SettingsTaskAccountsController.onEditAccount(newGoogleTasksAccount, controller.settings, controller.toolbar.getScene().getWindow(), () -> {
                    controller.reloadAccounts(controller.settings.bundle);
                });
                break;
            }
            case 1: {
                // The local account is handed to MailUtils with only the settings context; no
                // reload is requested here.
                MailUtils.addLocalTasksAccount(controller.settings);
                break;
            }
            case 2: {
                // Cases 2 to 11 open the same CalDAV setup FXML and differ only in the
                // AccountOptions preset given to CalDavAccountConfigurator.
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", controller.settings, new CalDavAccountConfigurator(controller, SetupCalDAVAccountController.AccountOptions.CALDAV, controller.settings), true);
                break;
            }
            case 3: {
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", controller.settings, new CalDavAccountConfigurator(controller, SetupCalDAVAccountController.AccountOptions.YAHOO, controller.settings), true);
                break;
            }
            case 4: {
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", controller.settings, new CalDavAccountConfigurator(controller, SetupCalDAVAccountController.AccountOptions.FRUUX, controller.settings), true);
                break;
            }
            case 5: {
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", controller.settings, new CalDavAccountConfigurator(controller, SetupCalDAVAccountController.AccountOptions.ICLOUD, controller.settings), true);
                break;
            }
            case 6: {
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", controller.settings, new CalDavAccountConfigurator(controller, SetupCalDAVAccountController.AccountOptions.BAIKAL, controller.settings), true);
                break;
            }
            case 7: {
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", controller.settings, new CalDavAccountConfigurator(controller, SetupCalDAVAccountController.AccountOptions.GMX, controller.settings), true);
                break;
            }
            case 8: {
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", controller.settings, new CalDavAccountConfigurator(controller, SetupCalDAVAccountController.AccountOptions.GMX_COM, controller.settings), true);
                break;
            }
            case 9: {
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", controller.settings, new CalDavAccountConfigurator(controller, SetupCalDAVAccountController.AccountOptions.WEBDE, controller.settings), true);
                break;
            }
            case 10: {
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", controller.settings, new CalDavAccountConfigurator(controller, SetupCalDAVAccountController.AccountOptions.NEXTCLOUD, controller.settings), true);
                break;
            }
            case 11: {
                DialogUtils.openDialog("CalDAV", "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", controller.settings, new CalDavAccountConfigurator(controller, SetupCalDAVAccountController.AccountOptions.OWNCLOUD, controller.settings), true);
                break;
            }
            case 12: {
                // A null existing account makes openExchangeAccount skip pre-filling and makes
                // NewAccountListener create an account instead of updating one.
                SettingsTaskAccountsController.openExchangeAccount(controller.settings, null, () -> {
                    controller.reloadAccounts(controller.settings.bundle);
                });
                break;
            }
            case 13: {
                // The OAuth and Graph API flows also need the owner window, again taken from the
                // toolbar's scene.
                SettingsTaskAccountsController.openExchangeOAuthAccount(controller.settings, null, () -> {
                    controller.reloadAccounts(controller.settings.bundle);
                }, controller.toolbar.getScene().getWindow());
                break;
            }
            case 14: {
                SettingsTaskAccountsController.openGraphApiAccount(controller.settings, null, () -> {
                    controller.reloadAccounts(controller.settings.bundle);
                }, controller.toolbar.getScene().getWindow());
                break;
            }
            case 15: {
                try {
                    // The controller is built only for what its constructor does; the instance is
                    // not kept, and an IOException is only printed.
                    new ToodledoBrowserLoginController(controller.settings, new TasksAccount(), () -> {}, null, "", null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 16: {
                // The configurator installs a save handler on the local sync dialog, and the
                // account is built only when the user saves.
                DialogUtils.openDialog(controller.bundle.getString("localsyncaccount"), "/com/prilelia/desktop/controller/setuplocalsyncaccount.fxml", controller.settings, dialog -> {
                    ((SetupLocalSyncAccountController) dialog).runOnSave = (u) -> {
                        // The account is saved before getPk() is read below, so the list's foreign
                        // key points to the stored account.
                        TasksAccount account = new TasksAccount();
                        account.setName(controller.bundle.getString("localsyncaccount"));
                        account.setAccountType(TasksAccount.TasksAccountType.LOCAL_SYNC);
                        account.setPassword(null, u);
                        account.setVisible(true);
                        DatabaseAccess.getInstance().save(account);

                        // Task list for the new account.
                        GTasksList list = new GTasksList();
                        list.setName(controller.bundle.getString("tasklist"));
                        // The current number of task lists is passed as the palette position; for
                        // example, with three lists present the new list gets position 3.
                        Utils.applyPaletteColorToTasks(list, controller.calendarData.getTaskManager().getTaskLists().size());
                        list.setFkAccount(account.getPk());
                        // Stored before the account is added, so the account's task manager loads it.
                        DatabaseAccess.getInstance().save(list);
                        TaskManager tmgs = controller.settings.settings.getTaskManager();
                        // Adding to the task manager's account items publishes the new account to
                        // everything bound to that list, including the settings list view.
                        tmgs.accounts.getItems().add(account);
                    };
                }, true);
                break;
            }
        }
    }
}
