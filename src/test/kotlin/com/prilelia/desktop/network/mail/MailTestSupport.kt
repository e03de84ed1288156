/*
 * Shared fixtures for the mail tests. When the object is first used, it starts one GreenMail
 * server and creates one in-memory Derby database with the full schema. Helpers create server
 * users, deliver mail straight into mailboxes, and open a separate IMAPS client to read or change
 * server folders. Others register accounts in MailManager's store and sync one of them. Tests call
 * useDatabase before each test and removeAccounts after it, and they use waitFor for work the
 * program finishes in the background.
 */
package com.prilelia.desktop.network.mail

import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.icegreen.greenmail.util.ServerSetupTest
import com.prilelia.desktop.controller.DbMigrator
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.ViewTestSupport
import java.util.Date
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import org.apache.derby.jdbc.EmbeddedDataSource

/**
 * GreenMail on loopback (SMTPS, IMAPS and POP3S on free ports, self-signed certificate) and one
 * in-memory database for the mail tests of this JVM.
 */
object MailTestSupport {

    /**
     * dynamicPort picks free ports for the SMTPS, POP3S and IMAPS setup, and the server is started
     * as soon as the object initializes.
     */
    val greenMail: GreenMail = GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTPS_POP3S_IMAPS)).also { it.start() }

    private val source = EmbeddedDataSource().also {
        // The "memory:" prefix makes Derby keep the database in memory, and the nanoTime suffix
        // gives it a new name each time the object initializes.
        it.databaseName = "memory:mail" + System.nanoTime()
        // Tells Derby to create the database on the first connection.
        it.createDatabase = "create"
        // Migrates from version 0, so the database gets the whole schema.
        DbMigrator.migrate(it, 0)
    }

    private val users = AtomicInteger()

    val bundle get() = ViewTestSupport.bundle

    /** Points the program at the mail database; call before the tests of a class. */
    fun useDatabase() {
        ViewTestSupport.fx { }
        DatabaseAccess.getInstance().setDataSource(source)
        PropertyUtils.clearCache()
    }

    val imapsPort get() = greenMail.imaps.port
    val pop3sPort get() = greenMail.pop3s.port
    val smtpsPort get() = greenMail.smtps.port

    /** A new mail user on the server; its login and password are its name. */
    fun newUser(prefix: String): GreenMailUser {
        // The counter is shared by all prefixes, so names never repeat within one JVM; the first
        // call with "sync", for example, gives sync1 only if no other user was made before it.
        val name = prefix + users.incrementAndGet()
        // setUser takes the address, then the login, then the password.
        return greenMail.setUser("$name@localhost", name, name)
    }

    fun message(from: String, to: String, subject: String, body: String = "Body of $subject", date: Date = Date()): MimeMessage {
        val message = MimeMessage(Session.getInstance(Properties()))
        message.setFrom(InternetAddress(from))
        message.setRecipients(javax.mail.Message.RecipientType.TO, to)
        message.subject = subject
        message.setText(body)
        message.sentDate = date
        // saveChanges fills in the derived headers before the message is delivered.
        message.saveChanges()
        return message
    }

    /** Delivers a message into the user's inbox on the server. */
    fun deliver(user: GreenMailUser, subject: String, from: String = "sender@localhost", body: String = "Body of $subject") {
        // Puts the message into the mailbox directly, without going through SMTP.
        user.deliver(message(from, user.email, subject, body))
    }

    /** Runs the block on the folder of the user, opened over IMAPS by a client of its own. */
    fun <T> onServer(user: GreenMailUser, folderName: String, block: (Folder) -> T): T {
        val props = Properties()
        // Accepts GreenMail's self-signed certificate for this client.
        props["mail.imaps.ssl.trust"] = "*"
        val store = Session.getInstance(props).getStore("imaps")
        store.connect("127.0.0.1", imapsPort, user.login, user.password)
        try {
            val folder = store.getFolder(folderName)
            // A missing folder is handed to the block still closed, so the block can tell from
            // isOpen; serverFolder relies on this to return null.
            if (!folder.exists()) {
                return block(folder)
            }
            folder.open(Folder.READ_WRITE)
            try {
                return block(folder)
            } finally {
                // close(true) expunges, so messages the block marked DELETED are removed from the
                // server.
                folder.close(true)
            }
        } finally {
            store.close()
        }
    }

    /** The subjects and flags of the messages in a folder on the server; null if there is no such folder. */
    fun serverFolder(user: GreenMailUser, folderName: String): Map<String, Flags>? = onServer(user, folderName) { folder ->
        if (!folder.isOpen) null else folder.messages.associate { it.subject to it.flags }
    }

    /** An account of the user on the local GreenMail, saved in the program's store. */
    fun imapAccount(user: GreenMailUser, type: MailAccount.MailAccountType = MailAccount.MailAccountType.IMAP): MailAccount {
        val account = MailAccount()
        account.accountType = type
        account.name = user.login
        account.emailaddress = user.email
        account.username = user.login
        account.setPassword(app.color.ColorUtils(), user.password)
        account.imapHost = "127.0.0.1"
        // A POP3 account is given the POP3S port, still stored in imapPort.
        account.imapPort = if (type == MailAccount.MailAccountType.POP3) pop3sPort else imapsPort
        account.smtpHost = "127.0.0.1"
        account.smtpPort = smtpsPort
        account.smtpUsername = user.login
        account.smtpPassword = user.password
        // Needed because GreenMail's certificate is self-signed.
        account.isIgnoreCertificateErrors = true
        MailManager.store.accounts.save(account)
        return account
    }

    fun messagesOf(account: MailAccount): List<MailMessage> = MailManager.store.messages.items.filter { it.fkMailAccount == account.pk }

    /**
     * first throws if no message has that subject, which fails the calling test.
     */
    fun message(account: MailAccount, subject: String): MailMessage = messagesOf(account).first { it.subject == subject }

    fun label(account: MailAccount, name: String): MailLabel =
        MailManager.store.labels.labelsByAccount(account.pk).first { it.label.equals(name, ignoreCase = true) }

    /** Syncs only the given account. */
    fun sync(account: MailAccount) {
        // Every account gets isSync set: true only for the given one and false for all others,
        // before syncAll runs.
        MailManager.store.accounts.items.forEach { it.isSync = it.pk == account.pk }
        MailManager.syncAll(null, SyncOptions(false, true))
    }

    fun removeAccounts() {
        // toList copies the list first, so removing items while looping over it does not throw.
        ViewTestSupport.fx { MailManager.store.accounts.items.toList().forEach { MailManager.store.accounts.items.remove(it) } }
    }

    /**
     * Waits until the condition holds, checking it off the FX thread. A server read that fails
     * because the program changes the folder at the same time counts as "not yet".
     */
    fun waitFor(message: String, condition: () -> Boolean) {
        // The deadline is 20 seconds, and the condition is checked every 100 ms.
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            // Only MessagingException counts as "not yet"; any other exception leaves waitFor and
            // fails the test.
            if (try { condition() } catch (e: javax.mail.MessagingException) { false }) return
            Thread.sleep(100)
        }
        throw AssertionError("Timed out: $message")
    }
}
