/*
 * Drives the account settings pages as a user would. Each test loads an FXML page on a fresh
 * database and posts an add-menu choice to the FX thread. It then finds the opened dialog by its
 * title, fills its fields by CSS id, fires its save button, and polls the account repository or
 * the database until the account appears. External servers run as child processes: Radicale with a
 * plain-text user file for CalDAV, and the stub script for Exchange, Microsoft and Google sign-in.
 * The stub URL goes into the prilelia.stubsurl system property before the context is built.
 */
package com.prilelia.desktop.controller.settings

import app.color.ColorUtils
import com.prilelia.desktop.controller.GoogleCalendarsLoginController
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.ViewTestSupport.fx
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.DialogPane
import javafx.scene.control.TextField
import javafx.scene.web.WebView
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import okhttp3.Credentials
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Accounts added from the settings pages through their dialogs' save paths: CalDAV against
 * Radicale (a wrong password is turned away), Exchange against the EWS stand-in, and a Local Sync
 * task account with its first list.
 */
class AccountDialogsTest {

    private val bundle = ViewTestSupport.bundle

    /**
     * Each test gets a new database. The repository singleton is reloaded so that accounts cached
     * from an earlier test do not show up in the filters below.
     */
    private fun context(): ViewContext {
        ViewTestSupport.newDatabase()
        AccountRepository.getInstance(bundle).reload()
        val actions = ViewTestSupport.actionsManager()
        return ViewTestSupport.context(ViewTestSupport.calendarData(actions), actions)
    }

    /**
     * Loads the page on the FX thread with the resource bundle. It gives the controller its
     * calendar data if it accepts that, and always its program settings; a controller that does
     * not take program settings fails the cast. The controller is returned, unchecked, as the
     * caller's type.
     */
    private fun <T> openPage(fxml: String, context: ViewContext): T = fx {
        val loader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/$fxml"), bundle)
        val root = loader.load<Parent>()
        val controller = loader.getController<Any>()
        (controller as? com.prilelia.desktop.controller.CalendarDataAware)?.setCalendarData(context.settings)
        (controller as com.prilelia.desktop.controller.ProgramSettingsAware2).setProgramSettings(context)
        ViewTestSupport.show(root)
        @Suppress("UNCHECKED_CAST")
        controller as T
    }

    /** The add menu's choice; its dialog is modal, so this returns before the dialog is closed. */
    private fun choose(run: () -> Unit) = Platform.runLater(run)

    /**
     * Polls the open windows until a showing stage has exactly this title, so a changed title or
     * translation makes the wait time out.
     */
    private fun dialog(title: String): Stage {
        var found: Stage? = null
        ViewTestSupport.waitUntil("dialog $title") {
            found = Window.getWindows().filterIsInstance<Stage>().firstOrNull { it.isShowing && it.title == title }
            found != null
        }
        return found!!
    }

    /**
     * Fields are found by their FXML id through a CSS lookup, which returns the first match in the
     * scene.
     */
    private fun text(stage: Stage, id: String, value: String) = fx { (stage.scene.lookup("#$id") as TextField).text = value }

    private fun save(stage: Stage) = fx { (stage.scene.lookup("#buttonSave") as Button).fire() }

    /**
     * The accounts are read again on every call, so waits built on this helper see an account as
     * soon as the repository holds it.
     */
    private fun accounts(type: Account.AccountType) = fx { AccountRepository.getInstance(bundle).accounts.filter { it.accountType == type } }

