/*
 * Forwards every change to the observed mail account list to the owner's refresh, so its sender
 * addresses are rebuilt.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAccount
import javafx.collections.ListChangeListener

class AccountChangeListener(private val owner: MailSenderAddressList): ListChangeListener<MailAccount> {
    override fun onChanged(change: ListChangeListener.Change<out MailAccount>?) {
        owner.refresh()
    }

}
