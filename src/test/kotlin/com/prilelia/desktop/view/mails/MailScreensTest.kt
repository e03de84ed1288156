package com.prilelia.desktop.view.mails

import com.icegreen.greenmail.user.GreenMailUser
import com.prilelia.desktop.controller.GoogleMailLoginController
import com.prilelia.desktop.controller.MailNotificationController
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailDraft
import com.prilelia.desktop.model.db.mails.MailMessageGroup
import com.prilelia.desktop.model.db.mails.MailSnooze
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailTestSupport
import com.prilelia.desktop.network.mail.MailTestSupport.deliver
import com.prilelia.desktop.network.mail.MailTestSupport.imapAccount
import com.prilelia.desktop.network.mail.MailTestSupport.label
import com.prilelia.desktop.network.mail.MailTestSupport.message
import com.prilelia.desktop.network.mail.MailTestSupport.newUser
import com.prilelia.desktop.network.mail.MailTestSupport.onServer
import com.prilelia.desktop.network.mail.MailTestSupport.serverFolder
import com.prilelia.desktop.network.mail.MailTestSupport.sync
import com.prilelia.desktop.network.mail.MailTestSupport.waitFor
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.ViewTestSupport.fx
import com.prilelia.desktop.view.ViewTestSupport.waitUntil
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.stage.Stage
import javafx.stage.Window
import javax.mail.Flags
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * The mail screens with GreenMail holding the messages and the real MailManager syncing them.
 */
class MailScreensTest {

    private val calls = ViewTestSupport.Calls()
    private lateinit var context: ViewContext

    @BeforeEach
    fun setUp() {
        MailTestSupport.useDatabase()
        // The list style is a setting that a test may have switched to threads.
        PropertyUtils.setBooleanValue("emailshowthreads", false)
        val actions = ViewTestSupport.actionsManager(calls)
        context = ViewContext(MailTestSupport.bundle, ViewTestSupport.calendarData(actions), actions)
    }

    @AfterEach
    fun tearDown() {
        fx { Window.getWindows().toList().forEach { it.hide() } }
        MailTestSupport.removeAccounts()
    }

    private fun syncedAccount(prefix: String, vararg subjects: String): Pair<GreenMailUser, MailAccount> {
        val user = newUser(prefix)
        subjects.forEach { deliver(user, it) }
        val account = imapAccount(user)
        sync(account)
        return user to account
    }

    private fun listView(account: MailAccount): MailListView = fx {
        val view = MailListView(context, null, null)
        ViewTestSupport.show(view)
        view.comboLabel.selectionModel.select(label(account, "INBOX"))
        view
    }

    private fun window(title: String): Stage {
        var found: Stage? = null
        waitUntil("window $title") {
            found = Window.getWindows().filterIsInstance<Stage>().lastOrNull { it.isShowing && it.title == title }
            found != null
        }
        return found!!
    }

    private fun chips(stage: Stage, id: String): List<String> = fx {
        (stage.scene.lookup(id) as HBox).children.mapNotNull { ((it as? HBox)?.children?.get(0) as? Label)?.text }
    }

    @Test
    fun listShowsTheLabelsMailsWithTheirUnreadMarks() {
        val (user, account) = syncedAccount("list", "Read one", "New one")
        onServer(user, "INBOX") { folder -> folder.messages.first { it.subject == "Read one" }.setFlag(Flags.Flag.SEEN, true) }
        sync(account)
        val view = listView(account)

        waitUntil("both mails listed") { view.listViewMails.items.map { it.subject }.toSet() == setOf("Read one", "New one") }
        waitUntil("one unread mark") { view.lookupAll(".mail-not-seen").size == 1 && view.lookupAll(".mail-seen").size == 1 }
        fx { view.comboDisplayStyle.selectionModel.select(DisplayStyle.THREADS) }
        waitUntil("threads listed") { view.listViewThreads.isVisible && view.listViewThreads.items.size == 2 }
    }

