/*
 * Maintains an observable list of sender addresses: one per mail account from its emailaddress,
 * plus one per MailAlias row read from the database. Construction registers an
 * AccountChangeListener on the accounts and runs refresh, so any account change rebuilds the list.
 * The desired list is computed at once but applied later through DialogUtils.runLater, where
 * ListMerger fills add and remove lists that are then applied to senderAddresses in place.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.common.sync.ListMerger
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAlias
import com.prilelia.desktop.model.db.mails.MailSenderAddress
import com.prilelia.desktop.persistency.DatabaseAccess
import com.sun.javafx.collections.ObservableListWrapper

class MailSenderAddressList(private val accounts: javafx.collections.ObservableList<MailAccount>) {
    val senderAddresses = ObservableListWrapper<MailSenderAddress>(mutableListOf());

    init {
        accounts.addListener(AccountChangeListener(this))
        refresh()
    }

    fun refresh() {
        val items = accounts.map { MailSenderAddress(it.pk, it.emailaddress) }.toMutableList()

        // The condition "1=1" with no parameters loads every alias row, across all accounts.
        items.addAll(DatabaseAccess.getInstance().findWhere(MailAlias::class.java,
                "1=1", null as List<Any?>?)
                .map { MailSenderAddress(it.fkMailAccount, it.pk, it.sendAsEmail, it) })

        DialogUtils.runLater {
            syncSenderAddresses(items, this)
        }
    }

    private fun syncSenderAddresses(list: List<MailSenderAddress>, addressList: MailSenderAddressList) {
            val remove = arrayListOf<MailSenderAddress>()
            val add = arrayListOf<MailSenderAddress>()
            // Collecting removals and additions first and applying them afterwards keeps
            // senderAddresses from being mutated while ListMerger is still comparing it against
            // the new list.
            ListMerger.merge(list, addressList.senderAddresses, SenderAddressSync(add, remove));
            addressList.senderAddresses.removeAll(remove)
            addressList.senderAddresses.addAll(add)
    }


}
