/*
 * Runs the mail code end to end against a local mail server reached through MailTestSupport. Each
 * test creates a fresh server user, delivers messages to it, builds an account for it, then makes
 * MailManager calls that read or change mail. Local state is read with messagesOf, message and
 * label after sync; server state is read with serverFolder and onServer. Where a result shows up
 * some time after a call, the test polls with waitFor. Where the server is expected to push, it
 * waits on a latch or queue for up to 20 seconds. setUp prepares the database and tearDown removes
 * the accounts again.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.controller.IMAPLoginController
import com.prilelia.desktop.controller.MailAccountType
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailTestSupport.deliver
import com.prilelia.desktop.network.mail.MailTestSupport.imapAccount
import com.prilelia.desktop.network.mail.MailTestSupport.label
import com.prilelia.desktop.network.mail.MailTestSupport.message
import com.prilelia.desktop.network.mail.MailTestSupport.messagesOf
import com.prilelia.desktop.network.mail.MailTestSupport.newUser
import com.prilelia.desktop.network.mail.MailTestSupport.onServer
import com.prilelia.desktop.network.mail.MailTestSupport.serverFolder
import com.prilelia.desktop.network.mail.MailTestSupport.sync
import com.prilelia.desktop.network.mail.MailTestSupport.waitFor
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.mails.MailFolderChangeType
import com.prilelia.desktop.view.mails.MailFolderListener
import com.prilelia.desktop.view.mails.MailFolderMonitor
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.sun.mail.imap.IMAPFolder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javafx.event.ActionEvent
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javax.mail.Flags
import javax.mail.event.MessageChangedEvent
import javax.mail.event.MessageCountEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * An IMAP account on GreenMail, driven through MailManager as the program drives it.
 */
class ImapAccountTest {

    @BeforeEach
    fun setUp() = MailTestSupport.useDatabase()

    @AfterEach
    fun tearDown() = MailTestSupport.removeAccounts()

    /**
     * Adds the account the way a user does, through the IMAP sign-in dialog, then checks that a
     * sync takes over both delivered messages and files them under INBOX.
     */
    @Test
    fun accountAddedThroughTheDialogSyncsTheServersMessages() {
        val user = newUser("dialog")
        deliver(user, "Hello one")
        deliver(user, "Hello two")
        val calls = ViewTestSupport.Calls()
        // The Calls recorder lets the test see which actions the dialog triggers, here startSync.
        val context = ViewContext(MailTestSupport.bundle, null, ViewTestSupport.actionsManager(calls))
        // The dialog is loaded, shown and filled inside fx, and the later reads of calls also go
        // through fx.
        ViewTestSupport.fx {
            val loader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/imaplogin.fxml"), MailTestSupport.bundle)
            val root: Parent = loader.load()
            val controller = loader.getController<IMAPLoginController>()
            controller.setProgramSettings(context)
            ViewTestSupport.show(root)
            controller.mailAccountType = MailAccountType.IMAP
            controller.textFieldName.text = "Dialog User"
            controller.textFieldEmailAddress.text = user.email
            controller.textFieldHost.text = "127.0.0.1"
            controller.textFieldPort.text = MailTestSupport.imapsPort.toString()
            controller.textFieldUsername.text = user.login
            controller.textFieldPassword.text = user.password
            controller.textFieldSmtpHost.text = "127.0.0.1"
            controller.textFieldSmtpPort.text = MailTestSupport.smtpsPort.toString()
            controller.textFieldSmtpUsername.text = user.login
            controller.textFieldSmtpPassword.text = user.password
            controller.checkIgnoreCertificate.isSelected = true
            controller.onSignIn(ActionEvent())
        }
        // Polls until the store holds an account with the user's login and a startSync call was
        // recorded; only then is the account looked up, so first finds it.
        waitFor("account saved and a sync started") {
            MailManager.store.accounts.items.any { it.username == user.login } && ViewTestSupport.fx { calls.any { it.first == "startSync" } }
        }
        val account = MailManager.store.accounts.items.first { it.username == user.login }

        sync(account)

        assertEquals(setOf("Hello one", "Hello two"), messagesOf(account).map { it.subject }.toSet())
        val inbox = label(account, "INBOX")
        // Every synced message carries the INBOX label, and its total of 2 matches the two
        // delivered messages.
        assertTrue(messagesOf(account).all { MailManager.store.labelLinks.getLabels(it).contains(inbox) })
        assertEquals(2, inbox.messagesTotal)
    }

