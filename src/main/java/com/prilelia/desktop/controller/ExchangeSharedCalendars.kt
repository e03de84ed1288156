/*
 * Keeps the list of shared calendar addresses for an Exchange calendar Account, built on
 * ExchangeSharedResources. Setting account splits the stored comma string into list view items.
 * refreshList joins the items back into the string and saves the account. The base class gets its
 * ExchangeService and the Calendar folder from the overrides here.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.ExchangeCalendarSyncManager
import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.notshared.ProgramSettings
import com.sun.javafx.collections.ObservableListWrapper
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName

class ExchangeSharedCalendars: ExchangeSharedResources() {
    var account: Account? = null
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
        // This reverses the split in the setter; an empty list is stored as "".
        account!!.exchangeSharedCalendars = listViewSharedCalendars.items.map {
            it.address
        }.joinToString(",")

        AccountRepository.getInstance(programSettings.bundle).saveAccount(account)
    }

    override fun getExchangeService(): ExchangeService {
        // Each call builds a new sync manager just to get its service.
        return ExchangeCalendarSyncManager(programSettings.calendarData, account!!, programSettings as ProgramSettings).service
    }

    override fun getFolderName(): WellKnownFolderName {
        return WellKnownFolderName.Calendar
    }
}
