/*
 * Maps the index chosen in the add-account menu to a setup flow. Google goes through a static
 * method on the settings controller, and a local account is added directly. Every other entry goes
 * through an open method on the controller, which gets the controller's settings and the toolbar's
 * window as owner. Only the controller is stored, and its settings and toolbar are read afresh on
 * each selection.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.SetupCalDAVAccountController.AccountOptions;
import com.prilelia.desktop.foundation.ChoiceCallback;

final class AccountMenuListener implements ChoiceCallback {
    /**
     * The settings controller whose settings, toolbar and open methods each branch uses. It is set
     * once in the constructor.
     */
    private SettingsAccountsController controller;
    AccountMenuListener(SettingsAccountsController controller) {
        this.controller = controller;
    }
    @Override
    public void optionSelected(int index) {
        // Each index must match the position of its entry in the menu. Reordering the menu without
        // changing this switch opens the wrong setup. 0 is Google, 1 a local account. 2 to 13 open
        // the CalDAV dialog, differing only in the AccountOptions value. 14 to 19 open Exchange,
        // Office 365, Graph API, WebCal, Local Sync and the ICS import. Any index outside 0 to 19
        // does nothing.
        switch (index) {
            case 0:
                // The static Google setup is the only call that receives an extra null as its
                // second argument.
                SettingsAccountsController.createNewGoogleAccount(this.controller.settings, null, this.controller.toolbar.getScene().getWindow());
                break;
            case 1:
                // This branch passes nothing and never touches the toolbar's scene, so it does not
                // depend on the toolbar being shown.
                this.controller.addLocalAccount();
                break;
            case 2:
                // Every CalDAV branch uses the toolbar's scene window as the dialog owner, so
                // the toolbar must already be in a showing scene.
                this.controller.openCalDAVSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.CALDAV);
                break;
            case 3:
                this.controller.openCalDAVSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.CARDDAV);
                break;
            case 4:
                this.controller.openCalDAVSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.YAHOO);
                break;
            case 5:
                this.controller.openCalDAVSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.FRUUX);
                break;
            case 6:
                this.controller.openCalDAVSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.ICLOUD);
                break;
            case 7:
                this.controller.openCalDAVSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.ICLOUD_CARDDAV);
                break;
            case 8:
                this.controller.openCalDAVSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.BAIKAL);
                break;
            case 9:
                this.controller.openCalDAVSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.GMX);
                break;
            case 10:
                this.controller.openCalDAVSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.GMX_COM);
                break;
            case 11:
                this.controller.openCalDAVSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.WEBDE);
                break;
            case 12:
                this.controller.openCalDAVSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.NEXTCLOUD);
                break;
            case 13:
                this.controller.openCalDAVSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow(), AccountOptions.OWNCLOUD);
                break;
            case 14:
                this.controller.openExchangeSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow());
                break;
            case 15:
                // Office 365 login (15) and Graph login (16) are separate flows on the controller,
                // each given the same settings and owner window.
                this.controller.openOffice365Login(this.controller.settings, this.controller.toolbar.getScene().getWindow());
                break;
            case 16:
                this.controller.openGraphLogin(this.controller.settings, this.controller.toolbar.getScene().getWindow());
                break;
            case 17:
                // WebCal (17), Local Sync (18) and the ICS import (19) follow the same pattern of
                // settings plus owner window, with no account option.
                this.controller.openWebCalSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow());
                break;
            case 18:
                this.controller.openLocalSyncSetup(this.controller.settings, this.controller.toolbar.getScene().getWindow());
                break;
            case 19:
                // As the last case it needs no break. Adding a case after it means adding one
                // here, or selection 19 would fall through into the new case.
                this.controller.openICSImport(this.controller.settings, this.controller.toolbar.getScene().getWindow());
        }

    }
}