    @Test
    fun calDavAccountAgainstRadicale() {
        val server = startRadicale()
        val url = "$server/user/work/"
        // Creates the calendar collection on the server first, with the same credentials as the
        // users file, so the CalDAV URL entered below exists.
        http("MKCALENDAR", url, "<?xml version=\"1.0\"?><c:mkcalendar xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"/>")
        val context = context()
        val page = openPage<SettingsAccountsController>("settingsaccounts.fxml", context)

        // The menu index must be the one that opens the dialog titled CalDAV, which the next line
        // waits for.
        choose { AccountMenuListener(page).optionSelected(2) }
        val dialog = dialog("CalDAV")
        text(dialog, "tfUsername", "user")
        text(dialog, "tfCalDAVURL", url)

        // A wrong password is answered 401 by the server: an error, and no account.
        text(dialog, "tfPassword", "wrong")
        save(dialog)
        // Any DialogPane in the node tree of any showing window counts, whichever window holds it.
        var alert: DialogPane? = null
        ViewTestSupport.waitUntil("password error") {
            alert = Window.getWindows().filter { it.isShowing && it.scene != null }
                    .flatMap { ViewTestSupport.descendants(it.scene.root) }.filterIsInstance<DialogPane>().firstOrNull()
            alert != null
        }
        assertEquals(bundle.getString("wrongpwdmsg"), fx { alert!!.contentText })
        // Closing the alert with OK leaves the CalDAV dialog open for a second try, and the
        // refused login must not have stored anything.
        fx { (alert!!.lookupButton(ButtonType.OK) as Button).fire() }
        assertTrue(accounts(Account.AccountType.CALDAV_CALENDAR).isEmpty())

        // This password is the one in the users file, so this save is accepted.
        text(dialog, "tfPassword", "secret")
        save(dialog)
        // The stored account and the closing of the dialog are awaited separately. single() then
        // fails if the retry stored a second account.
        ViewTestSupport.waitUntil("CalDAV account") { accounts(Account.AccountType.CALDAV_CALENDAR).isNotEmpty() }
        ViewTestSupport.waitUntil("dialog closed") { !dialog.isShowing }
        val account = accounts(Account.AccountType.CALDAV_CALENDAR).single()
        assertEquals(url, account.url)
        assertEquals("user", account.username)
        // The password is stored in a way that lets getPassword give back the plain value.
        assertEquals("secret", account.getPassword(ColorUtils()))
        // The account must also be found in the database by its key, not only in the repository's
        // list.
        assertEquals(account.pk, DatabaseAccess.getInstance().findWhere(Account::class.java, "pk=?", listOf(account.pk)).single().pk)
    }

    @Test
    fun exchangeAccountAgainstStandIn() {
        // The server's own address: the login check reaches it through the stubsurl route.
        System.setProperty("prilelia.stubsurl", startStubs())
        val url = "https://exchange.localhost/EWS/Exchange.asmx"
        val context = context()
        val page = openPage<SettingsAccountsController>("settingsaccounts.fxml", context)

        // The index must open the dialog titled Microsoft Exchange.
        choose { AccountMenuListener(page).optionSelected(14) }
        val dialog = dialog("Microsoft Exchange")
        text(dialog, "tfUsername", "ann@example.com")
        text(dialog, "tfPassword", "secret")
        // The manual-server box is ticked and the URL typed; the stored account must carry that
        // URL.
        fx { (dialog.scene.lookup("#checkManualServer") as CheckBox).isSelected = true }
        text(dialog, "tfServerURL", url)
        save(dialog)

        ViewTestSupport.waitUntil("Exchange account") { accounts(Account.AccountType.EXCHANGE_EWS_CALENDAR).isNotEmpty() }
        ViewTestSupport.waitUntil("dialog closed") { !dialog.isShowing }
        val account = accounts(Account.AccountType.EXCHANGE_EWS_CALENDAR).single()
        assertEquals(url, account.url)
        assertEquals("ann@example.com", account.username)
        assertEquals("secret", account.getPassword(ColorUtils()))
    }

    @Test
    fun microsoftSignInMakesItsAccount() {
        System.setProperty("prilelia.stubsurl", startStubs())
        val context = context()
        val page = openPage<SettingsAccountsController>("settingsaccounts.fxml", context)

        // The program's own web window opens the sign-in page; the stand-in sends it straight back with the code
        // and the state, which LoginRedirectHandler checks before the code is traded for the token.
        choose { AccountMenuListener(page).optionSelected(16) }

        // No dialog is answered here. After the menu choice the sign-in completes by itself
        // through the stub, so the test only waits for the account.
        ViewTestSupport.waitUntil("Graph account") { accounts(Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR).isNotEmpty() }
        val account = accounts(Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR).single()
        assertEquals("user@example.com", account.username)
        // The access token must start with at-, the prefix this test expects of tokens from the
        // stub server.
        assertTrue(account.getOauth2accesstoken(ColorUtils())!!.startsWith("at-"))
        // The sign-in web windows are hidden so they do not stay open into later tests.
        closeWebWindows()
    }

    @Test
    fun signInPageGoesThroughTheStubsUrl() {
        val stubs = startStubs()
        System.setProperty("prilelia.stubsurl", stubs)
        val context = context()

        // Creating the controller is all that starts the Google sign-in here; the account below
        // appears with no further step from the test.
        val login = fx { GoogleCalendarsLoginController(null, context, null, null, null) }
        // Asked on the FX thread before the web window is opened there.
        val location = fx {
            // Redirects are not followed, so the Location header of the local login address shows
            // where the browser would be sent.
            OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(login.redirectUri + "login").build())
                    .execute().use { it.header("Location")!! }
        }
        // The auth address must go through the stub base URL, with the Google host as a path
        // prefix.
        assertTrue(location.startsWith("$stubs/accounts.google.com/o/oauth2/v2/auth?"), location)

        ViewTestSupport.waitUntil("Google account") { accounts(Account.AccountType.GOOGLE_CALENDAR).isNotEmpty() }
        assertEquals("user@example.com", accounts(Account.AccountType.GOOGLE_CALENDAR).single().username)
        closeWebWindows()
    }

