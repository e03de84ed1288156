package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.Account
import javafx.util.StringConverter

class AccountConverter : StringConverter<Account>() {

    /**
     * Render the user account as string.
     * It will show the displayname and maybe some additional information if the user does not have Contacts permission.
     */
    override fun toString(po: Account?): String {
        var label = po?.displayName ?: ""

        // Accounts without contacts scope get a suffix, and Google calendar accounts are told a
        // permission is missing.
        if (po != null && !po._isHasContactsScope()) {
            if (po.accountType == Account.AccountType.GOOGLE_CALENDAR) {
                label += " (no contacts permission)"
            } else {
                label += " (no contacts)"
            }
        }

        return label
    }

    /**
     * The text is ignored, and any input yields a new empty Account.
     */
    override fun fromString(string: String?): Account {
        return Account()
    }
}
