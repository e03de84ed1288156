/*
 * Runs the mail account settings page: a reorderable list of the mail store's accounts, plus add,
 * edit, delete and sync-options actions. initialize wires the list, the double-click editing, the
 * toolbar's options button and the delete-button state. Dragging a row renumbers and saves every
 * account's sort order. Editing goes through onEditAccount, which picks a login controller or
 * dialog from the account type. The owner must call setProgramSettings before cells are built or
 * an account is edited, and setOnSyncOptionsClicked before the options button is clicked.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.CalendarDataAware;
import com.prilelia.desktop.controller.GoogleMailLoginController;
import com.prilelia.desktop.controller.MicrosoftMailLoginController;
import com.prilelia.desktop.controller.ProgramSettingsAware2;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.view.ReorderableListView;
import com.prilelia.desktop.view.modularlayout.ViewContext;
import com.prilelia.desktop.view.mails.MailAccountsListCell;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

import org.jetbrains.annotations.NotNull;

public class SettingsMailAccountsController implements CalendarDataAware, ProgramSettingsAware2, Initializable {
    /**
     * Kept from initialize so the rest of the controller can use the localized strings.
     */
    private ResourceBundle resources;

    /**
     * The public fields are filled from the FXML markup before initialize runs, which uses them
     * straight away.
     */
    public ReorderableListView<MailAccount> listViewAccounts;

    public Button buttonDeleteAccount;

    public ToolBar toolbar;

    /**
     * Run without a null check when the options button is clicked, so it must be set first.
     */
    private Runnable syncOptionsHandler;

    /**
     * Passed to every list cell and to each edit dialog or login controller.
     */
    private ViewContext programSettings;
    private CalendarData calendarData;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;

        // programSettings is read each time a cell node is built, not when initialize runs. The
        // cell's edit action opens the item the cell was built for.
        listViewAccounts.setNodeForItem(item -> new MailAccountsListCell(programSettings, () -> editSelectedAccount(item)).createMailAccountNode(item));
        listViewAccounts.setNodeMoved(this::updateSortOrder);
        // The accounts shown come from the mail store's account list. onDeleteAccount removes from
        // that same list.
        listViewAccounts.setItems(MailManager.INSTANCE.getStore().getAccounts().getItems());
        listViewAccounts.setOnMouseClicked(event -> {
            // Ignores double-clicks on empty space, where nothing is selected.
            if (event.getClickCount() == 2 && listViewAccounts.getSelectionModel().getSelectedItem() != null) {
                editSelectedAccount(listViewAccounts.getSelectionModel().getSelectedItem());
            }
        });

        // A spacer that grows to take the free width, pushing the options button to the far end of
        // the toolbar.
        Pane pane = new Pane();
        pane.setPrefSize(15, 0);
        HBox.setHgrow(pane, Priority.ALWAYS);
        toolbar.getItems().add(pane);

        Button buttonOptions = new Button(resources.getString("sync_options"));
        buttonOptions.setOnMouseClicked(event -> syncOptionsHandler.run());
        toolbar.getItems().add(buttonOptions);

        // The listener only fires on changes, so the call below sets the starting state.
        listViewAccounts.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateDeleteButton());
        updateDeleteButton();
    }

    /**
     * Renumbers and stores the accounts after a drag so the sort order matches the list position.
     * For example, three accounts get 0, 1 and 2.
     */
    private void updateSortOrder() {
        int counter = 0;
        for (MailAccount mailAccount : listViewAccounts.getItems()) {
            mailAccount.setSortOrder(counter++);
            // Each account is saved once per drag, even when its number has not changed.
            DatabaseAccess.getInstance().save(mailAccount);
        }
    }

    private void updateDeleteButton() {
        buttonDeleteAccount.setDisable(listViewAccounts.getSelectionModel().getSelectedItem() == null);
    }

    public void onAddAccount(ActionEvent actionEvent) {
        // Six type labels are offered, and the handler gets this controller so it can act on the
        // choice.
        DialogUtils.showChoiceDialog(new MailAccountTypeSelectionHandler(this), 
                "Google (IMAP)", "IMAP", "Microsoft Exchange", "Microsoft Mail (Outlook / Microsoft 365)", "Microsoft Office 365", "POP3");
    }

    /**
     * The toolbar's window becomes the owner of the dialogs, so the toolbar must already be in a
     * scene.
     */
    final void editSelectedAccount(MailAccount account) {
        onEditAccount(account, programSettings, toolbar.getScene().getWindow());
    }

    /**
     * Each type is checked in its own if statement, so an account whose type matches none of them
     * opens nothing. When a login controller throws IOException, only the stack trace is printed
     * and no window opens.
     */
    public static void onEditAccount(MailAccount account, ViewContext viewContext, Window window) {
        // Both Google account types use the same Google login controller.
        if (account.getAccountType() == MailAccount.MailAccountType.GOOGLE || account.getAccountType() == MailAccount.MailAccountType.GOOGLE_IMAP) {
            try {
                new GoogleMailLoginController(account, viewContext, window);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (account.getAccountType() == MailAccount.MailAccountType.IMAP) {
            if (account.isMicrosoftOAuthMail()) {
                try {
                    new MicrosoftMailLoginController(account, viewContext, window);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // IMAP and POP3 accounts share one FXML layout and differ only in their
                // configurer.
                DialogUtils.openDialog("IMAP", "/com/prilelia/desktop/controller/imaploginemailpassword.fxml", viewContext,
                        new MailAccountConfigurer(account), false);
            }
        }

        if (account.getAccountType() == MailAccount.MailAccountType.POP3) {
            DialogUtils.openDialog("POP3", "/com/prilelia/desktop/controller/imaploginemailpassword.fxml", viewContext,
                    new Pop3AccountConfigurer(account), false);
        }

        if (account.getAccountType() == MailAccount.MailAccountType.EXCHANGE) {
            // A non-null OAuth expiry is what marks an Exchange account as signed in through
            // OAuth. For example, an account with a password only has no expiry and gets the
            // Exchange setup dialog.
            boolean oauth = account.getOauth2expireson() != null;
            if (oauth) {
                new Office365LoginCallback(viewContext, null, window, null, null, account.getUsername(), account);
            } else {
                DialogUtils.openDialog("Microsoft Exchange", "/com/prilelia/desktop/controller/setupexchangeaccountcontroller.fxml", viewContext,
                        new ExchangeAccountConfigurer(account, viewContext), false);
            }
        }
    }

    public void onDeleteAccount(ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Delete account");
        // The delete button is enabled only while a row is selected, which keeps mailAccount
        // non-null when this runs.
        MailAccount mailAccount = listViewAccounts.getSelectionModel().getSelectedItem();
        alert.setHeaderText("Would you really like to delete the account " + mailAccount.getName() + "?");
        ButtonType buttonTypeOne = new ButtonType("Delete");
        ButtonType buttonTypeCancel = new ButtonType("Cancel");
        alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeCancel);

        Optional<ButtonType> result = alert.showAndWait();
        // Only the Delete button removes the account. Cancel, or closing the dialog, leaves the
        // result empty or different and changes nothing.
        if (result.isPresent() && result.get() == buttonTypeOne){
            MailManager.INSTANCE.getStore().getAccounts().getItems().remove(mailAccount);
        }
        
        
    }

    @Override
    public void setCalendarData(CalendarData calendarData) {
        this.calendarData = calendarData;
    }

    public void setOnSyncOptionsClicked(Runnable syncOptionsHandler) {
        this.syncOptionsHandler = syncOptionsHandler;
    }

    @NotNull
    public ViewContext getProgramSettings() {
        return programSettings;
    }

    @Override
    public void setProgramSettings(ViewContext programSettings) {
        this.programSettings = programSettings;
    }
}
