/*
 * Maps each AccountOptions value to its displayName and back; a null value converts to an empty
 * label.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.SetupCalDAVAccountController
import javafx.util.StringConverter

class AccountOptionsConverter : StringConverter<SetupCalDAVAccountController.AccountOptions>() {

    override fun toString(o: SetupCalDAVAccountController.AccountOptions?): String {
        return o?.displayName ?: ""
    }

    /**
     * Any text that matches no displayName, including null, falls back to CALDAV instead of
     * failing.
     */
    override fun fromString(string: String?): SetupCalDAVAccountController.AccountOptions {
        return SetupCalDAVAccountController.AccountOptions.values().firstOrNull {
            it.displayName == string
        } ?: SetupCalDAVAccountController.AccountOptions.CALDAV
    }
}
