/*
 * Runs a LocalSyncServer on a free local port against a fresh database and sends it real HTTPS
 * requests. The server's authentication challenge is answered through the JVM-wide default
 * Authenticator. setUp runs in a set order: first the database and time zone property, then a new
 * CalendarData, then the server built on it. Each test saves its accounts and calendars, and only
 * then passes data.syncAccounts to setAccounts, before any request. The password field is read at
 * each challenge, so a test can change the credentials after setup; tearDown disables the server
 * and clears the Authenticator.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.model.Downloadconfig
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.PasswordAuthentication
import java.net.ServerSocket
import java.net.URL
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * The local sync server for the phone app: over HTTPS with digest
 * authentication it serves the calendars, events and task lists of local sync accounts and takes
 * events the phone sends.
 */
class LocalSyncServerTest {

    private lateinit var server: LocalSyncServer
    private lateinit var data: CalendarData
    /**
     * Free port chosen in setUp; every request URL is built from it.
     */
    private var port = 0
    /**
     * Read by the Authenticator each time it is asked, so reassigning it changes what later
     * requests send; it matches the password the helpers give the accounts.
     */
    private var password = "secret"

    @BeforeEach
    fun setUp() {
        ViewTestSupport.newDatabase()
        PropertyUtils.setProperty("generaltimezone", "UTC")
        // Clears the shared instance so that getInstance below builds one over the new database,
        // not the one left from an earlier test.
        CalendarData.instance = null
        val actions = ViewTestSupport.actionsManager()
        data = CalendarData.getInstance(ViewTestSupport.bundle, actions)
        // Port 0 lets the operating system pick a free port; use closes the socket at once so the
        // server can bind that port itself.
        port = ServerSocket(0).use { it.localPort }
        server = LocalSyncServer(ViewContext(ViewTestSupport.bundle, data, actions))
        server.port = port
        Controller.localSyncServer = server
        Authenticator.setDefault(object : Authenticator() {
            // Every challenge is answered with the user name phone and the current value of
            // password.
            override fun getPasswordAuthentication() = PasswordAuthentication("phone", password.toCharArray())
        })
    }

    @AfterEach
    fun tearDown() {
        server.setEnabled(false)
        // The default Authenticator is global to the JVM, so it is reset to keep later tests from
        // sending these credentials.
        Authenticator.setDefault(null)
    }