    @Test
    fun syncTakesOverNewChangedAndRemovedMessages() {
        val user = newUser("sync")
        deliver(user, "Stays")
        deliver(user, "Goes")
        val account = imapAccount(user)
        sync(account)
        // Baseline: a freshly delivered message is still unseen after the first sync.
        assertFalse(message(account, "Stays").seen)

        deliver(user, "Arrives")
        // These changes go straight to the server folder, not through MailManager: one message is
        // marked seen and one marked deleted, after a third was delivered.
        onServer(user, "INBOX") { folder ->
            folder.messages.first { it.subject == "Stays" }.setFlag(Flags.Flag.SEEN, true)
            folder.messages.first { it.subject == "Goes" }.setFlag(Flags.Flag.DELETED, true)
        }
        sync(account)

        // After the second sync the deleted message is gone, the new one is there and the seen
        // flag has come over.
        assertEquals(setOf("Stays", "Arrives"), messagesOf(account).map { it.subject }.toSet())
        assertTrue(message(account, "Stays").seen)
    }

    @Test
    fun messageRemovedOnTheServerLeavesTheDatabase() {
        val user = newUser("gone")
        deliver(user, "Goes")
        val account = imapAccount(user)
        sync(account)
        // The pk is kept because the row is looked up by it after the second sync.
        val pk = message(account, "Goes").pk
        onServer(user, "INBOX") { folder -> folder.messages.first { it.subject == "Goes" }.setFlag(Flags.Flag.DELETED, true) }
        sync(account)

        // The row removal is polled for with waitFor instead of being asserted right after sync.
        waitFor("message row deleted") { DatabaseAccess.getInstance().findByPk(pk.toLong(), MailMessage::class.java) == null }
    }

    @Test
    fun watchedFolderReportsArrivingMessages() {
        val user = newUser("idle")
        val account = imapAccount(user)
        sync(account)
        val added = CountDownLatch(1)
        MailManager.watchFolder(account, label(account, "INBOX"), object : MailFolderListener {
            override fun onFolderChanged(folder: IMAPFolder?) {}
            override fun messagesAdded(e: MessageCountEvent) = added.countDown()
            override fun messagesRemoved(e: MessageCountEvent) {}
            override fun messageChanged(e: MessageChangedEvent) {}
        })
        // The pause lets the watch begin before the delivery, so the arrival happens while the
        // folder is watched.
        Thread.sleep(1000)

        deliver(user, "Pushed")

        // Waits up to 20 seconds for messagesAdded, then disconnects the account's adapter so its
        // connection is closed before the next test.
        assertTrue(added.await(20, TimeUnit.SECONDS))
        MailManager.getAdapter(account).disconnect()
    }

    @Test
    fun monitoredLabelTellsItsCallerOfArrivingMessages() {
        val user = newUser("monitor")
        val account = imapAccount(user)
        sync(account)
        val changes = LinkedBlockingQueue<MailFolderChangeType>()
        // The monitor puts the type of each change into the queue once INBOX is selected. The
        // first change must be MESSAGE_COUNT; poll returns null after 20 seconds, which fails the
        // comparison.
        MailFolderMonitor { type, _ -> changes.add(type) }.selectLabel(label(account, "INBOX"))
        Thread.sleep(1000)

        deliver(user, "Pushed")

        assertEquals(MailFolderChangeType.MESSAGE_COUNT, changes.poll(20, TimeUnit.SECONDS))
        MailManager.getAdapter(account).disconnect()
    }

