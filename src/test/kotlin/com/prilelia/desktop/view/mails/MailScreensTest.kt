/*
 * Exercises the mail screens end to end: each test makes its own GreenMail user, delivers mail to
 * it, builds an IMAP account, syncs it through the real MailManager, then opens a view on the FX
 * thread and polls until the expected state shows. setUp rebuilds a ViewContext whose actions
 * manager records calls, and tearDown hides every window and removes the accounts so no test sees
 * another's screens or mail. Helpers find composer windows by title and read address chips from
 * them. The sign-in tests share a Python stub server that the companion object starts lazily once
 * per JVM, on first use.
 */
package com.prilelia.desktop.view.mails

import com.icegreen.greenmail.user.GreenMailUser
import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.controller.GoogleMailLoginController
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.controller.MailNotificationController
import com.prilelia.desktop.controller.settings.SettingsMailAccountsController
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.ModuleProperties
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailDraft
import com.prilelia.desktop.model.db.mails.MailMessage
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
import com.prilelia.desktop.view.DetailPaneView
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.ViewTestSupport.fx
import com.prilelia.desktop.view.ViewTestSupport.waitUntil
import com.prilelia.desktop.view.calendars.TreeCalendarView
import com.prilelia.desktop.view.modularlayout.ModularLayoutView
import com.prilelia.desktop.view.modularlayout.ModuleLeaf
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.fxml.FXMLLoader
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.stage.Stage
import javafx.stage.Window
import javax.activation.DataHandler
import javax.mail.Flags
import javax.mail.Multipart
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * The mail screens with GreenMail holding the messages and the real MailManager syncing them.
 */
class MailScreensTest {

    /**
     * Records the calls the actions manager receives as pairs whose first element names the call;
     * the Google sign-in test checks it for a sync.
     */
    private val calls = ViewTestSupport.Calls()
    /**
     * Rebuilt in every setUp, so each test starts with fresh settings and actions.
     */
    private lateinit var context: ViewContext

    @BeforeEach
    fun setUp() {
        // Comes first so the property writes and the context below use the test database.
        MailTestSupport.useDatabase()
        // The list style is a setting that a test may have switched to threads.
        PropertyUtils.setBooleanValue("emailshowthreads", false)
        // The same recording actions manager goes into both the calendar data and the context.
        val actions = ViewTestSupport.actionsManager(calls)
        context = ViewContext(MailTestSupport.bundle, ViewTestSupport.calendarData(actions), actions)
    }

    @AfterEach
    fun tearDown() {
        // Copied with toList first, because JavaFX removes a window from getWindows once it is
        // hidden, and hiding while iterating the live list would change it underneath the loop.
        fx { Window.getWindows().toList().forEach { it.hide() } }
        // Runs after the windows are closed, so no open view is left showing the removed accounts.
        MailTestSupport.removeAccounts()
    }

    /**
     * Delivers every subject before the one sync, so the returned account already holds all of
     * them locally.
     */
    private fun syncedAccount(prefix: String, vararg subjects: String): Pair<GreenMailUser, MailAccount> {
        val user = newUser(prefix)
        subjects.forEach { deliver(user, it) }
        val account = imapAccount(user)
        sync(account)
        return user to account
    }

    /**
     * Runs on the FX thread and returns the shown view.
     */
    private fun listView(account: MailAccount): MailListView = fx {
        val view = MailListView(context, null, null)
        ViewTestSupport.show(view)
        // Picking the account's INBOX label is what makes the list load that folder's mails.
        view.comboLabel.selectionModel.select(label(account, "INBOX"))
        view
    }

    private fun window(title: String): Stage {
        var found: Stage? = null
        // Polls because composers and popups can open after the call that asks for them has
        // returned.
        waitUntil("window $title") {
            // If several showing stages carry the title, the last one in the window list is taken.
            found = Window.getWindows().filterIsInstance<Stage>().lastOrNull { it.isShowing && it.title == title }
            found != null
        }
        // Relies on the wait having seen a matching stage before it returned.
        return found!!
    }

