/*
 * Binds the accounts ListView to the accounts of the ViewContext settings, enables delete only
 * with a selection, and turns add, edit and delete into dialogs. Add paths build an Account with
 * newAccount, store it through AccountRepository and call reloadAccounts, which reloads the
 * repository before resetting the list. onEditAccount and createNewGoogleAccount are static and
 * take the ViewContext as a parameter, so they work without an open page; onEditAccount accepts a
 * null controller. initialize sets bundle, which the cells and dialogs read.
 */
package com.prilelia.desktop.controller.settings;

import app.color.ColorUtils;
import com.prilelia.desktop.controller.CalendarDataAware;
import com.prilelia.desktop.controller.GoogleMultiEditExistingLoginController;
import com.prilelia.desktop.controller.ICSImportController;
import com.prilelia.desktop.controller.Office365BrowserLoginController;
import com.prilelia.desktop.controller.Office365BrowserLoginGraphAPICalendarController;
import com.prilelia.desktop.controller.ProgramSettingsAware2;
import com.prilelia.desktop.controller.SetupCalDAVAccountController.AccountOptions;
import com.prilelia.desktop.controller.SetupLocalSyncAccountController;
import com.prilelia.desktop.controller.SetupWebCALAccountController;
import com.prilelia.desktop.foundation.CalendarFilterListener;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.accounts.AccountsListCell;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.net.URL;
import java.util.Date;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.ToolBar;
import javafx.stage.Window;

import org.apache.commons.lang.StringUtils;

/**
 * The settings page of the calendar accounts: add (AccountMenuListener), edit, change the password
 * and delete.
 */
public class SettingsAccountsController implements CalendarDataAware, ProgramSettingsAware2, Initializable {

    public ListView<Account> listViewAccounts;
    public Button buttonDeleteAccount;
    public ToolBar toolbar;

    ResourceBundle bundle;
    ViewContext settings;
    CalendarData calendarData;