    @Test
    fun folderTreeCreatesRenamesAndDeletesFoldersOnTheServer() {
        val (user, account) = syncedAccount("folders", "Hello")
        val tree = fx { MailFolderTreeView(context, null, null).also { ViewTestSupport.show(it) } }
        fun names() = fx { tree.treeViewMailFolders.root.children.flatMap { it.children }.mapNotNull { it.value?.label?.name } }

        tree.createFolder("Projects", account)
        waitFor("folder on the server") { serverFolder(user, "Projects") != null }
        waitUntil("folder in the tree") { names().contains("Projects") }

        tree.renameFolder(label(account, "Projects"), "Work")
        waitFor("renamed on the server") { serverFolder(user, "Work") != null && serverFolder(user, "Projects") == null }

        tree.deleteFolder(label(account, "Work"))
        waitFor("deleted on the server") { serverFolder(user, "Work") == null }
        waitUntil("gone from the tree") { !names().contains("Work") }
    }

    @Test
    fun readingAMailMarksItReadAndBlocksRemoteImages() {
        val user = newUser("read")
        val mime = MimeMessage(Session.getInstance(java.util.Properties()))
        mime.setFrom(InternetAddress("news@localhost"))
        mime.setRecipients(javax.mail.Message.RecipientType.TO, user.email)
        mime.subject = "With picture"
        mime.setContent("<p>Hi</p><img src=\"http://images.example.invalid/track.png\">", "text/html; charset=UTF-8")
        mime.saveChanges()
        user.deliver(mime)
        val account = imapAccount(user)
        sync(account)
        PropertyUtils.setIntProperty("emailautomarkread", 1)
        // The blocked-images notice is part of the modern theme's header.
        PropertyUtils.setIntProperty("generaltheme", 1)
        val mail = message(account, "With picture")

        try {
            val view = fx {
                EmailView(context, SimpleObjectProperty(MailMessageGroup(FXCollections.observableArrayList(mail), mail)),
                        EmailView.DisplayMode.DEFAULT, false).also { ViewTestSupport.show(it) }
            }

            waitUntil("images blocked notice") {
                !view.imagesAllowed && ViewTestSupport.descendants(view).filterIsInstance<Label>()
                        .any { it.text == MailTestSupport.bundle.getString("mailheaderimagesblocked") }
            }
        } finally {
            PropertyUtils.setIntProperty("generaltheme", 0)
        }
        waitFor("marked read on the server") { serverFolder(user, "INBOX")!!["With picture"]!!.contains(Flags.Flag.SEEN) }
    }

    @Test
    fun replySendsThroughSmtpWithTheOriginalQuoted() {
        val (_, account) = syncedAccount("reply", "Question")
        val original = message(account, "Question")
        fx { MailComposeLauncher.composeMail(original, context, false) }
        val stage = window(MailTestSupport.bundle.getString("sendasemail"))

        assertEquals("Re: Question", fx { (stage.scene.lookup("#textFieldSubject") as TextField).text })
        assertEquals(listOf("sender@localhost"), chips(stage, "#hBoxTo"))
        fx { (stage.scene.lookup("#buttonSend") as Button).fire() }

        waitFor("reply received") { MailTestSupport.greenMail.receivedMessages.any { it.subject == "Re: Question" } }
        val sent = MailTestSupport.greenMail.receivedMessages.first { it.subject == "Re: Question" }
        assertEquals(original.messageId, sent.getHeader("In-Reply-To")?.first())
        waitUntil("composer closed") { !stage.isShowing }
    }

    @Test
    fun snoozedMailLeavesTheListAndComesBackAtItsTime() {
        val (_, account) = syncedAccount("snooze", "Later", "Now")
        val view = listView(account)
        waitUntil("listed") { view.listViewMails.items.size == 2 }
        val later = message(account, "Later")

        fx { MailManager.store.snoozes.save(MailSnooze().apply { fkMailMessage = later.pk; untilDate = Date(System.currentTimeMillis() + 3000) }) }

        waitUntil("snoozed mail hidden") { view.listViewMails.items.map { it.subject } == listOf("Now") }
        waitUntil("snoozed mail back") { view.listViewMails.items.map { it.subject }.toSet() == setOf("Later", "Now") }
    }