    /**
     * Each chip is an HBox whose first child is a Label with the address; children that are not
     * HBoxes, or whose first child is not a Label, are skipped. For two chips this yields, for
     * instance, [boss@localhost, colleague@localhost].
     */
    private fun chips(stage: Stage, id: String): List<String> = fx {
        (stage.scene.lookup(id) as HBox).children.mapNotNull { ((it as? HBox)?.children?.get(0) as? Label)?.text }
    }

    @Test
    fun listShowsTheLabelsMailsWithTheirUnreadMarks() {
        val (user, account) = syncedAccount("list", "Read one", "New one")
        // The flag is set directly on the server, and only the second sync below carries it into
        // the local store, giving one seen and one unseen mail.
        onServer(user, "INBOX") { folder -> folder.messages.first { it.subject == "Read one" }.setFlag(Flags.Flag.SEEN, true) }
        sync(account)
        val view = listView(account)

        waitUntil("both mails listed") { view.listViewMails.items.map { it.subject }.toSet() == setOf("Read one", "New one") }
        // Both waits together require exactly one element of each style.
        waitUntil("one unread mark") { view.lookupAll(".mail-not-seen").size == 1 && view.lookupAll(".mail-seen").size == 1 }
        // With two different subjects, the test expects two separate threads once the list
        // switches style.
        fx { view.comboDisplayStyle.selectionModel.select(DisplayStyle.THREADS) }
        waitUntil("threads listed") { view.listViewThreads.isVisible && view.listViewThreads.items.size == 2 }
    }

    @Test
    fun folderTreeCreatesRenamesAndDeletesFoldersOnTheServer() {
        val (user, account) = syncedAccount("folders", "Hello")
        val tree = fx { MailFolderTreeView(context, null, null).also { ViewTestSupport.show(it) } }
        // Reads the labels' names from the second level below the tree's root.
        fun names() = fx { tree.treeViewMailFolders.root.children.flatMap { it.children }.mapNotNull { it.value?.label?.name } }

        // The first wait checks the server and the second the tree, so the folder must reach both.
        tree.createFolder("Projects", account)
        waitFor("folder on the server") { serverFolder(user, "Projects") != null }
        waitUntil("folder in the tree") { names().contains("Projects") }

        tree.renameFolder(label(account, "Projects"), "Work")
        // The rename is checked only on the server: the new name must exist there and the old one
        // must be gone.
        waitFor("renamed on the server") { serverFolder(user, "Work") != null && serverFolder(user, "Projects") == null }

        tree.deleteFolder(label(account, "Work"))
        waitFor("deleted on the server") { serverFolder(user, "Work") == null }
        waitUntil("gone from the tree") { !names().contains("Work") }
    }

    @Test
    fun readingAMailMarksItReadAndBlocksRemoteImages() {
        val user = newUser("read")
        // Built by hand rather than with deliver, because the body must be HTML with an image.
        val mime = MimeMessage(Session.getInstance(java.util.Properties()))
        mime.setFrom(InternetAddress("news@localhost"))
        mime.setRecipients(javax.mail.Message.RecipientType.TO, user.email)
        mime.subject = "With picture"
        // The .invalid top-level domain never resolves, so the test never depends on a real
        // network request.
        mime.setContent("<p>Hi</p><img src=\"http://images.example.invalid/track.png\">", "text/html; charset=UTF-8")
        mime.saveChanges()
        user.deliver(mime)
        val account = imapAccount(user)
        sync(account)
        // Set before the view opens; the final wait expects that reading the mail set the server's
        // SEEN flag.
        PropertyUtils.setIntProperty("emailautomarkread", 1)
        // The blocked-images notice is part of the modern theme's header.
        PropertyUtils.setIntProperty("generaltheme", 1)
        val mail = message(account, "With picture")

        // The finally puts the theme back to 0 even when the notice never appears, so later tests
        // do not run with the modern theme.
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
        // serverFolder gives a map from subject to flags; the flag is read from the server, not
        // from the local store.
        waitFor("marked read on the server") { serverFolder(user, "INBOX")!!["With picture"]!!.contains(Flags.Flag.SEEN) }
    }

