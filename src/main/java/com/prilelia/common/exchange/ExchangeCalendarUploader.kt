/*
 * Loads the stored categories of one account and kind and hands them, with Graph's master list, to
 * ListMerger, which calls back into add, update, delete and matches here. add and update both go
 * through copy, which overwrites identifier, name and colour and saves the row.
 */
package com.prilelia.common.exchange

import com.prilelia.common.exchange.json.ExchangeGraphAPI
import com.prilelia.common.exchange.json.GraphExchangeCategory
import com.prilelia.common.sync.ListMerger
import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.persistency.DatabaseAccess

/**
 * Brings the categories of an account (its calendar or its tasks) in line with the mailbox's
 * master category list: new ones are stored, changed names and colours taken over, removed ones
 * deleted.
 */
class ExchangeCalendarUploader(private val api: ExchangeGraphAPI, private val accountPk: Int,
                               private val accountType: ExchangeCategory.AccountType) : SyncCallback<GraphExchangeCategory, ExchangeCategory> {

    fun upload() {
        val stored = DatabaseAccess.getInstance().findWhere(ExchangeCategory::class.java, "fkAccount=? AND accountType=?", accountPk, accountType)
        ListMerger.merge(api.getMasterCategories(), stored, this)
    }

    private fun copy(received: GraphExchangeCategory, category: ExchangeCategory) {
        category.identifier = received.id
        category.name = received.displayName
        // "preset7" becomes 7; "none", a null colour or any other text becomes -1.
        category.colorCode = received.color?.removePrefix("preset")?.toIntOrNull() ?: -1
        DatabaseAccess.getInstance().save(category)
    }

    override fun add(received: GraphExchangeCategory) {
        val category = ExchangeCategory()
        // Owner and kind are set before copy saves, so the next upload's query finds the new row.
        category.fkAccount = accountPk
        category.accountType = accountType
        copy(received, category)
    }

    override fun update(received: GraphExchangeCategory, inDb: ExchangeCategory) {
        copy(received, inDb)
    }

    override fun delete(inDb: ExchangeCategory) {
        DatabaseAccess.getInstance().delete(inDb)
    }

    override fun matches(received: GraphExchangeCategory, inDb: ExchangeCategory): Boolean {
        // Reads as (ids equal and not null) or names equal, so a category renamed on the server
        // still matches by id, and one without an id can match by name.
        return received.id != null && received.id == inDb.identifier || received.displayName == inDb.name
    }
}