    @Test
    fun newMailNotifierShowsAPopupForUnreadMailFromTheSync() {
        val (user, account) = syncedAccount("notify", "Old")
        PropertyUtils.setBooleanValue("emailinpopup", true)
        MailNotificationController.layout = context
        try {
            deliver(user, "Fresh news")
            sync(account)
            window(MailTestSupport.bundle.getString("newemail"))
        } finally {
            MailNotificationController.layout = null
        }
    }

    // ------------------------------------------------------------------ rules

    @Test
    fun replyAllLeavesOutTheOwnAddressAndKeepsEachRecipientOnce() {
        val user = newUser("replyall")
        val mime = MailTestSupport.message("boss@localhost", "${user.email}, colleague@localhost", "Plan")
        mime.setRecipients(javax.mail.Message.RecipientType.CC, "colleague@localhost, other@localhost")
        mime.saveChanges()
        user.deliver(mime)
        val account = imapAccount(user)
        sync(account)
        fx { MailComposeLauncher.composeMail(message(account, "Plan"), context, true) }
        val stage = window(MailTestSupport.bundle.getString("sendasemail"))

        assertEquals(listOf("boss@localhost", "colleague@localhost"), chips(stage, "#hBoxTo"))
        assertEquals(listOf("other@localhost"), chips(stage, "#hBoxCc"))
    }

    @Test
    fun draftIsStoredAndOpensAgainWithItsText() {
        val (_, account) = syncedAccount("draft", "Start")
        fx { MailComposeLauncher.composeNew(account.pk, context, "friend@localhost", "Plans", "<p>See you</p>") }
        val stage = window(MailTestSupport.bundle.getString("sendasemail"))
        fx { ViewTestSupport.descendants(stage.scene.root).filterIsInstance<Button>()
                .first { it.text == MailTestSupport.bundle.getString("savedraft") }.fire() }
        waitFor("draft stored") { DatabaseAccess.getInstance().findAll(MailDraft::class.java).any { it.subject == "Plans" } }
        fx { stage.hide() }
        val draft = DatabaseAccess.getInstance().findAll(MailDraft::class.java).single()
        assertTrue(draft.mailTo!!.contains("friend@localhost"))
        assertTrue(draft.bodyHtml!!.contains("See you"))

        fx { MailComposeLauncher.composeDraft(draft, context) }
        val again = window(MailTestSupport.bundle.getString("sendasemail"))
        assertEquals("Plans", fx { (again.scene.lookup("#textFieldSubject") as TextField).text })
        assertEquals(listOf("friend@localhost"), chips(again, "#hBoxTo"))
    }

    @Test
    fun googleSignInThroughTheBrowserStoresTheAccount() {
        val stubs = stubsUrl()
        val account = MailAccount().apply { accountType = MailAccount.MailAccountType.GOOGLE_IMAP }
        val controller = fx { GoogleMailLoginController(account, context, null) }

        // The login page sends the browser to the sign-in stand-in (asked on the FX thread before the program's web
        // window opens there), which sends it back; the web window follows both.
        val toSignIn = fx { redirectOf(controller.redirectUri + "login") }
        assertTrue(toSignIn.startsWith("$stubs/accounts.google.com/"))

        waitFor("account stored") { MailManager.store.accounts.items.any { it === account && it.emailaddress == "user@example.com" } }
        assertFalse(account.getOauth2accesstoken(app.color.ColorUtils()).isNullOrEmpty())
        assertTrue(calls.any { it.first == "sync" })
    }

    private fun redirectOf(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return connection.getHeaderField("Location")
    }

    private fun stubsUrl(): String = stubs

    companion object {
        private val stubs: String by lazy {
            val dir = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.py").exists() }
            val process = ProcessBuilder("python3", "stubs/server.py", "0").directory(dir).redirectErrorStream(true).start()
            val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
            val port = Regex("(\\d+)\\s*$").find(line)!!.groupValues[1].toInt()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            "http://localhost:$port".also { System.setProperty("prilelia.stubsurl", it) }
        }
    }
}