    @Test
    fun openedMailShowsItsAttachmentListWithinTheWindowOfTheLayout() {
        val user = newUser("attach")
        val mime = MailTestSupport.message("dave@localhost", user.email, "Figures")
        // One text part followed by two attachments, each holding its own file name as content,
        // with its MIME type.
        mime.setContent(MimeMultipart().apply {
            addBodyPart(MimeBodyPart().apply { setText("See attached.") })
            for ((name, type) in listOf("figures.csv" to "text/csv", "summary.pdf" to "application/pdf")) {
                addBodyPart(MimeBodyPart().apply { dataHandler = DataHandler(ByteArrayDataSource(name.toByteArray(), type)); fileName = name })
            }
        })
        mime.saveChanges()
        user.deliver(mime)
        val account = imapAccount(user)
        sync(account)
        val mail = message(account, "Figures")
        // The main window's controller with the layout's detail pane, where opened mails show, under a
        // third of the window beside the calendar list: wide enough for the reader, not for the reader
        // with room kept for a sender's picture.
        val controller = fx { Controller().also { it.resourceBundle = context.bundle; it.calendarData = context.settings } }
        val calendars = fx { TreeCalendarView(context, ModuleProperties(), null) }
        val stage = fx {
            val layout = ModularLayoutView()
            layout.setProgramSettings(context)
            layout.viewsRegistry.registerFixed("detailPane", "Details") { _, properties -> DetailPaneView(context, properties).also { controller.detailPane = it } }
            // The calendar list gets weight 2.3, which gives it the larger share of the width
            // beside the detail pane.
            layout.mainModule.addPane(ModuleLeaf<Nothing>(layout, "calendarList", calendars)).weight = 2.3f
            // createView runs the factory registered above, so the controller holds this detail
            // pane before any mail is opened.
            layout.mainModule.addPane(ModuleLeaf<Nothing>(layout, "detailPane", layout.viewsRegistry.createView("detailPane", null, ModuleProperties())))
            layout.showHierarchy(false)
            ViewTestSupport.show(layout)
        }
        // Waits for the layout to settle before the width is recorded.
        waitUntil("the calendar list at its share") { calendars.width > 650 }
        // Recorded once settled and compared afterwards within one pixel, so opening the mail must
        // not take width from the calendar list.
        val calendarsWidth = fx { calendars.width }

        fx { controller.calendarActionsManager.openMail(MailMessageGroup(FXCollections.observableArrayList(mail), mail), null, false) }

        waitUntil("both attachments listed within the window") {
            val list = stage.scene.lookup("#listViewAttachments") as? ListView<*>
            // A positive height and a bottom edge no lower than the scene's height mean the list
            // is laid out inside the window rather than pushed out of it.
            list != null && list.items.size == 2 && list.localToScene(list.layoutBounds).let { it.height > 0 && it.maxY <= stage.scene.height }
        }
        // The reader needs more width than the detail pane has; the calendar list beside it keeps its width.
        assertEquals(calendarsWidth, fx { calendars.width }, 1.0)
    }

    @Test
    fun replySendsThroughSmtpWithTheOriginalQuoted() {
        val (_, account) = syncedAccount("reply", "Question")
        val original = message(account, "Question")
        fx { MailComposeLauncher.composeMail(original, context, false) }
        // The composer is found by its title, the bundle's sendasemail text.
        val stage = window(MailTestSupport.bundle.getString("sendasemail"))

        assertEquals("Re: Question", fx { (stage.scene.lookup("#textFieldSubject") as TextField).text })
        // The reply addresses only the original's sender.
        assertEquals(listOf("sender@localhost"), chips(stage, "#hBoxTo"))
        fx { (stage.scene.lookup("#buttonSend") as Button).fire() }

        waitFor("reply received") { MailTestSupport.greenMail.receivedMessages.any { it.subject == "Re: Question" } }
        val sent = MailTestSupport.greenMail.receivedMessages.first { it.subject == "Re: Question" }
        // The reply's In-Reply-To must equal the original's Message-ID; a missing header gives
        // null and fails the assertion.
        assertEquals(original.messageId, sent.getHeader("In-Reply-To")?.first())
        waitUntil("composer closed") { !stage.isShowing }
    }

