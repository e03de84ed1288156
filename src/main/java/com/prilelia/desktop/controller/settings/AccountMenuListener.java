package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.SetupCalDAVAccountController.AccountOptions;
import com.prilelia.desktop.foundation.ChoiceCallback;

/**
 * Maps the index chosen in the add-account menu to a setup action.
 */
final class AccountMenuListener implements ChoiceCallback {
    private SettingsAccountsController controller;
    AccountMenuListener(SettingsAccountsController controller) {
        this.controller = controller;
    }
    @Override
    public void optionSelected(int index) {
        // Each index must match the position of its entry in the menu. Reordering the menu without
        // changing this switch opens the wrong setup. 0 is Google. 1 calls access$200. 2 to 13
        // call access$300, differing only in the AccountOptions value. 14 to 19 call access$400
        // through access$900. Any index outside 0 to 19 does nothing.
        switch (index) {
            case 0:
                SettingsAccountsController.createNewGoogleAccount(this.controller.settings, null, this.controller.toolbar.getScene().getWindow());
                break;
            case 1:
                SettingsAccountsController.access$200(this.controller);
                break;
            case 2:
                // Every access$300 branch uses the toolbar's scene window as the dialog owner, so
                // the toolbar must already be in a showing scene.
                SettingsAccountsController.access$300(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.CALDAV);
                break;
            case 3:
                SettingsAccountsController.access$300(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.CARDDAV);
                break;
            case 4:
                SettingsAccountsController.access$300(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.YAHOO);
                break;
            case 5:
                SettingsAccountsController.access$300(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.FRUUX);
                break;
            case 6:
                SettingsAccountsController.access$300(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.ICLOUD);
                break;
            case 7:
                SettingsAccountsController.access$300(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.ICLOUD_CARDDAV);
                break;
            case 8:
                SettingsAccountsController.access$300(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.BAIKAL);
                break;
            case 9:
                SettingsAccountsController.access$300(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.GMX);
                break;
            case 10:
                SettingsAccountsController.access$300(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.GMX_COM);
                break;
            case 11:
                SettingsAccountsController.access$300(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.WEBDE);
                break;
            case 12:
                SettingsAccountsController.access$300(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.NEXTCLOUD);
                break;
            case 13:
                SettingsAccountsController.access$300(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.OWNCLOUD);
                break;
            case 14:
                SettingsAccountsController.access$400(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow());
                break;
            case 15:
                SettingsAccountsController.access$500(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow());
                break;
            case 16:
                SettingsAccountsController.access$600(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow());
                break;
            case 17:
                SettingsAccountsController.access$700(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow());
                break;
            case 18:
                SettingsAccountsController.access$800(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow());
                break;
            case 19:
                SettingsAccountsController.access$900(this.controller, this.controller.settings, this.controller.toolbar.getScene().getWindow());
        }

    }
}