    @Test
    fun sentMailArrivesAndItsCopyIsKeptInSent() {
        val alice = newUser("alice")
        val bob = newUser("bob")
        val aliceAccount = imapAccount(alice)
        val bobAccount = imapAccount(bob)
        val mail = MailMessage()
        mail.fkMailAccount = aliceAccount.pk
        mail.mailTo = bob.email
        mail.subject = "Lunch"
        mail.setBodyHtml("<p>Noon?</p>")

        // Sends from the first account to the second user's address, with null as the second
        // argument.
        MailManager.sendMessage(mail, null)

        // Delivery is polled for, and the copy in the sender's Sent folder is checked only once
        // delivery has been seen.
        waitFor("delivered to bob") { serverFolder(bob, "INBOX")?.containsKey("Lunch") == true }
        assertTrue(serverFolder(alice, "Sent")!!.containsKey("Lunch"))

        sync(bobAccount)
        // The reply is made from the receiver's synced copy. Its In-Reply-To header must equal the
        // messageId that sending set on the original mail object.
        MailManager.reply(message(bobAccount, "Lunch"), "<p>Yes</p>")
        waitFor("reply delivered to alice") { serverFolder(alice, "INBOX")?.containsKey("Re: Lunch") == true }
        val inReplyTo = onServer(alice, "INBOX") { f -> f.messages.first { it.subject == "Re: Lunch" }.getHeader("In-Reply-To")[0] }
        assertEquals(mail.messageId, inReplyTo)
    }

    @Test
    fun readStateFlagMoveAndDeleteAreUploaded() {
        val user = newUser("changes")
        // Four messages, each to get a different change, so every change can be checked on its own
        // message.
        listOf("Read me", "Flag me", "Move me", "Delete me").forEach { deliver(user, it) }
        val account = imapAccount(user)
        sync(account)

        MailManager.markSeen(listOf(message(account, "Read me")), true)
        MailManager.updateFlaggedFlag(message(account, "Flag me"), true)
        MailManager.moveToJunk(listOf(message(account, "Move me")))
        MailManager.markMessagesDeleted(listOf(message(account, "Delete me")))

        // Polls until the seen flag and both removals from INBOX are on the server; the remaining
        // checks run afterwards.
        waitFor("changes on the server") {
            val inbox = serverFolder(user, "INBOX")!!
            inbox["Read me"]?.contains(Flags.Flag.SEEN) == true && !inbox.containsKey("Move me") && !inbox.containsKey("Delete me")
        }
        val flagged = serverFolder(user, "INBOX")!!["Flag me"]!!
        assertTrue(flagged.contains(Flags.Flag.FLAGGED))
        // Marking another message seen must leave the flagged one unseen.
        assertFalse(flagged.contains(Flags.Flag.SEEN))
        assertTrue(serverFolder(user, "Junk")!!.containsKey("Move me"))
        // Locally the moved message is linked to the Junk label alone, and the deleted one no
        // longer appears among the account's messages.
        assertEquals(listOf("Junk"), MailManager.store.labelLinks.getLabels(message(account, "Move me")).map { it.label })
        assertFalse(messagesOf(account).any { it.subject == "Delete me" })
    }

    @Test
    fun foldersAreCreatedRenamedAndDeletedOnTheServer() {
        val user = newUser("folders")
        val account = imapAccount(user)
        sync(account)

        MailManager.addFolder("Projects", account)
        // Folder operations are checked right after each call, without waitFor.
        assertTrue(serverFolder(user, "Projects") != null)

        val projects = label(account, "Projects")
        MailManager.renameLabel(projects, "Work")
        assertNull(serverFolder(user, "Projects"))
        assertTrue(serverFolder(user, "Work") != null)

        // The label object read before the rename is passed here and the folder removed is Work,
        // so the rename updated that same object.
        MailManager.deleteLabel(projects)
        assertNull(serverFolder(user, "Work"))
        assertFalse(MailManager.store.labels.labelsByAccount(account.pk).any { it.label == "Work" })
    }

    @Test
    fun serverSearchFindsTheMatchingMessages() {
        val user = newUser("search")
        deliver(user, "Invoice 42", body = "Please pay")
        deliver(user, "Lunch", body = "Pizza")
        val account = imapAccount(user)
        sync(account)
        val done = CountDownLatch(1)

        // searchMessages returns the result collection and runs the Runnable when the search is
        // done. The latch waits for that, and the collection is then read through fx.
        val found = MailManager.getAdapter(account).searchMessages("Invoice", label(account, "INBOX"), Runnable { done.countDown() })

        assertTrue(done.await(20, TimeUnit.SECONDS))
        // Only the subject containing Invoice matches; neither the subject nor the body of the
        // other message has the word.
        assertEquals(listOf("Invoice 42"), ViewTestSupport.fx { found.map { it.subject } })
    }
}