    @Test
    fun googleSignInWithContactsSyncsThem() {
        System.setProperty("prilelia.stubsurl", startStubs())
        val context = context()
        val page = openPage<SettingsAccountsController>("settingsaccounts.fxml", context)

        // Add account > Google, Contacts ticked as the dialog opens; Next signs in through the stand-in.
        choose { AccountMenuListener(page).optionSelected(0) }
        val dialog = dialog("Google")
        // Contacts must already be ticked when the dialog opens.
        assertTrue(fx { (dialog.scene.lookup("#checkGoogleContacts") as CheckBox).isSelected })
        fx { (dialog.scene.lookup("#buttonNext") as Button).fire() }

        ViewTestSupport.waitUntil("Google account") { accounts(Account.AccountType.GOOGLE_CALENDAR).isNotEmpty() }
        val pk = accounts(Account.AccountType.GOOGLE_CALENDAR).single().pk
        // The flag is read from the database, so the test proves it was saved and not only set in
        // memory.
        assertTrue(DatabaseAccess.getInstance().findWhere(Account::class.java, "pk=?", listOf(pk)).single().isSyncContacts)
        closeWebWindows()
    }

    private fun closeWebWindows() = fx {
        // Hides every window whose scene has a WebView anywhere in its tree.
        Window.getWindows().filter { w -> w.scene != null && ViewTestSupport.descendants(w.scene.root).any { it is WebView } }.forEach { it.hide() }
    }

    @Test
    fun localSyncTaskAccountGetsItsList() {
        val context = context()
        val page = openPage<SettingsTaskAccountsController>("settingstaskaccounts.fxml", context)

        // The index must open the Local Sync dialog, whose title comes from the bundle.
        choose { AddAccountMenuListener(page).optionSelected(16) }
        val dialog = dialog(bundle.getString("localsyncaccount"))
        text(dialog, "tfPassword", "pin")
        text(dialog, "tfPasswordRepeat", "pin")
        // The confirming button is not looked up by id; it is taken as the default button among
        // the nodes with the button style class.
        fx { (dialog.scene.root.lookupAll(".button").map { it as Button }.first { it.isDefaultButton }).fire() }

        ViewTestSupport.waitUntil("Local Sync account") {
            // A condition of 1=1 with no parameters lists every task account.
            DatabaseAccess.getInstance().findWhere(TasksAccount::class.java, "1=1", null as List<*>?).any { it.accountType == TasksAccount.TasksAccountType.LOCAL_SYNC }
        }
        val account = DatabaseAccess.getInstance().findWhere(TasksAccount::class.java, "1=1", null as List<*>?).single { it.accountType == TasksAccount.TasksAccountType.LOCAL_SYNC }
        assertEquals("pin", account.getPassword(null))
        val lists = DatabaseAccess.getInstance().findWhere(GTasksList::class.java, "fkAccount=?", listOf(account.pk))
        // Exactly one list must be created, named with the bundle's tasklist text.
        assertEquals(listOf(bundle.getString("tasklist")), lists.map { it.name })
    }

    /**
     * Starts Radicale on a free local port, with file storage and plain-text htpasswd auth under a
     * temp folder. It then tries a TCP connect every 100 ms for up to 15 seconds and returns the
     * base URL once the port accepts.
     */
    private fun startRadicale(): String {
        val dir = Files.createTempDirectory("radicale").toFile()
        File(dir, "users").writeText("user:secret\n")
        // ServerSocket(0) gets a free port from the system; the socket is closed at once so
        // Radicale can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("radicale", "-C", "", "--server-hosts", "127.0.0.1:$port",
                "--storage-filesystem-folder", File(dir, "collections").path,
                "--auth-type", "htpasswd", "--auth-htpasswd-filename", File(dir, "users").path,
                "--auth-htpasswd-encryption", "plain")
                .redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
        // The process lives until the JVM exits, and this hook then destroys it.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            try {
                Socket("127.0.0.1", port).close()
                return "http://127.0.0.1:$port"
            } catch (e: Exception) {
                Thread.sleep(100)
            }
        }
        throw IllegalStateException("Radicale did not start")
    }

    private fun http(method: String, url: String, body: String) {
        val request = Request.Builder().url(url)
                .method(method, RequestBody.create(MediaType.parse("application/xml"), body))
                .header("Authorization", Credentials.basic("user", "secret")).build()
        // check throws IllegalStateException with the method, URL and status on any unsuccessful
        // answer, and use closes the response.
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "$method $url: ${it.code()}" } }
    }

    private fun startStubs(): String {
        // Walks from the working directory up through its parents to the first one that holds
        // stubs/server.py, so the tests can run from a subfolder; first() throws if no folder has
        // it.
        val dir = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.py").exists() }
        val process = ProcessBuilder("python3", "stubs/server.py", "0").directory(dir).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // The first output line must end in the port number, and its trailing digits become the
        // localhost base URL.
        val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
        return "http://localhost:" + Regex("(\\d+)\\s*$").find(line)!!.groupValues[1]
    }
}
