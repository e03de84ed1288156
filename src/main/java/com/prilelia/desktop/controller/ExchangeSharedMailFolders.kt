/*
 * Keeps the list of shared Exchange mailbox addresses for a MailAccount, built on
 * ExchangeSharedResources. The addresses are stored in the account's exchangeSharedCalendars field
 * as a comma-separated string and shown in the list view. refreshList writes the list back and
 * saves the account through MailManager.store. The service comes from ExchangeMailSync, and the
 * folder is the Inbox.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.exchange.ExchangeMailSync
import com.prilelia.desktop.network.mail.MailManager
import com.sun.javafx.collections.ObservableListWrapper
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName

class ExchangeSharedMailFolders: ExchangeSharedResources() {
    var account: MailAccount? = null
        set(value) {
            field = value

            val list = (field!!.exchangeSharedCalendars?.split(",")?.filter {
                it.isNotBlank()
            }?.toMutableList() ?: mutableListOf())

            emailAddresses = list
            val modelList = emailAddresses.map {
                DateUtils(it)
            }.toMutableList()

            listViewSharedCalendars.items = ObservableListWrapper(modelList)
        }

    override fun refreshList() {
        // An empty list is stored as "".
        account!!.exchangeSharedCalendars = listViewSharedCalendars.items.map {
            it.address
        }.joinToString(",")

        MailManager.store.accounts.save(account!!)
    }

    override fun getExchangeService(): ExchangeService {
        // Each call builds a new ExchangeMailSync over the shared store.
        return ExchangeMailSync(account!!, MailManager.store, programSettings.bundle).exchangeService
    }

    override fun getFolderName(): WellKnownFolderName {
        return WellKnownFolderName.Inbox
    }
}
