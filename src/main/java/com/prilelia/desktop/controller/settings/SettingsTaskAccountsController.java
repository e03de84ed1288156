/*
 * Drives the accounts page: initialize builds the toolbar from the FXML fields, and
 * setProgramSettings binds the list view to the task manager's account items and installs the
 * mouse handlers, cell factory and delete-button rule. The static open and edit helpers choose a
 * setup dialog by account type and are shared with AddAccountMenuListener. When a flow finishes,
 * reloadAccounts rebinds and redraws the list. initialize must run before setProgramSettings
 * because the bundle it stores is used there. setOnSyncOptionsClicked must be called before the
 * sync options button is used, and setCalendarData before visibility toggles or local sync
 * creation.
 */
package com.prilelia.desktop.controller.settings;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.controller.CalendarDataAware;
import com.prilelia.desktop.controller.Controller;
import com.prilelia.desktop.controller.GoogleTasksLoginController;
import com.prilelia.desktop.controller.MailUtils;
import com.prilelia.desktop.controller.ProgramSettingsAware2;
import com.prilelia.desktop.controller.SetupCalDAVAccountController;
import com.prilelia.desktop.controller.ToodledoBrowserLoginController;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.ExchangeCategory;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.NetworkUtils;
import com.prilelia.desktop.network.TaskManager;
import com.prilelia.desktop.network.calengooserver.LocalSyncServer;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The settings UI listing the task accounts.
 */
public class SettingsTaskAccountsController implements CalendarDataAware, ProgramSettingsAware2, Initializable {

	/**
	 * Its items are the task manager's account list itself, so adding to or removing from that
	 * list changes what is shown.
	 */
	public ListView<TasksAccount> listViewAccounts;
	public Button buttonDeleteAccount;
	public ToolBar toolbar;
	ResourceBundle bundle;
	CalendarData calendarData;

	/**
	 * Run on every mouse click on the sync options button; it is null until
	 * setOnSyncOptionsClicked is called.
	 */
	private Runnable syncOptionsClicked;

	/**
	 * Set by setProgramSettings and read by the mouse handlers, reloadAccounts and
	 * onDeleteAccount.
	 */
	ViewContext settings;
	public Label sonomawarning;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		bundle = resources;

		Pane spacer = new Pane();
		spacer.setPrefSize(15, 0);
		// A spacer that grows horizontally pushes the sync options button to the far end of the
		// toolbar.
		HBox.setHgrow(spacer, Priority.ALWAYS);
		toolbar.getItems().add(spacer);

		Button syncOptions = new Button(resources.getString("sync_options"));
		syncOptions.setOnMouseClicked(event -> {
			syncOptionsClicked.run();
		});
		toolbar.getItems().add(syncOptions);

