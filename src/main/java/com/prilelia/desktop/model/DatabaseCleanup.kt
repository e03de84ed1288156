/*
 * Deletes an account's rows and sweeps rows whose parent row is gone, by passing SQL WHERE clauses
 * to DatabaseAccess.deleteWhere, and prunes the contact and group lists held by ContactRepository.
 * deleteAccountData deletes child tables before the tables their subqueries read, drops the
 * account from AccountRepository, then calls deleteOrphanedRecords, whose contact pruning uses the
 * accounts still in that repository. The object also holds two shared thread pools and a helper
 * that selects the tabs enclosing a JavaFX node.
 */
package com.prilelia.desktop.model

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.ColorEntry
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.db.ContactImage
import com.prilelia.desktop.model.db.ContactInGroup
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactUserDefinedField
import com.prilelia.desktop.model.db.ContactXML
import com.prilelia.desktop.model.db.CustomerNotification
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.GoogleEventLabel
import com.prilelia.desktop.model.db.Note
import com.prilelia.desktop.model.db.NoteBook
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.model.db.ParsedRecurrenceException
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.ServerSession
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.persistency.DatabaseAccess
import java.util.Collections
import java.util.ResourceBundle
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javafx.scene.Node
import javafx.scene.control.TabPane

object DatabaseCleanup {

    /**
     * Single worker thread, so tasks submitted here run one at a time in submission order.
     */
    @JvmField
    val serialPool: ExecutorService = Executors.newFixedThreadPool(1)

    /**
     * Up to four tasks run at once; further tasks wait in the pool's queue.
     */
    @JvmField
    val parallelPool: ExecutorService = Executors.newFixedThreadPool(4)

    @JvmStatic
    fun <T> singletonList(value: T): List<T> = Collections.singletonList(value)

    @JvmStatic
    fun init() {
    }

    @JvmStatic
    fun deleteAccountData(account: Account, bundle: ResourceBundle) {
        // Events and labels go first because their subquery finds the account's calendars through
        // Calendar rows deleted two lines below.
        DatabaseAccess.getInstance().deleteWhere("fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=" + account.pk + ")", Event::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=" + account.pk + ")", GoogleEventLabel::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkAccount=" + account.pk, Calendar::class.java, null as List<*>?)
        DatabaseAccess.getInstance().delete(account)
        // Uses account.pk from the in-memory object, which still holds the key after its row is
        // deleted.
        DatabaseAccess.getInstance().deleteWhere("fkAccount=" + account.pk, ColorEntry::class.java, null as List<*>?)
        ServerSession.getInstance().reset()
        // Must come before deleteOrphanedRecords, which drops contacts and groups whose fkAccount
        // is not among the repository's remaining accounts.
        AccountRepository.getInstance(bundle).accounts.remove(account)
        deleteOrphanedRecords(bundle)
        ContactRepository.getInstance()!!.removeAccountContacts(account, bundle)
        ContactRepository.getInstance()!!.removeOrphanedData(bundle)
        if (account.accountType == Account.AccountType.EVERNOTE) {
            // Notes go before notebooks because their subquery reads the NoteBook rows; for other
            // account types this step is skipped.
            DatabaseAccess.getInstance().deleteWhere("fkNoteBook IN (SELECT pk FROM NoteBook WHERE fkAccount=" + account.pk + ")", Note::class.java, null as List<*>?)
            DatabaseAccess.getInstance().deleteWhere("fkAccount=" + account.pk, NoteBook::class.java, null as List<*>?)
        }
    }

    @JvmStatic
    fun deleteOrphanedRecords(bundle: ResourceBundle) {
        DatabaseAccess.getInstance().deleteWhere("fkEvent NOT IN (SELECT pk FROM Event)", Attendee::class.java, null as List<*>?)
        // Reminders with fkEvent 0 are kept, while one with fkEvent 57 and no Event 57 is deleted.
        DatabaseAccess.getInstance().deleteWhere("fkEvent NOT IN (SELECT pk FROM Event) AND fkEvent != 0", Reminder::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkEvent NOT IN (SELECT pk FROM Event)", ParsedRecurrence::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkEvent NOT IN (SELECT pk FROM Event)", Attachment::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkEvent NOT IN (SELECT pk FROM Event)", CustomerNotification::class.java, null as List<*>?)
        // Runs after ParsedRecurrence, so exceptions whose recurrence was deleted just above are
        // caught in the same pass.
        DatabaseAccess.getInstance().deleteWhere("fkParsedRecurrenceException NOT IN (SELECT pk FROM ParsedRecurrence)", ParsedRecurrenceException::class.java, null as List<*>?)

        // Delete Google event labels where the Calendar no longer exists.
        DatabaseAccess.getInstance().deleteWhere("fkCalendar NOT IN (SELECT pk FROM Calendar)", GoogleEventLabel::class.java, null as List<*>?)

        // Keys of accounts still in the repository; after deleteAccountData removes an account,
        // its pk is absent here.
        val accountPks = AccountRepository.getInstance(bundle).accounts.map { it.pk }.toSet()

        // Groups with fkAccount 0 or below stay even without a matching account; contacts get no
        // such exception, so a contact with fkAccount 0 is removed unless an account has pk 0.
        ContactRepository.getInstance()!!.contactGroups.items.removeIf { item -> item.fkAccount !in accountPks && item.fkAccount > 0 }
        ContactRepository.getInstance()!!.contacts.items.removeIf { item -> item.fkAccount !in accountPks }

        // Each detail table loses rows whose fkContact has no row in Contact; ContactInGroup is
        // matched on its contact only, not on its group.
        DatabaseAccess.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactEmail::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactUserDefinedField::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactEvent::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactIM::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactImage::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactInGroup::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactOrganization::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactPhoneNumber::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactStructuredPostalAddress::class.java, null as List<*>?)
        DatabaseAccess.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactXML::class.java, null as List<*>?)
    }

    /**
     * Walks up the parent chain of the node and selects the tab of each enclosing
     * tab pane whose content is the node two levels below the current one.
     */
    @JvmStatic
    fun selectEnclosingTab(node: Node) {
        // previous and contentCandidate lag child by one and two steps; all three start at the
        // node, so the first three ancestors are checked against the node itself.
        var child = node
        var previous = node
        var contentCandidate = node

        while (child.parent != null) {
            val parent = child.parent

            // Every enclosing TabPane is tried, innermost first; a pane with no matching tab is
            // left unchanged.
            if (parent is TabPane) {
                val tab = parent.tabs.firstOrNull {
                    it.content === contentCandidate
                }

                if (tab != null) {
                    parent.selectionModel.select(tab)
                }
            }

            // Example: with ancestors A, B, C, D, panes A, B and C are searched for a tab holding
            // the node, and D for a tab holding A.
            contentCandidate = previous
            previous = child
            child = parent
        }
    }

}