    @Test
    fun searchOnServerListsTheServersMatches() {
        val (user, account) = syncedAccount("serversearch", "Walrus facts", "Lunch")
        // Delivered after the sync, so only the server holds this mail; the list still shows two
        // mails until the search runs.
        deliver(user, "Arctic walrus")
        val view = listView(account)
        waitUntil("listed") { view.listViewMails.items.size == 2 }

        // Both steps run in one FX turn, so the search reads the text just set.
        fx { view.textFieldSearch.text = "walrus"; view.onSearchOnServer() }

        waitUntil("the server's matches listed") {
            view.listViewMails.items.map { it.subject }.toSet() == setOf("Walrus facts", "Arctic walrus")
        }
    }

    @Test
    fun aThreadChosenInTheThreadViewCanBeTrashed() {
        val (_, account) = syncedAccount("threadtrash", "Hello")
        val view = listView(account)
        fx { view.comboDisplayStyle.selectionModel.select(DisplayStyle.THREADS) }
        // The single subject forms exactly one thread.
        waitUntil("thread listed") { view.listViewThreads.isVisible && view.listViewThreads.items.size == 1 }
        // Chosen and read in one turn of the FX thread, so a later reload of the list can't clear the choice first.
        assertFalse(fx { view.listViewThreads.selectionModel.select(0); view.buttonTrash.isDisable })
    }

    @Test
    fun forwardedMailArrivesWithTheOriginalsAttachments() {
        val user = newUser("forward")
        val bob = newUser("fwdbob")
        val mime = MailTestSupport.message("dave@localhost", user.email, "The plan")
        mime.setContent(MimeMultipart().apply {
            addBodyPart(MimeBodyPart().apply { setText("Plan attached") })
            addBodyPart(MimeBodyPart().apply { dataHandler = DataHandler(ByteArrayDataSource("id,plan\n", "text/csv")); fileName = "plan.csv" })
        })
        mime.saveChanges()
        user.deliver(mime)
        val account = imapAccount(user)
        sync(account)

        // Opens a forward of the synced mail from this account.
        fx { MailUtils.openForwardComposer(context, message(account, "The plan"), account.pk, true) }
        val stage = window(MailTestSupport.bundle.getString("sendasemail"))
        fx {
            (stage.scene.lookup("#textFieldTo") as TextField).text = bob.email
            (stage.scene.lookup("#buttonSend") as Button).fire()
        }

        // serverFolder is null until the user's INBOX exists, hence the safe call and the
        // comparison with true.
        waitFor("forward received") { serverFolder(bob, "INBOX")?.containsKey("Fwd: The plan") == true }
        // Walks the multipart tree depth first and collects the file names of its leaf parts; the
        // text body has no file name and is dropped by listOfNotNull, so the expected list means
        // exactly one attachment made it through.
        val files = onServer(bob, "INBOX") { f ->
            fun names(part: javax.mail.Part): List<String> = (part.content as? Multipart)
                    ?.let { mp -> (0 until mp.count).flatMap { names(mp.getBodyPart(it)) } } ?: listOfNotNull(part.fileName)
            names(f.messages.first { it.subject == "Fwd: The plan" })
        }
        assertEquals(listOf("plan.csv"), files)
    }

