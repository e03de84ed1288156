/*
 * Keeps one shared, observable list of calendar accounts and builds new calendar, task and mail
 * accounts from sign-in data. A lazily created singleton loads the list when it is constructed,
 * and the instance save methods change the database and the list together on the FX thread. Each
 * create method fills a fresh entity through newAccount or newTasksAccount, adds a password or
 * OAuth2 tokens, then hands it to the matching store. Calendar accounts go through saveAccount,
 * task accounts through the task manager's account items and mail accounts through the mail store.
 * The static creators reach the singleton with the last stored bundle.
 */
package com.prilelia.desktop.model.db;

import app.color.ColorUtils;
import com.prilelia.desktop.controller.SetupCalDAVAccountController;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The calendar accounts, loaded once from table Account, and the creation of new accounts of
 * every kind: calendar accounts here, task accounts through the task manager and mail accounts
 * through the mail store.
 */
public class AccountRepository {

    /** The EWS endpoint of Office 365, the one its sign-in reads the mailbox from. */
    public static final String OFFICE365_EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static AccountRepository instance;
    /**
     * The last non-null bundle given to getInstance or setResources; the static creators pass it
     * back to getInstance.
     */
    private static ResourceBundle resources;

    /**
     * Shared with the views that observe it, so every change to it happens inside runOnFx.
     */
    private final ObservableList<Account> accounts = FXCollections.observableArrayList();

    private AccountRepository() {
        reload();
    }

    public static synchronized AccountRepository getInstance(ResourceBundle bundle) {
        // A null bundle keeps the one stored before, so callers without a bundle do not wipe it.
        if (bundle != null) {
            resources = bundle;
        }
        // The whole method is synchronized, so two threads asking at once still get one instance
        // and one initial load.
        if (instance == null) {
            instance = new AccountRepository();
        }
        return instance;
    }

    /**
     * The texts used for names of new accounts.
     */
    public static void setResources(ResourceBundle bundle) {
        resources = bundle;
    }

    public ObservableList<Account> getAccounts() {
        return accounts;
    }

    /**
     * Reads the accounts and changes the list, which the views observe, on the FX thread, so a
     * change the user saves there meanwhile is not replaced by an older copy; the call returns
     * once it has.
     */
    public void reload() {
        // The condition "1=1" selects every row, and ORDER BY pk puts the account with the lowest
        // pk first, which is the one getFirstAccount returns.
        DialogUtils.runOnFx(() -> accounts.setAll(DatabaseAccess.getInstance().findWhere(Account.class, "1=1 ORDER BY pk", (java.util.List<?>) null)));
    }

