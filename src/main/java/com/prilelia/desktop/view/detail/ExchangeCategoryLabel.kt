/*
 * A label showing one category name. It is coloured through the -category-color CSS variable when
 * the sync holder's list has a category with the same account id, account type and name. Calendar
 * accounts are looked up in the settings and task accounts in the task manager, and whether the
 * account uses the Graph API is passed on to the colour calculation. If no category or no account
 * matches, no inline style is set and only the style class applies.
 */
package com.prilelia.desktop.view.detail

import com.prilelia.common.exchange.ExchangeCalendarSyncManager
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.control.Label
import org.apache.commons.lang.StringUtils

class ExchangeCategoryLabel(name: String?, accountId: Int, accountType: ExchangeCategory.AccountType, programSettings: ViewContext) :
    Label(name) {

    init {
        // Find matching category and if found set the color.
        ExchangeCalendarSyncManager.getSyncHolder().exchangeCategories.stream().filter { c: ExchangeCategory -> matchesCategory(accountId, accountType, name, c) }
            .findAny().also {
                if (it.isPresent) {
                    val category = it.get()
                    if (accountType == ExchangeCategory.AccountType.CALENDAR) {
                        programSettings.settings.getAccount(accountId)?.let {
                            style =
                                "-category-color: #${DialogUtils.toHex(EventFormatter.getExchangeCategoryColor(category, it.accountType == Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR))};"
                        }
                    } else {
                        programSettings.settings.taskManager.findAccountByPk(accountId)?.let {
                            style =
                                "-category-color: #${DialogUtils.toHex(EventFormatter.getExchangeCategoryColor(category, it.accountType == TasksAccount.TasksAccountType.EXCHANGE_GRAPH_API))};"
                        }

                    }
                }
            }

        // This class is added whether or not a colour was found.
        styleClass.add("detail-exchange-category")
    }

    companion object {
        private fun matchesCategory(
            accountId: Int,
            type: ExchangeCategory.AccountType,
            name: String?,
            c: ExchangeCategory
        ) = c.fkAccount == accountId && c.accountType == type && StringUtils.equals(c.name, name)
    }
}