    @Test
    fun sentOrDiscardedComposerSavesNoMoreDrafts() {
        val (_, account) = syncedAccount("nodraft", "Hello")
        // The view is read after openDialog returns, so the dialog's callback has run by then; the
        // message set there names the account and a sender.
        fun composer(subject: String): MailComposerView = fx {
            lateinit var view: MailComposerView
            DialogUtils.openDialog(MailTestSupport.bundle.getString("sendasemail"), "/com/prilelia/desktop/controller/mailcomposer.fxml",
                    context, { v: MailComposerView ->
                view = v
                v.setMailMessage(MailMessage().apply { fkMailAccount = account.pk; _isReply = false; mailFrom = "friend@localhost"; this.subject = subject }, false)
            }, false)
            view
        }
        // The second composer opens only after the first one's mail has arrived.
        val sent = composer("Sent soon")
        fx { sent.onSend() }
        waitFor("sent") { MailTestSupport.greenMail.receivedMessages.any { it.subject == "Sent soon" } }
        val discarded = composer("Thrown away")
        fx { discarded.onDiscard() }

        // The minute's auto-save has stopped for both: their timer takes no more tasks.
        for (view in listOf(sent, discarded)) {
            waitUntil("auto-save stopped") {
                // The private draftTimer is read through reflection, since the composer does not
                // expose it.
                val timer = MailComposerView::class.java.getDeclaredField("draftTimer").apply { isAccessible = true }.get(view) as Timer
                // Timer.schedule throws IllegalStateException once the timer is cancelled, so a
                // failed schedule proves the auto-save timer is stopped; a successful one only
                // adds an empty task a minute ahead.
                runCatching { timer.schedule(object : TimerTask() { override fun run() {} }, 60_000L) }.isFailure
            }
        }
        // Neither composer may have left a stored draft with its subject.
        assertTrue(DatabaseAccess.getInstance().findAll(MailDraft::class.java).none { it.subject == "Sent soon" || it.subject == "Thrown away" })
    }

    @Test
    fun aClosedMailChooserNoLongerReloadsOnStoreChanges() {
        lateinit var chooser: MailChooserController
        val stage = fx {
            DialogUtils.openDialog(null, "/com/prilelia/desktop/controller/mailchoosercontroller.fxml", context,
                    { c: MailChooserController -> chooser = c }, false)
        }
        // The chooser is hidden before the store changes, as the user closing it would do.
        fx { stage.hide() }
        val shown = fx { chooser.listViewMails.items }
        // Fires the store's change listeners just as a real change would.
        fx { MailManager.store.changeNotifier.notifyListeners() }
        // The items list must be the very same object, so a reload that replaced it would fail
        // this check.
        assertSame(shown, fx { chooser.listViewMails.items })
    }

    @Test
    fun aMailListItemIsHeldByTheThreadStoreOnlyWhileShown() {
        // A live collection, so its size is read again after each step.
        val listeners = MailManager.store.threads.threadRefs.listeners
        val before = listeners.size
        val pane = fx { FXMLLoader(MailListViewItem::class.java.getResource("/com/prilelia/desktop/controller/maillistviewitem.fxml"), context.bundle).load<Pane>() }
        val stage = ViewTestSupport.show(pane)
        // Checked right after showing, with no wait, so the item must register its listener as
        // soon as it is shown.
        assertEquals(before + 1, listeners.size)
        // Replacing the scene's root detaches the item, which must then remove its listener.
        fx { stage.scene.root = Pane() }
        assertEquals(before, listeners.size)
    }

    @Test
    fun snoozedMailLeavesTheListAndComesBackAtItsTime() {
        val (_, account) = syncedAccount("snooze", "Later", "Now")
        val view = listView(account)
        waitUntil("listed") { view.listViewMails.items.size == 2 }
        val later = message(account, "Later")

        // The snooze ends three seconds from now, and the first wait has to see the mail hidden
        // before that time passes.
        fx { MailManager.store.snoozes.save(MailSnooze().apply { fkMailMessage = later.pk; untilDate = Date(System.currentTimeMillis() + 3000) }) }

        waitUntil("snoozed mail hidden") { view.listViewMails.items.map { it.subject } == listOf("Now") }
        // After the snooze time, the mail returns without another sync.
        waitUntil("snoozed mail back") { view.listViewMails.items.map { it.subject }.toSet() == setOf("Later", "Now") }
    }

