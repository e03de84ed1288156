/*
 * Checks a POP3 account end to end against a local mail server reached through MailTestSupport.
 * The first test fills the sign-in dialog in code, waits for the account row in MailManager.store
 * and for its settings window, then syncs and checks the stored messages and the archive zip. The
 * second test builds the account directly and syncs twice to see messages deleted on the server.
 * Each test runs against the database chosen by useDatabase, with user.home pointed at a new temp
 * directory, and tearDown removes the accounts and restores the property.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.controller.IMAPLoginController
import com.prilelia.desktop.controller.MailAccountType
import com.prilelia.desktop.model.archive.MailArchiveFiles
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.mail.MailTestSupport.imapAccount
import com.prilelia.desktop.network.mail.MailTestSupport.message
import com.prilelia.desktop.network.mail.MailTestSupport.messagesOf
import com.prilelia.desktop.network.mail.MailTestSupport.newUser
import com.prilelia.desktop.network.mail.MailTestSupport.serverFolder
import com.prilelia.desktop.network.mail.MailTestSupport.sync
import com.prilelia.desktop.network.mail.MailTestSupport.waitFor
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipFile
import javafx.event.ActionEvent
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * A POP3 account on GreenMail: download, archive and deletion of old messages on the server.
 */
class Pop3AccountTest {

    /**
     * Read when the instance is created, before setUp replaces the property, so tearDown can put
     * the real home back.
     */
    private val home = System.getProperty("user.home")

    @BeforeEach
    fun setUp() {
        MailTestSupport.useDatabase()
        // Every test starts with an empty home, so files written below user.home never come from
        // an earlier test.
        System.setProperty("user.home", Files.createTempDirectory("pop3home").toString())
    }

    @AfterEach
    fun tearDown() {
        MailTestSupport.removeAccounts()
        System.setProperty("user.home", home)
    }

    @Test
    fun accountAddedThroughTheDialogDownloadsAndArchivesMessages() {
        // Both messages are delivered before the account exists, so the first sync has to fetch
        // two.
        val user = newUser("pop")
        MailTestSupport.deliver(user, "First")
        MailTestSupport.deliver(user, "Second")
        val context = ViewContext(MailTestSupport.bundle, null, ViewTestSupport.actionsManager())
        // The dialog is loaded, filled and submitted on the FX thread, where JavaFX controls must
        // be used.
        ViewTestSupport.fx {
            val loader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/imaplogin.fxml"), MailTestSupport.bundle)
            val root: Parent = loader.load()
            val controller = loader.getController<IMAPLoginController>()
            controller.setProgramSettings(context)
            ViewTestSupport.show(root)
            controller.mailAccountType = MailAccountType.POP3
            controller.textFieldEmailAddress.text = user.email
            controller.textFieldHost.text = "127.0.0.1"
            controller.textFieldPort.text = MailTestSupport.pop3sPort.toString()
            controller.textFieldUsername.text = user.login
            controller.textFieldPassword.text = user.password
            controller.textFieldSmtpHost.text = "127.0.0.1"
            controller.textFieldSmtpPort.text = MailTestSupport.smtpsPort.toString()
            controller.textFieldSmtpUsername.text = user.login
            controller.textFieldSmtpPassword.text = user.password
            controller.checkIgnoreCertificate.isSelected = true
            // The test does not assume the account exists when onSignIn returns; it polls the
            // store below.
            controller.onSignIn(ActionEvent())
        }
        // The row is matched by login, the only value the test knows before the account has a pk.
        waitFor("account saved") { MailManager.store.accounts.items.any { it.username == user.login } }
        val account = MailManager.store.accounts.items.first { it.username == user.login }
        assertEquals(MailAccount.MailAccountType.POP3, account.accountType)
        // Signing in ends with a Stage titled with the account name; it is hidden so no window
        // stays open for later tests.
        waitFor("POP3 settings shown") { ViewTestSupport.fx { Window.getWindows().any { (it as? Stage)?.title == account.name } } }
        ViewTestSupport.fx { Window.getWindows().filter { (it as? Stage)?.title == account.name }.forEach { it.hide() } }

        sync(account)

        // Subjects are compared as a set, so download order does not matter.
        assertEquals(setOf("First", "Second"), messagesOf(account).map { it.subject }.toSet())
        // Two delivered messages must give exactly two entries in the account's archive zip.
        ZipFile(MailArchiveFiles.getMailArchiveFile(account.pk)).use { zip ->
            assertEquals(2, zip.size())
        }
        // The sync must not leave the JavaMail system property mail.store.protocol set for the
        // whole JVM.
        assertNull(System.getProperty("mail.store.protocol"))
    }

    @Test
    fun oldMessagesAreDeletedOnTheServerOnlyWhenAsked() {
        val user = newUser("popdel")
        val old = MailTestSupport.message("sender@localhost", user.email, "Old")
        // The Received header dates the message ten days back (10 × 86,400,000 ms). Locale.US
        // keeps the day and month names in English whatever the default locale is.
        old.addHeader("Received", "from a by b; " + SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(Date(System.currentTimeMillis() - 10 * 86_400_000L)))
        user.deliver(old)
        MailTestSupport.deliver(user, "New")
        val account = imapAccount(user, MailAccount.MailAccountType.POP3)
        account.isPop3deletemessages = true

        // With deletion switched on but no day limit set, the first sync leaves both messages on
        // the server.
        sync(account)
        assertEquals(setOf("Old", "New"), serverFolder(user, "INBOX")!!.keys)

        // With a five-day limit the ten-day-old message is over it and the new one is not.
        account.pop3deleteafterxdays = 5
        sync(account)

        assertEquals(setOf("New"), serverFolder(user, "INBOX")!!.keys)
        // The message deleted on the server is still stored locally with a pk.
        assertTrue(message(account, "Old").pk > 0)
    }
}
