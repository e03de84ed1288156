/*
 * Binds the CategoryList configuration of the calendar folder through the manager's EWS service
 * and parses its XML data. It then replaces all stored categories of the account and kind with one
 * row per category element.
 */
package com.prilelia.common.exchange

import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.persistency.DatabaseAccess
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import microsoft.exchange.webservices.data.core.enumeration.misc.UserConfigurationProperties
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.misc.UserConfiguration
import org.w3c.dom.Element

/**
 * Takes the mailbox's master category list (the "CategoryList" configuration of the calendar
 * folder) over into the stored categories of an account over EWS.
 */
class ServerSession(private val manager: ExchangeCalendarSyncManager2, val pk: Int, private val accountType: ExchangeCategory.AccountType) {

    fun start() {
        val configuration = UserConfiguration.bind(manager.exchangeService, "CategoryList", WellKnownFolderName.Calendar,
                UserConfigurationProperties.XmlData)
        val factory = DocumentBuilderFactory.newInstance()
        // The builder refuses DOCTYPE declarations and expands neither XInclude nor entity
        // references, so it reads only the list's own elements.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        // Parsing happens before the transaction, so an unreadable list throws before any stored
        // row is deleted.
        val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(configuration.xmlData))
        val nodes = document.getElementsByTagName("category")
        DatabaseAccess.getInstance().runInTransaction(Runnable {
            // Deleting first makes each run a full replace, so categories gone from the server
            // disappear from the store.
            DatabaseAccess.getInstance().deleteWhere("fkAccount=? AND accountType=?", ExchangeCategory::class.java,
                    listOf(pk, accountType))
            for (i in 0 until nodes.length) {
                val node = nodes.item(i) as Element
                val category = ExchangeCategory()
                category.fkAccount = pk
                category.accountType = accountType
                category.name = node.getAttribute("name")
                category.identifier = node.getAttribute("guid")
                // DOM returns an empty string for a missing attribute, so a category without a
                // numeric colour gets -1, and a missing name or guid is stored as empty text.
                category.colorCode = node.getAttribute("color").toIntOrNull() ?: -1
                DatabaseAccess.getInstance().save(category)
            }
        })
    }
}