    @Test
    fun newMailNotifierShowsAPopupForUnreadMailFromTheSync() {
        val (user, account) = syncedAccount("notify", "Old")
        PropertyUtils.setBooleanValue("emailinpopup", true)
        // Static state shared by the whole program, hence the finally that clears it.
        MailNotificationController.layout = context
        try {
            deliver(user, "Fresh news")
            sync(account)
            // Only Fresh news arrives unread after the first sync, and the popup window is found
            // by its title.
            window(MailTestSupport.bundle.getString("newemail"))
        } finally {
            MailNotificationController.layout = null
        }
    }

    // ------------------------------------------------------------------ rules

    @Test
    fun replyAllLeavesOutTheOwnAddressAndKeepsEachRecipientOnce() {
        val user = newUser("replyall")
        // The account's own address and a colleague are in To; the colleague is also in Cc beside
        // a third address.
        val mime = MailTestSupport.message("boss@localhost", "${user.email}, colleague@localhost", "Plan")
        mime.setRecipients(javax.mail.Message.RecipientType.CC, "colleague@localhost, other@localhost")
        mime.saveChanges()
        user.deliver(mime)
        val account = imapAccount(user)
        sync(account)
        fx { MailComposeLauncher.composeMail(message(account, "Plan"), context, true) }
        val stage = window(MailTestSupport.bundle.getString("sendasemail"))

        // Traced: To becomes the sender boss plus the colleague, with the own address left out; Cc
        // keeps only other, since the colleague is already in To.
        assertEquals(listOf("boss@localhost", "colleague@localhost"), chips(stage, "#hBoxTo"))
        assertEquals(listOf("other@localhost"), chips(stage, "#hBoxCc"))
    }

    @Test
    fun draftIsStoredAndOpensAgainWithItsText() {
        val (_, account) = syncedAccount("draft", "Start")
        // Opens a new mail from this account with the recipient, subject and HTML body filled in.
        fx { MailComposeLauncher.composeNew(account.pk, context, "friend@localhost", "Plans", "<p>See you</p>") }
        val stage = window(MailTestSupport.bundle.getString("sendasemail"))
        fx { ViewTestSupport.descendants(stage.scene.root).filterIsInstance<Button>()
                .first { it.text == MailTestSupport.bundle.getString("savedraft") }.fire() }
        // The button is found by its bundle text, and the draft row is then polled for.
        waitFor("draft stored") { DatabaseAccess.getInstance().findAll(MailDraft::class.java).any { it.subject == "Plans" } }
        fx { stage.hide() }
        // single fails unless exactly one draft is stored.
        val draft = DatabaseAccess.getInstance().findAll(MailDraft::class.java).single()
        assertTrue(draft.mailTo!!.contains("friend@localhost"))
        assertTrue(draft.bodyHtml!!.contains("See you"))

        // Reopening the stored draft must restore its subject and recipients.
        fx { MailComposeLauncher.composeDraft(draft, context) }
        val again = window(MailTestSupport.bundle.getString("sendasemail"))
        assertEquals("Plans", fx { (again.scene.lookup("#textFieldSubject") as TextField).text })
        assertEquals(listOf("friend@localhost"), chips(again, "#hBoxTo"))
    }

