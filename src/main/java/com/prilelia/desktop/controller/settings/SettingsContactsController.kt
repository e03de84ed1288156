/*
 * Lists the accounts that can supply contacts, with one ContactAccountListCell per row. initialize
 * shows a filtered view of the repository's account list and installs a cell factory. The factory
 * reads the stored view context each time it makes a cell, so cells get whatever
 * setProgramSettings stored last.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback
import java.net.URL
import java.util.ResourceBundle

class SettingsContactsController : ProgramSettingsAware2, Initializable {
    private val programSettingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var listViewAccounts: ListView<Account>

    override fun initialize(location: URL, resources: ResourceBundle) {
        // filtered gives a live FilteredList, so accounts added to or removed from the repository
        // list appear in or leave the view, keeping only those that pass isContactAccount.
        listViewAccounts.items = AccountRepository.getInstance(resources).accounts.filtered {
            isContactAccount(it)
        }
        listViewAccounts.refresh()

        listViewAccounts.cellFactory = Callback { createAccountCell(this, it) }
    }

    override fun setProgramSettings(programSettings: ViewContext) {
        programSettingsHolder.programSettings = programSettings
    }

    fun getProgramSettings(): ViewContext {
        return programSettingsHolder.programSettings
    }

    private fun createAccountCell(controller: SettingsContactsController, view: ListView<Account>): ListCell<Account> {
        // Each new cell captures the view context held at the moment it is created.
        return ContactAccountListCell(controller.getProgramSettings())
    }

    /**
     * An account passes if it has the contacts scope or is of type GOOGLE_CALENDAR, so a
     * GOOGLE_CALENDAR account without that scope is still listed.
     */
    private fun isContactAccount(account: Account): Boolean {
        if (!account._isHasContactsScope() &&
            account.accountType != Account.AccountType.GOOGLE_CALENDAR) {
            return false
        }
        return true
    }

}