		// The warning label is hidden and removed from layout, so it takes no space.
		DialogUtils.setVisibleManaged(sonomawarning, false);
	}

	@Override
	public void setProgramSettings(@NotNull ViewContext viewContext) {
		this.settings = viewContext;

		// Uses the bundle stored by initialize, which is why initialize has to come first.
		TaskManager tmgs = CalendarData.getInstance(bundle, viewContext.actionsManager).getTaskManager();
		listViewAccounts.setItems(tmgs.accounts.getItems());
		listViewAccounts.setOnMouseClicked(event -> {
			// A double click opens the edit flow for the selected account; the list is reloaded
			// when that flow reports back.
			if (event.getClickCount() == 2) {
				TasksAccount selectedItem = listViewAccounts.getSelectionModel().getSelectedItem();
				if (selectedItem != null) {
					onEditAccount(selectedItem, viewContext, toolbar.getScene().getWindow(), () -> {
						reloadAccounts(viewContext.bundle);
					});
				}
			}
			// A single right click builds a menu that depends on the selected type: EXCHANGE gets
			// categories, LOCAL_SYNC gets copy-URL and change-password, and every other type gets
			// no items.
			if (event.getButton() == MouseButton.SECONDARY && event.getClickCount() == 1) {
				ContextMenu c = new ContextMenu();
				TasksAccount selectedItem = listViewAccounts.getSelectionModel().getSelectedItem();
				if (selectedItem != null && selectedItem.getAccountType() == TasksAccount.TasksAccountType.EXCHANGE) {
					MenuItem exchange = new MenuItem(viewContext.bundle.getString("exchangecategories"));
					exchange.setOnAction(event1 -> {
						MailUtils.showExchangeCategories(selectedItem.getPk(), ExchangeCategory.AccountType.TASKS,
								toolbar.getScene().getWindow(), settings);
					});
					c.getItems().add(exchange);
				} else if (selectedItem != null && selectedItem.getAccountType() == TasksAccount.TasksAccountType.LOCAL_SYNC) {
					MenuItem copyUrl = new MenuItem(viewContext.bundle.getString("copyurl"));
					copyUrl.setOnAction(event1 -> {
						LocalSyncServer localSyncServer = Controller.localSyncServer;
						int port = localSyncServer.port;
						// The account key follows the path with no separator; for example, key 7
						// ends the URL in /taskaccount7, behind the local IP and the sync server's
						// port.
						String s = "https://" + NetworkUtils.getLocalIpAddress() + ":" + port + "/taskaccount" + selectedItem.getPk();
						DialogUtils.copyToClipboard(s);
					});
					c.getItems().add(copyUrl);

					MenuItem item = new MenuItem(viewContext.bundle.getString("changepassword"));
					item.setOnAction(event1 -> {
						DialogUtils.openDialog(selectedItem.getName(),
								"/com/prilelia/desktop/controller/changepassword.fxml",
								settings,
								new LocalSyncPasswordConfigurator(this, selectedItem), true);

					});
					c.getItems().add(item);
				}
				// The menu is shown only when a type-specific item was added; the appended cancel
				// item has no action and just closes it.
				if (c.getItems().size() > 0) {
					c.getItems().add(new SeparatorMenuItem());
					c.getItems().add(new MenuItem(viewContext.bundle.getString("cancel")));
					c.show(listViewAccounts, event.getScreenX(), event.getScreenY());
				}
				// Right clicks are consumed whether or not a menu was shown.
				event.consume();
			}
		});

		listViewAccounts.setCellFactory(new AccountCellFactory(this));

		listViewAccounts.getSelectionModel().selectedItemProperty().addListener((observableValue, oldS, newS) -> {
			updateDeleteButton();
		});

		// Sets the initial button state, because the listener above only reacts to later selection
		// changes.
		updateDeleteButton();
	}

	/**
	 * The button is disabled with no selection or for a MACOS account, so onDeleteAccount started
	 * from the button has a non-null selection.
	 */
	private void updateDeleteButton() {
		buttonDeleteAccount.setDisable(listViewAccounts.getSelectionModel().getSelectedItem() == null
				|| listViewAccounts.getSelectionModel().getSelectedItem().getAccountType() == TasksAccount.TasksAccountType.MACOS);
	}

	/**
	 * The label order sets the indices AddAccountMenuListener switches on; for example, "Local
	 * Sync" is the seventeenth label and arrives as 16.
	 */
	public void onAddAccount(ActionEvent actionEvent) {
		DialogUtils.showChoiceDialog(new AddAccountMenuListener(this),
				"Google",
				bundle.getString("local"),
				"CalDAV",
				"Yahoo",
				"Fruux",
				"iCloud",
				"Baikal",
				SetupCalDAVAccountController.AccountOptions.GMX.getDisplayName(),
				SetupCalDAVAccountController.AccountOptions.GMX_COM.getDisplayName(),
				"Web.de",
				"Nextcloud",
				"ownCloud",
				"Microsoft Exchange",
				"Microsoft Office 365",
				"Microsoft Office 365 Graph API",
				"Toodledo",
				"Local Sync");
	}

	/**
	 * When an account is being edited, the dialog is pre-filled and told whether a non-blank URL
	 * exists. The listener then updates that account, or creates one when existingAccount is null.
	 */
	static void openExchangeAccount(ViewContext settings, TasksAccount existingAccount, Runnable runOnNewAccount) {
		DialogUtils.openDialog("Microsoft Exchange",
				"/com/prilelia/desktop/controller/setupexchangeaccountcontroller.fxml",
				settings, (SetupExchangeAccountController dialog) -> {
					if (existingAccount != null) {
						dialog.setExistingData(existingAccount.getUsername(), existingAccount.getPassword(new ColorUtils()), !StringUtils.isBlank(existingAccount.getUrl()), existingAccount.getUrl());
					}
					dialog.setCreateAccountListener(new NewAccountListener(existingAccount, settings, runOnNewAccount));
				}, true);
	}

	/**
	 * Constructing the login controller starts the flow; the username is pre-filled only when
	 * editing.
	 */
	static void openExchangeOAuthAccount(ViewContext settings, TasksAccount existingAccount, Runnable runOnNewAccount, Window ownerWindow) {
		TasksOffice365LoginController tasksOffice365LoginController = new TasksOffice365LoginController(settings, null, ownerWindow, null, null,
				existingAccount != null ? existingAccount.getUsername() : null, existingAccount, runOnNewAccount);
	}

	static void openGraphApiAccount(ViewContext settings, TasksAccount existingAccount, Runnable runOnNewAccount, Window ownerWindow) {
		TasksOffice365GraphLoginController tasksOffice365LoginController = new TasksOffice365GraphLoginController(settings, null, ownerWindow, null, null,
				existingAccount != null ? existingAccount.getUsername() : null, existingAccount, runOnNewAccount);
	}

	/**
	 * The task manager is fetched again from CalendarData and its items are set, then refresh
	 * redraws cells whose account fields changed while the items stayed the same.
	 */
	void reloadAccounts(ResourceBundle bundle) {
		TaskManager tmgs = CalendarData.getInstance(bundle, settings.actionsManager).getTaskManager();
		listViewAccounts.setItems(tmgs.accounts.getItems());
		listViewAccounts.refresh();
	}

	/**
	 * Chooses the edit flow by account type; types not handled here, such as LOCAL_SYNC and MACOS,
	 * do nothing. An EXCHANGE account with a non-null OAuth2 expiry goes to the OAuth flow,
	 * otherwise to the password dialog. runAfterCreation is passed on only by the EXCHANGE and
	 * EXCHANGE_GRAPH_API branches.
	 */
	public static void onEditAccount(TasksAccount selectedItem, ViewContext settings, Window ownerWindow, Runnable runAfterCreation) {
		if (selectedItem.getAccountType() == TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW) {
			try {
				Logger.getGlobal().log(Level.INFO, "Editing task account.");
				new GoogleTasksLoginController(selectedItem, settings, ownerWindow);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (selectedItem.getAccountType() == TasksAccount.TasksAccountType.EXCHANGE) {
			if (selectedItem.getOauth2expireson() != null) {
				openExchangeOAuthAccount(settings, selectedItem, runAfterCreation,  ownerWindow);
			} else {
				openExchangeAccount(settings, selectedItem, runAfterCreation);
			}
		} else if (selectedItem.getAccountType() == TasksAccount.TasksAccountType.EXCHANGE_GRAPH_API) {
			openGraphApiAccount(settings, selectedItem, runAfterCreation, ownerWindow);
		} else if (selectedItem.getAccountType() == TasksAccount.TasksAccountType.TOODLEDO) {
			try {
				// For editing, the selected account goes in as the last argument, where the add
				// flow passes null.
				new ToodledoBrowserLoginController(settings, new TasksAccount(), () -> {}, null, "", selectedItem);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (selectedItem.getAccountType() == TasksAccount.TasksAccountType.CALDAV) {
			// A CalDAV account can only change its password here, in a dialog titled with its
			// display name.
			DialogUtils.openDialog(selectedItem.getDisplayName(new ConvertTranslations()),
					"/com/prilelia/desktop/controller/changepassword.fxml",
					settings,
					new TasksAccountPasswordConfigurator(settings, selectedItem), true);
		}
	}

	public void onDeleteAccount(ActionEvent actionEvent) {
		// Asks for confirmation with custom Delete and Cancel buttons; the account is deleted only
		// when Delete is chosen.
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Delete account");
		TasksAccount selectedItem = listViewAccounts.getSelectionModel().getSelectedItem();
		alert.setHeaderText("Would you really like to delete the account " + selectedItem.getName() + "?");

		ButtonType deleteButton = new ButtonType("Delete");
		ButtonType cancelButton = new ButtonType("Cancel");
		alert.getButtonTypes().setAll(deleteButton, cancelButton);

		Optional<ButtonType> res = alert.showAndWait();
		// Any other result, including Cancel or closing the dialog, leaves the account untouched.
		if (res.isPresent() && res.get() == deleteButton) {
			TaskManager tmgs = CalendarData.getInstance(bundle, settings.actionsManager).getTaskManager();
			// Removing from the task manager's items also removes the account from the bound list
			// view, and the refresh after it reloads the task manager's data.
			tmgs.accounts.getItems().remove(selectedItem);
			CalendarData.getInstance(bundle, settings.actionsManager).getTaskManager().refresh();
		}
	}

	@Override
	public void setCalendarData(CalendarData calendarData) {
		// Read through the cell chain by VisibilityChangeListener and by the local sync creation
		// in AddAccountMenuListener.
		this.calendarData = calendarData;
	}

	public void setOnSyncOptionsClicked(Runnable runnable) {
		this.syncOptionsClicked = runnable;
	}

	@NotNull
	public ViewContext getProgramSettings() {
		// Null until setProgramSettings has run.
		return this.settings;
	}
}