    @Test
    fun googleSignInThroughTheBrowserStoresTheAccount() {
        // The first call starts the stub server.
        val stubs = stubsUrl()
        val account = MailAccount().apply { accountType = MailAccount.MailAccountType.GOOGLE_IMAP }
        val controller = fx { GoogleMailLoginController(account, context, null) }

        // The login page sends the browser to the sign-in stand-in (asked on the FX thread before the program's web
        // window opens there), which sends it back; the web window follows both.
        val toSignIn = fx { redirectOf(controller.redirectUri + "login") }
        // The login page's redirect must point under the stub server at the accounts.google.com
        // path, so the browser never leaves it.
        assertTrue(toSignIn.startsWith("$stubs/accounts.google.com/"))

        // The identity check requires that the same object passed to the controller is the one
        // stored and given the address.
        waitFor("account stored") { MailManager.store.accounts.items.any { it === account && it.emailaddress == "user@example.com" } }
        assertFalse(account.getOauth2accesstoken(app.color.ColorUtils()).isNullOrEmpty())
        // Stored to sign in to Google's mail servers with the token.
        val stored = DatabaseAccess.getInstance().findByPk(account.pk.toLong(), MailAccount::class.java)
        // Read back from the database, so these values were persisted rather than only set in
        // memory.
        assertEquals(MailAccount.AuthMethod.OAUTH2, stored.authMethod)
        assertEquals(MailAccount.OAuthProvider.GOOGLE, stored.oauthProvider)
        assertEquals(listOf("imap.gmail.com", "smtp.gmail.com"), listOf(stored.imapHost, stored.smtpHost))
        // Storing the account also asked the actions to sync.
        assertTrue(calls.any { it.first == "sync" })
    }

    @Test
    fun office365SignInMakesAMailAccountThatReadsItsMailbox() {
        // A mail in the stand-in's Office 365 mailbox, as another client stores it.
        val ews = URL(stubsUrl() + "/outlook.office365.com/EWS/Exchange.asmx").openConnection() as HttpURLConnection
        // Sends a raw SOAP CreateItem into the inbox folder as the mail to be found later.
        ews.requestMethod = "POST"
        ews.doOutput = true
        ews.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
        ews.outputStream.use { it.write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">" +
                "<s:Body><m:CreateItem><m:SavedItemFolderId><t:DistinguishedFolderId Id=\"inbox\"/></m:SavedItemFolderId><m:Items><t:Message>" +
                "<t:Subject>Quarterly numbers</t:Subject><t:Body BodyType=\"Text\">See below</t:Body></t:Message></m:Items></m:CreateItem></s:Body></s:Envelope>").toByteArray()) }
        // Status 200 shows the server accepted the item.
        assertEquals(200, ews.responseCode)

        // The add menu's Office 365 entry: an Exchange account signed in with a token; the web window completes the sign-in.
        val account = MailAccount().apply { accountType = MailAccount.MailAccountType.EXCHANGE; oauth2expireson = Date() }
        // Opening the editor for the new Exchange account starts the sign-in; the same identity
        // check as in the Google test follows.
        fx { SettingsMailAccountsController.onEditAccount(account, context, null) }
        waitFor("account stored") { MailManager.store.accounts.items.any { it === account && it.emailaddress == "user@example.com" } }

        // The mailbox item is read only through the account's sync.
        sync(account)
        assertTrue(MailTestSupport.messagesOf(account).any { it.subject == "Quarterly numbers" })
    }

    /**
     * Returns the Location of a redirect without following it.
     */
    private fun redirectOf(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header stay visible.
        connection.instanceFollowRedirects = false
        // Exactly 302 is required; any other status fails here before the header is read.
        assertEquals(302, connection.responseCode)
        return connection.getHeaderField("Location")
    }

    /**
     * Reading the lazy value starts the server on first use.
     */
    private fun stubsUrl(): String = stubs

    companion object {
        /**
         * Lazy, so only tests that need the stubs start the server, at most once per JVM, and the
         * others run without Python.
         */
        private val stubs: String by lazy {
            // Walks up from the working directory one parent at a time to the first directory
            // holding stubs/server.py; first throws if none up to the file system root has it.
            val dir = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.py").exists() }
            // The process runs in that directory with stderr merged into stdout, so the first line
            // read below can come from either stream.
            val process = ProcessBuilder("python3", "stubs/server.py", "0").directory(dir).redirectErrorStream(true).start()
            // Blocks until the server prints its first line.
            val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
            // The port is taken from the digits at the end of that line: a line ending in "port
            // 54321" gives 54321.
            val port = Regex("(\\d+)\\s*$").find(line)!!.groupValues[1].toInt()
            // Kills the server when the JVM exits, since nothing else stops it.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            "http://localhost:$port".also { System.setProperty("prilelia.stubsurl", it) }
        }
    }
}
