/*
 * Renders each account as a checkbox row whose check state switches contact syncing for that
 * account, with a context menu to redownload its contacts. Each update gives the checkbox a fresh
 * boolean property. The property's listener either refuses the change with a message, or saves the
 * account and refreshes the contact groups and the lookup index.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.EventDay
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.network.contacts.ContactUtils
import com.prilelia.desktop.network.contacts.ContactSyncState
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.cell.CheckBoxListCell
import javafx.util.Callback

class ContactAccountListCell(val programSettings: ViewContext) : CheckBoxListCell<Account>() {

    init {
        converter = AccountConverter()
    }

    override fun updateItem(account: Account?, empty: Boolean) {
        if (empty) {
            text = ""
        } else {
            setText(account?.displayName)
            // A new property is built from account.isSyncContacts on each update, so the checkbox
            // shows the stored value. The callback passes this cell so the listener can reach
            // programSettings.
            selectedStateCallback = Callback { this.createSyncProperty(this, it) }
            val cm = ContextMenu()
            val miRedownload = MenuItem(programSettings.bundle.getString("redownloadcontacts"))
            miRedownload.setOnAction { this.redownloadContacts(account, this, it) }
            cm.items.add(miRedownload)
            contextMenu = cm
        }
        super.updateItem(account, empty)
    }

    private fun onSyncContactsChanged(account: Account, cell: ContactAccountListCell, value: ObservableValue<out Boolean>, oldValue: Boolean, newValue: Boolean) {
        // Turning sync on for an account without contacts scope only shows a message and saves
        // nothing. Turning sync off always goes to the save branch.
        if (newValue && !account._isHasContactsScope()) {
            if (account.accountType == Account.AccountType.GOOGLE_CALENDAR) {
                DialogUtils.showMessage("When adding this account under \"Settings > Accounts\" you didn't select the contacts permission. You cannot sync contacts with this account.")
            } else {
                DialogUtils.showMessage("This account does not support syncing contacts.")
            }
        } else {
            account.isSyncContacts = newValue
            AccountRepository.getInstance(cell.programSettings.bundle).saveAccount(account)
            ContactRepository.getInstance()!!.contactGroups.scheduleRefresh()
            if (account.accountType == Account.AccountType.MAC_CALENDAR) {
                // The birthday display is switched off and back on, then a data change is fired,
                // so listeners see the setting change. This happens only when birthdays are
                // already shown.
                if (PropertyUtils.getBooleanProperty("displaycontactsbirthdays", false)) {
                    cell.programSettings.settings.setDisplayContactsBirthdays(false)
                    cell.programSettings.settings.setDisplayContactsBirthdays(true)
                    cell.programSettings.settings.fireDataChanged()
                }
            }
            ContactRepository.getInstance()!!.lookupIndex.update(ContactSyncState(true))
        }
    }

    private fun createSyncProperty(cell: ContactAccountListCell, account: Account): ObservableValue<Boolean> {
        val property = SimpleBooleanProperty(account.isSyncContacts)
        property.addListener { value, oldValue, newValue -> onSyncContactsChanged(account, cell, value, oldValue, newValue) }
        return property
    }

    private fun redownloadContacts(account: Account?, cell: ContactAccountListCell, actionEvent: ActionEvent) {
        // The account is the cell's current item and is passed on even when it is null.
        ContactUtils.resetContactsSync(account, cell.programSettings)
    }
}