    /**
     * Sends one request and returns the status code with the body text. The body is read only for
     * status 200, because the input stream of an HttpURLConnection throws for error statuses;
     * otherwise the text is empty.
     */
    private fun request(path: String, method: String = "GET", body: String? = null): Pair<Int, String> {
        // Both checks do nothing and no issuers are listed, so the handshake accepts whatever
        // certificate the local server presents.
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }
        val connection = URL("https://localhost:$port$path").openConnection() as HttpsURLConnection
        connection.sslSocketFactory = ssl.socketFactory
        // The host name check passes for any host as well.
        connection.setHostnameVerifier { _, _ -> true }
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            // Setting doOutput and writing the body gives the request a body; toByteArray encodes
            // it as UTF-8 by default.
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading the status sends the request. On a 401 challenge the connection asks the default
        // Authenticator and tries again; if those credentials fail too, 401 is what comes back.
        val status = connection.responseCode
        val text = if (status == HttpURLConnection.HTTP_OK) connection.inputStream.bufferedReader().readText() else ""
        return status to text
    }

    /**
     * Saves a local sync account with the password secret and one local calendar whose idurl
     * phonecal is the calendarId the requests use. It also saves one event lasting
     * 1_710_003_600_000 − 1_710_000_000_000 = 3_600_000 ms, one hour. Each row is saved before the
     * next one reads its pk, and loadCalendars lets CalendarData see the new calendar before
     * syncAccounts is read.
     */
    private fun localSyncCalendarWithEvent(): Pair<Account, Calendar> {
        val account = Account()
        account.accountType = Account.AccountType.LOCAL_SYNC
        account.name = "Phone"
        account.setPassword(null, "secret")
        DatabaseAccess.getInstance().save(account)
        val calendar = Calendar()
        calendar.fkAccount = account.pk
        calendar.name = "Phone calendar"
        calendar.idurl = "phonecal"
        calendar.calendarType = Calendar.CalendarType.LOCAL
        calendar.downloadconfig = Downloadconfig.DOWNLOAD_VISIBLE
        DatabaseAccess.getInstance().save(calendar)
        val event = Event()
        event.fkCalendar = calendar.pk
        event.title = "Dentist"
        event.startTime = Date(1_710_000_000_000L)
        event.endTime = Date(1_710_003_600_000L)
        DatabaseAccess.getInstance().save(event)
        data.loadCalendars()
        return account to calendar
    }

    @Test
    fun servesCalendarsAndEventsAndStoresEventsSentByThePhone() {
        val (account, calendar) = localSyncCalendarWithEvent()
        // The server gets the accounts only now, after they were saved and loaded.
        server.setAccounts(data.syncAccounts)

        // Paths name the account as account followed by its pk, with the action in the query.
        val calendars = request("/account${account.pk}?action=calendars")
        assertEquals(200, calendars.first)
        assertTrue(calendars.second.contains("\"phonecal\""), calendars.second)
        val events = request("/account${account.pk}?action=events&calendarId=phonecal")
        assertTrue(events.second.contains("\"Dentist\""), events.second)

        // The body gives times as epoch milliseconds, again 3_600_000 ms apart, and one reminder
        // of 15 minutes. The POST's own status is not checked; the stored row is.
        request("/account${account.pk}?action=events&calendarId=phonecal", "POST",
                """{"identifier":"fromphone","title":"Haircut","startTime":1710010000000,"endTime":1710013600000,"reminders":[15]}""")
        // The !! fails with an exception if no event with that identifier was stored.
        val stored = DatabaseAccess.getInstance().findFirst(Event::class.java, "identifier=?", listOf<Any>("fromphone"))!!
        assertEquals("Haircut", stored.title)
        assertEquals(calendar.pk, stored.fkCalendar)
        assertEquals(listOf(15), stored.getReminders(null, null).map { it.minutes })
    }

    @Test
    fun anEventTheServerCannotStoreIsAnsweredWithAnError() {
        val (account, _) = localSyncCalendarWithEvent()
        server.setAccounts(data.syncAccounts)

        // A body that is not JSON must be answered with status 500, so request returns an empty
        // text.
        val answer = request("/account${account.pk}?action=events&calendarId=phonecal", "POST", "{not json")
        assertEquals(500, answer.first)
    }

    @Test
    fun wrongPasswordIsRefused() {
        val (account, _) = localSyncCalendarWithEvent()
        server.setAccounts(data.syncAccounts)
        // Changed after setup, so the Authenticator answers with a password the account does not
        // have and the request ends with 401.
        password = "guess"

        assertEquals(401, request("/account${account.pk}?action=calendars").first)
    }

    @Test
    fun servesTaskListsOfLocalSyncTaskAccount() {
        val account = TasksAccount()
        account.name = "Phone tasks"
        account.accountType = TasksAccount.TasksAccountType.LOCAL_SYNC
        account.setPassword(null, "secret")
        // The tasks account is only added to the task manager's in-memory list, not saved; the
        // list is saved and then inserted through the account's tasks manager, and the !! throws
        // if there is none.
        data.taskManager.accounts.items.add(account)
        val list = GTasksList()
        list.name = "Errands"
        list.fkAccount = account.pk
        DatabaseAccess.getInstance().save(list)
        account._tasksManager!!.insertTasksList(list)
        // syncAccounts is read after both steps, so the tasks account is among the accounts handed
        // over.
        server.setAccounts(data.syncAccounts)

        // Task accounts use the path prefix taskaccount instead of account.
        val lists = request("/taskaccount${account.pk}?action=tasklists")
        assertEquals(200, lists.first)
        assertTrue(lists.second.contains("\"Errands\""), lists.second)
    }
}
