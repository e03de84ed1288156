/*
 * Turns a failed mail sign-in into a single confirmation dialog whose confirm action starts
 * reauthentication through the view context's actions manager.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.stage.Window

/**
 * Tells the user that signing in to a mail account failed and offers to sign in again.
 */
object AccountErrorController {

    @JvmStatic
    fun showAuthenticationError(account: MailAccount, context: ViewContext, owner: Window?) {
        // The message is the localized errorlogindata text followed by the account name in
        // parentheses; the Runnable is the confirm action.
        DialogUtils.showConfirmation("${context.bundle.getString("errorlogindata")} (${account.name})", "error", context.bundle, null,
            Runnable { context.actionsManager.reauthenticate(account) })
    }
}