    /**
     * The one-shot listener that reloads the list after the sync of a new account.
     */
    CalendarFilterListener changeListener;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        bundle = resources;
        // Any selection change, clearing included, re-checks the delete button; the direct call
        // sets it for the empty list at start.
        listViewAccounts.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateDeleteButton());
        updateDeleteButton();
    }

    @Override
    public void setProgramSettings(ViewContext viewContext) {
        settings = viewContext;
        listViewAccounts.setCellFactory(view -> new AccountsListCell(bundle, viewContext));
        // The list shows getAccounts() as returned here; reloadAccounts sets it again after each
        // change.
        listViewAccounts.setItems(viewContext.settings.getAccounts());
        // Only a double click with a selected row opens the editor, owned by the toolbar's window.
        listViewAccounts.setOnMouseClicked(event -> {
            Account selected = listViewAccounts.getSelectionModel().getSelectedItem();
            if (event.getClickCount() == 2 && selected != null) {
                onEditAccount(selected, this, settings, toolbar.getScene().getWindow());
            }
        });
    }

    @Override
    public void setCalendarData(CalendarData calendarData) {
        this.calendarData = calendarData;
    }

    private void updateDeleteButton() {
        buttonDeleteAccount.setDisable(listViewAccounts.getSelectionModel().getSelectedItem() == null);
    }

    /**
     * The order of the entries is the index AccountMenuListener maps to an action.
     */
    public void onAddAccount(ActionEvent actionEvent) {
        // Index 2 is CALDAV through 13 OWNCLOUD, in enum order, and the ICS import is 19, the
        // last; inserting an entry shifts every index after it.
        DialogUtils.showChoiceDialog(new AccountMenuListener(this),
                "Google",
                bundle.getString("local"),
                AccountOptions.CALDAV.getDisplayName(),
                AccountOptions.CARDDAV.getDisplayName(),
                AccountOptions.YAHOO.getDisplayName(),
                AccountOptions.FRUUX.getDisplayName(),
                AccountOptions.ICLOUD.getDisplayName(),
                AccountOptions.ICLOUD_CARDDAV.getDisplayName(),
                AccountOptions.BAIKAL.getDisplayName(),
                AccountOptions.GMX.getDisplayName(),
                AccountOptions.GMX_COM.getDisplayName(),
                AccountOptions.WEBDE.getDisplayName(),
                AccountOptions.NEXTCLOUD.getDisplayName(),
                AccountOptions.OWNCLOUD.getDisplayName(),
                "Microsoft Exchange",
                "Microsoft Office 365",
                "Microsoft Office 365 Graph API",
                "WebCal",
                bundle.getString("localsyncaccount"),
                bundle.getString("importics"));
    }

    public void onDeleteAccount(ActionEvent actionEvent) {
        // Delete is disabled while nothing is selected, so account comes from a current selection.
        Account account = listViewAccounts.getSelectionModel().getSelectedItem();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setHeaderText(account.getDisplayName());
        alert.setContentText(bundle.getString("reallydeleteaccount"));
        Optional<ButtonType> result = alert.showAndWait();
        // Only OK deletes; closing the alert or choosing another button keeps the account.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            settings.settings.deleteAccount(account);
            reloadAccounts(bundle);
        }
    }

    /**
     * Runs in this order: repository reload, new items for the list, a cell refresh, then
     * settings.settings.refresh(); onEditAccount passes its ViewContext's bundle here.
     */
    void reloadAccounts(ResourceBundle bundle) {
        AccountRepository.getInstance(bundle).reload();
        listViewAccounts.setItems(settings.settings.getAccounts());
        listViewAccounts.refresh();
        settings.settings.refresh();
    }

    /**
     * Saves a new account, reloads the list and syncs it.
     */
    private void addAccount(Account account) {
        AccountRepository.getInstance(bundle).saveAccount(account);
        reloadAccounts(bundle);
        settings.actionsManager.startSync(true, SyncType.SYNC_MANUAL);
    }

    /**
     * Every new account starts visible and named; callers set the type-specific fields, such as
     * url or password, afterwards.
     */
    private static Account newAccount(Account.AccountType type, String name) {
        Account account = new Account();
        account.setAccountType(type);
        account.setName(name);
        account.setVisible(true);
        return account;
    }

    void addLocalAccount() {
        Account account = newAccount(Account.AccountType.LOCAL_CALENDAR, bundle.getString("local"));
        // Saved before the calendar is built, since the calendar links to it through getPk(); no
        // sync is started for the local account.
        AccountRepository.getInstance(bundle).saveAccount(account);
        Calendar calendar = new Calendar();
        calendar.setName(bundle.getString("local"));
        calendar.setCalendarType(Calendar.CalendarType.LOCAL);
        calendar.setFkAccount(account.getPk());
        settings.settings.saveCalendar(calendar);
        reloadAccounts(bundle);
    }

    void openCalDAVSetup(ViewContext settings, Window window, AccountOptions options) {
        // The configurator gets this page, the ViewContext and the option, so one CalDAV dialog
        // serves every AccountOptions entry.
        DialogUtils.openDialog(options.getDisplayName(), "/com/prilelia/desktop/controller/setupcaldavaccount.fxml", settings,
                new CalDavSetupConfigurator(this, settings, options), true, window);
    }

    void openExchangeSetup(ViewContext settings, Window window) {
        // The Exchange dialog's result goes to an AccountCreatedListener holding this page and the
        // ViewContext.
        DialogUtils.openDialog("Microsoft Exchange", "/com/prilelia/desktop/controller/setupexchangeaccountcontroller.fxml", settings,
                (SetupExchangeAccountController dialog) -> dialog.setCreateAccountListener(new AccountCreatedListener(this, settings)), true, window);
    }

    void openOffice365Login(ViewContext settings, Window window) {
        new Office365SettingsLoginController(this, settings, null, window, null, null, null);
    }

    void openGraphLogin(ViewContext settings, Window window) {
        new Office365CalendarLoginController(this, settings, null, window, null, null, null);
    }

    void openWebCalSetup(ViewContext settings, Window window) {
        DialogUtils.openDialog("WebCal", "/com/prilelia/desktop/controller/setupwebcalaccount.fxml", settings,
                (SetupWebCALAccountController dialog) -> dialog.setCreateAccountListener((username, password, url) -> {
                    // A WebCal account takes its url as its name as well as its url, so the list
                    // shows the address.
                    Account account = newAccount(Account.AccountType.WEBCAL_CALENDAR, url);
                    account.setUsername(username);
                    account.setPassword(new ColorUtils(), password);
                    account.setUrl(url);
                    addAccount(account);
                }), true, window);
    }

    void openLocalSyncSetup(ViewContext settings, Window window) {
        DialogUtils.openDialog(bundle.getString("localsyncaccount"), "/com/prilelia/desktop/controller/setuplocalsyncaccount.fxml", settings,
                (SetupLocalSyncAccountController dialog) -> dialog.runOnSave = password -> {
                    // Unlike addAccount, this path saves and reloads without starting a sync.
                    Account account = newAccount(Account.AccountType.LOCAL_SYNC, bundle.getString("localsyncaccount"));
                    account.setPassword(null, password);
                    AccountRepository.getInstance(bundle).saveAccount(account);
                    reloadAccounts(bundle);
                }, true, window);
    }

    void openICSImport(ViewContext settings, Window window) {
        // The ICS dialog needs no setup, so the callback is empty and no account is added on this
        // page.
        DialogUtils.openDialog(bundle.getString("importics"), "/com/prilelia/desktop/controller/icsimport.fxml", settings,
                (ICSImportController dialog) -> { }, true, window);
    }

    /**
     * Opens the Google account dialog; runAfterCreated runs once the new account is stored.
     */
    public static void createNewGoogleAccount(ViewContext settings, Runnable runAfterCreated, Window window) {
        // GoogleSetupConfigurator holds runAfterCreated; this dialog is opened with false where
        // the other setup dialogs of the page pass true.
        DialogUtils.openDialog("Google", "/com/prilelia/desktop/controller/setupgoogleaccount.fxml", settings,
                new GoogleSetupConfigurator(runAfterCreated), false, window);
    }

    /**
     * Edits the account the way its type signs in: a new sign-in for Google and Microsoft, the
     * Exchange dialog, or the password. controller is null when the settings are not open.
     */
    public static void onEditAccount(Account account, SettingsAccountsController controller, ViewContext settings, Window window) {
        // The static paths call reload without a null check: with a null controller it does
        // nothing and only the repository holds the edit.
        Runnable reload = () -> {
            if (controller != null) {
                controller.reloadAccounts(settings.bundle);
            }
        };
        AccountRepository repository = AccountRepository.getInstance(settings.bundle);
        switch (account.getAccountType()) {
            case GOOGLE_CALENDAR:
                new GoogleMultiEditExistingLoginController(account, settings, reload, window, null);
                break;
            case EXCHANGE_EWS_CALENDAR:
                // Exchange accounts with a token expiry get a new browser sign-in for the stored
                // username; those without one reopen the Exchange dialog prefilled with their
                // data.
                if (account.getOauth2expireson() != null) {
                    new Office365BrowserLoginController(settings, reload, window, null, null, account.getUsername()) {
                        @Override
                        public void onAccountReceived(TokenResponse tokens, String email) {
                            // The override stores the tokens on the account being edited, ignores
                            // the email, and reloads.
                            storeTokens(account, tokens, repository);
                            reload.run();
                        }
                    };
                } else {
                    DialogUtils.openDialog("Microsoft Exchange", "/com/prilelia/desktop/controller/setupexchangeaccountcontroller.fxml", settings,
                            (SetupExchangeAccountController dialog) -> {
                                // Nulls become empty strings for the prefill; the flag is true
                                // whenever a non-blank url is stored.
                                dialog.setExistingData(StringUtils.defaultString(account.getUsername()), StringUtils.defaultString(account.getPassword(new ColorUtils())),
                                        !StringUtils.isBlank(account.getUrl()), StringUtils.defaultString(account.getUrl()));
                                // The same Account object is changed and saved, so its key and
                                // type stay and no new account is created.
                                dialog.setCreateAccountListener((username, password, url) -> {
                                    account.setUsername(username);
                                    account.setPassword(new ColorUtils(), password);
                                    account.setUrl(url);
                                    repository.saveAccount(account);
                                    reload.run();
                                });
                            }, true, window);
                }
                break;
            case EXCHANGE_GRAPHAPI_CALENDAR:
                new Office365BrowserLoginGraphAPICalendarController(settings, reload, window, null, null, account.getUsername()) {
                    @Override
                    public void onAccountReceived(TokenResponse tokens, String email) {
                        storeTokens(account, tokens, repository);
                        reload.run();
                    }
                };
                break;
            // These types only have a password to change; any other type reaches default and opens
            // nothing.
            case CALDAV_CALENDAR:
            case CARDDAV_CALENDAR:
            case WEBCAL_CALENDAR:
            case LOCAL_SYNC:
                DialogUtils.openDialog(account.getDisplayName(), "/com/prilelia/desktop/controller/changepassword.fxml", settings,
                        new AccountPasswordConfigurator(settings, account), true, window);
                break;
            default:
                break;
        }
    }

    private static void storeTokens(Account account, TokenResponse tokens, AccountRepository repository) {
        // One ColorUtils instance is passed for both tokens.
        ColorUtils key = new ColorUtils();
        account.setOauth2accesstoken(tokens.accessToken, key);
        account.setOauth2refreshtoken(tokens.refreshToken, key);
        account.setOauth2tokentype(tokens.tokenType);
        // The expiry is set 10 seconds early: expiresIn 3600 gives now plus 3590 seconds, that is
        // 3 590 000 ms.
        account.setOauth2expireson(new Date(new Date().getTime() + (tokens.expiresIn - 10) * 1000L));
        repository.saveAccount(account);
    }
}