    public Account getFirstAccount() {
        // Returns null when no account exists, so callers must check before use.
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * Stores the account and adds it to the list when it is new, both on the FX thread, where the
     * views observe the list; the call returns once it has.
     */
    public void saveAccount(Account account) {
        DialogUtils.runOnFx(() -> {
            // The account is saved before the list is touched, so the pk compared below is the one
            // the save left on the object.
            DatabaseAccess.getInstance().save(account);
            // contains compares with equals, which Account does not override, so a different
            // object for the same row falls through to the pk loop.
            if (!accounts.contains(account)) {
                for (int i = 0; i < accounts.size(); i++) {
                    // A copy with the same pk replaces the old entry in place. The return only
                    // leaves the lambda, which skips the add.
                    if (accounts.get(i).getPk() == account.getPk()) {
                        accounts.set(i, account);
                        return;
                    }
                }
                // No entry matched, so the account is new to the list and goes at the end.
                accounts.add(account);
            }
        });
    }

    /**
     * Stores the account and tells the calendar data to read the accounts again.
     */
    public void saveAccount(Account account, CalendarData calendarData) {
        saveAccount(account);
        // The refresh runs after the save has finished on the FX thread, because saveAccount waits
        // for it.
        calendarData.refresh();
    }

    private static Account newAccount(Account.AccountType type, String name, String username, String url) {
        Account account = new Account();
        account.setAccountType(type);
        account.setName(name);
        account.setUsername(username);
        // Calendar accounts also take the user name as their email; newTasksAccount does not set
        // one.
        account.setUserEmail(username);
        account.setUrl(url);
        account.setVisible(true);
        return account;
    }

    private static void applyTokens(Account account, TokenResponse tokenResponse) {
        ColorUtils key = new ColorUtils();
        account.setOauth2accesstoken(tokenResponse.accessToken, key);
        account.setOauth2refreshtoken(tokenResponse.refreshToken, key);
        account.setOauth2tokentype(tokenResponse.tokenType);
        // The expiry is the stated lifetime less ten seconds, the same rule authenticateOAuth2
        // uses: an expiresIn of 3600 gives now plus 3590 seconds.
        account.setOauth2expireson(new Date(new Date().getTime() + (tokenResponse.expiresIn - 10) * 1000L));
    }

    /**
     * Same steps as the Account overload, repeated because TasksAccount is a separate type.
     */
    private static void applyTokens(TasksAccount account, TokenResponse tokenResponse) {
        ColorUtils key = new ColorUtils();
        account.setOauth2accesstoken(tokenResponse.accessToken, key);
        account.setOauth2refreshtoken(tokenResponse.refreshToken, key);
        account.setOauth2tokentype(tokenResponse.tokenType);
        account.setOauth2expireson(new Date(new Date().getTime() + (tokenResponse.expiresIn - 10) * 1000L));
    }

    private static TasksAccount newTasksAccount(TasksAccount.TasksAccountType type, String name, String username, String url) {
        TasksAccount account = new TasksAccount();
        account.setAccountType(type);
        account.setName(name);
        account.setUsername(username);
        account.setUrl(url);
        account.setVisible(true);
        return account;
    }

    private static void addTasksAccount(TasksAccount account, ViewContext context) {
        // Task accounts are stored through the task manager's item list, not through saveAccount,
        // so they never enter this repository's account list.
        context.settings.getTaskManager().accounts.getItems().save(account);
    }

    /**
     * An Exchange (EWS) calendar account, from the Exchange dialog of the calendar accounts page.
     */
    public Account createCalendarAccount(String username, String password, String calendarUri, ViewContext context) {
        // The user name also serves as the account name.
        Account account = newAccount(Account.AccountType.EXCHANGE_EWS_CALENDAR, username, username, calendarUri);
        account.setPassword(new ColorUtils(), password);
        saveAccount(account);
        return account;
    }

    public Account createCalDAVAccount(String username, String password, String url, int accountSubType,
                                       boolean ignoreSSLHostProblems, ViewContext context,
                                       SetupCalDAVAccountController.AccountOptions options) {
        Account account = newAccount(Account.AccountType.CALDAV_CALENDAR, username, username, url);
        account.setPassword(new ColorUtils(), password);
        account.setAccountSubType(accountSubType);
        account.setIgnoreSSLHostProblems(ignoreSSLHostProblems);
        saveAccount(account);
        return account;
    }

    public Account createCardDAVAccount(String username, String password, String url, int accountSubType,
                                        boolean ignoreSSLHostProblems, ViewContext context,
                                        SetupCalDAVAccountController.AccountOptions options) {
        Account account = newAccount(Account.AccountType.CARDDAV_CALENDAR, username, username, url);
        account.setPassword(new ColorUtils(), password);
        account.setAccountSubType(accountSubType);
        account.setIgnoreSSLHostProblems(ignoreSSLHostProblems);
        // CardDAV accounts start with contact sync switched on.
        account.setSyncContacts(true);
        saveAccount(account);
        return account;
    }

    /**
     * A CalDAV task account; accountSubType is the ordinal of TasksAccountSubType.
     */
    public TasksAccount createTasksAccount(String username, String password, String url, int accountSubType,
                                           ViewContext context, boolean ignoreSSLHostProblems,
                                           SetupCalDAVAccountController.AccountOptions options) {
        TasksAccount account = newTasksAccount(TasksAccount.TasksAccountType.CALDAV, username, username, url);
        account.setPassword(new ColorUtils(), password);
        TasksAccount.TasksAccountSubType[] subTypes = TasksAccount.TasksAccountSubType.values();
        // An index outside the constants falls back to NONE. For example, -1 gives NONE, and so
        // does any value equal to or above the number of constants.
        account.setAccountSubType(accountSubType >= 0 && accountSubType < subTypes.length
                ? subTypes[accountSubType] : TasksAccount.TasksAccountSubType.NONE);
        account.setIgnoreSSLHostProblems(ignoreSSLHostProblems);
        addTasksAccount(account, context);
        return account;
    }

    public Account createOffice365Account(String email, TokenResponse tokenResponse, ViewContext context) {
        Account account = newAccount(Account.AccountType.EXCHANGE_EWS_CALENDAR, email, email, OFFICE365_EWS_URL);
        applyTokens(account, tokenResponse);
        saveAccount(account);
        return account;
    }

    public Account createGraphCalendarAccount(String email, TokenResponse tokenResponse, ViewContext context) {
        // Graph accounts have no endpoint URL, so url stays null.
        Account account = newAccount(Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR, email, email, null);
        applyTokens(account, tokenResponse);
        saveAccount(account);
        return account;
    }

    /**
     * Gives account the new tokens, or creates an Exchange task account with them when account is
     * null.
     */
    public TasksAccount createOffice365TasksAccount(String email, TokenResponse tokenResponse, ViewContext context, TasksAccount account) {
        return createOAuthTasksAccount(TasksAccount.TasksAccountType.EXCHANGE, OFFICE365_EWS_URL, email, tokenResponse, context, account);
    }

    public TasksAccount createGraphTasksAccount(String email, TokenResponse tokenResponse, ViewContext context, TasksAccount account) {
        return createOAuthTasksAccount(TasksAccount.TasksAccountType.EXCHANGE_GRAPH_API, null, email, tokenResponse, context, account);
    }

    private TasksAccount createOAuthTasksAccount(TasksAccount.TasksAccountType type, String url, String email, TokenResponse tokenResponse,
                                                 ViewContext context, TasksAccount account) {
        // An existing account only gets the new tokens and goes back to the caller; it is not
        // passed to addTasksAccount here.
        if (account != null) {
            applyTokens(account, tokenResponse);
            return account;
        }
        TasksAccount created = newTasksAccount(type, email, email, url);
        applyTokens(created, tokenResponse);
        addTasksAccount(created, context);
        return created;
    }

    /**
     * An Exchange (EWS) task account.
     */
    public static TasksAccount createTaskAccount(String email, String password, String url, ViewContext context) {
        TasksAccount account = newTasksAccount(TasksAccount.TasksAccountType.EXCHANGE, email, email, url);
        account.setPassword(new ColorUtils(), password);
        addTasksAccount(account, context);
        return account;
    }

    /**
     * An Exchange (EWS) calendar account.
     */
    public static Account createEventAccount(String email, String password, String url, ViewContext context) {
        Account account = newAccount(Account.AccountType.EXCHANGE_EWS_CALENDAR, email, email, url);
        account.setPassword(new ColorUtils(), password);
        // Passing the stored bundle back leaves it unchanged, and creates the singleton if it does
        // not exist yet.
        getInstance(resources).saveAccount(account);
        return account;
    }

    /**
     * An Exchange (EWS) mail account; the server address goes into imapHost.
     */
    public static MailAccount createFullAccount(String email, String password, String url, ViewContext context) {
        MailAccount account = new MailAccount();
        account.setAccountType(MailAccount.MailAccountType.EXCHANGE);
        account.setName(email);
        account.setUsername(email);
        account.setEmailaddress(email);
        account.setPassword(new ColorUtils(), password);
        account.setImapHost(url);
        // Stored through the mail store's account list rather than through this repository.
        MailManager.getStore().getAccounts().save(account);
        return account;
    }

    /**
     * The first CalDAV task account, made during setup.
     */
    public static TasksAccount createCalDAVTaskAccount(String email, String password, String url, int accountSubType,
                                                       boolean ignoreSSLHostProblems, ViewContext context,
                                                       SetupCalDAVAccountController.AccountOptions options) {
        // createTasksAccount takes context before ignoreSSLHostProblems, so the call reorders the
        // two arguments.
        return getInstance(resources).createTasksAccount(email, password, url, accountSubType, context, ignoreSSLHostProblems, options);
    }

    /**
     * The first CalDAV calendar account, made during setup.
     */
    public static Account createCalDAVEventAccount(String email, String password, String url, int accountSubType,
                                                   ViewContext context, boolean ignoreSSLHostProblems,
                                                   SetupCalDAVAccountController.AccountOptions options) {
        // This wrapper takes context first while createCalDAVAccount takes ignoreSSLHostProblems
        // first, so the call swaps them back.
        return getInstance(resources).createCalDAVAccount(email, password, url, accountSubType, ignoreSSLHostProblems, context, options);
    }
}
