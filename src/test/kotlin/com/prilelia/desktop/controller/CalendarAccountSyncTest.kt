/*
 * Runs end-to-end sync checks of calendar accounts against local HTTP servers, comparing what the
 * controller stores locally with what the server holds afterwards. The companion starts a Python
 * server once per class, reads its base URL from the first line it prints, and exposes it as a
 * system property and as stubsUrl. setUp gives every test a fresh database, CalendarData,
 * repository, view context and AccountSyncController, in that order. A typical test seeds the
 * server, creates an account through account(), calls sync(), edits events with editLocally(),
 * syncs again and then queries both sides. CalDAV tests run inside withRadicale, which owns the
 * Radicale process for the test's duration.
 */
package com.prilelia.desktop.controller

import app.color.ColorUtils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.SyncMultiWindow
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode
import microsoft.exchange.webservices.data.core.service.item.Appointment
import microsoft.exchange.webservices.data.credential.WebCredentials
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.ItemId
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Calendar accounts synced by the sync controller (Sync in the main window) against their
 * stand-ins: Microsoft Graph and Exchange EWS on the stubs/ server, CalDAV on Radicale. A sync
 * downloads the server's events; an event created, changed and deleted here reaches the server
 * with the next sync.
 */
class CalendarAccountSyncTest {

    companion object {
        /**
         * Set by startStubs before any test runs and ended by stopStubs after the last one, so all
         * tests in the class share one server.
         */
        private lateinit var stubs: Process
        /**
         * Tests append a host name and path to this base, for example
         * "/graph.microsoft.com/v1.0/...", so one server answers for several services.
         */
        lateinit var stubsUrl: String
        private val http: HttpClient = HttpClient.newHttpClient()
        /**
         * Used only by callJson to parse response bodies.
         */
        private val json = ObjectMapper()

        @BeforeAll
        @JvmStatic
        fun startStubs() {
            // Stderr is discarded and stdout stays piped, because only stdout's first line is read
            // below.
            stubs = ProcessBuilder("python3", "stubs/server.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            stubsUrl = stubs.inputStream.bufferedReader().readLine().substringAfter("on ").trim()
            // A JVM system property, so code in this JVM that reads "prilelia.stubsurl" can find
            // the same server.
            System.setProperty("prilelia.stubsurl", stubsUrl)
        }

        @AfterAll
        @JvmStatic
        fun stopStubs() {
            stubs.destroy()
        }

        /**
         * HttpRequest.Builder.method accepts any method name, so WebDAV verbs such as MKCALENDAR
         * and REPORT pass through unchanged. A null body sends no body. Content-Type is always
         * set, and Authorization is added only when auth is given. The body is returned whatever
         * the status code, so only connection or I/O failures throw, and withRadicale's retry loop
         * depends on that.
         */
        fun call(method: String, url: String, body: String? = null, contentType: String = "application/json", auth: String? = null): String {
            val builder = HttpRequest.newBuilder(URI.create(url))
                .method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", contentType)
            if (auth != null) builder.header("Authorization", auth)
            return http.send(builder.build(), HttpResponse.BodyHandlers.ofString()).body()
        }

        /**
         * Throws if the response body is not JSON.
         */
        fun callJson(method: String, url: String, body: String? = null): JsonNode = json.readTree(call(method, url, body))
    }

    /**
     * All three are rebuilt in setUp, so no test sees another test's calendars or events.
     */
    private lateinit var calendarData: CalendarData
    private lateinit var context: ViewContext
    private lateinit var controller: AccountSyncController

    @BeforeEach
    fun setUp() {
        ViewTestSupport.newDatabase()
        // Setting the time zone to UTC lets stored times compare directly with the Instants built
        // by utc().
        PropertyUtils.setProperty("generaltimezone", "UTC")
        // Clearing the instance makes the next getInstance call build a new CalendarData for this
        // test's database instead of returning the previous one.
        CalendarData.instance = null
        val actions = ViewTestSupport.actionsManager()
        calendarData = CalendarData.getInstance(ViewTestSupport.bundle, actions)
        // The repository is reloaded after the new database is created, so it does not keep
        // accounts from an earlier test.
        AccountRepository.getInstance(ViewTestSupport.bundle).reload()
        context = ViewTestSupport.context(calendarData, actions)
        // Built last, because the controller takes the context that wraps this test's calendarData
        // and actions.
        controller = AccountSyncController(context)
    }

    /**
     * Fills in defaults, including an OAuth token that expires 3,600,000 ms (one hour) from now,
     * then runs configure, saves the account and reloads the calendars.
     */
    private fun account(type: Account.AccountType, configure: Account.() -> Unit): Account {
        val account = Account()
        account.accountType = type
        account.name = type.name
        account.username = "user@example.com"
        account.userEmail = "user@example.com"
        account.isVisible = true
        account.setOauth2accesstoken("token", ColorUtils())
        account.oauth2tokentype = "Bearer"
        account.oauth2expireson = Date(System.currentTimeMillis() + 3600000L)
        // Runs after the defaults, so configure can replace any of them, as calDavAccount does
        // with username and url.
        account.configure()
        AccountRepository.getInstance(ViewTestSupport.bundle).saveAccount(account)
        // Reloading after the save lets calendarData and the next sync see the new account.
        calendarData.loadCalendars()
        return account
    }

    /** Sync as the main window's Sync button runs it; returns its sync window when the controller reports the end. */
    private fun sync(): SyncMultiWindow {
        // Count 1: the completion Runnable passed to syncAll counts it down once.
        val done = CountDownLatch(1)
        val window = ViewTestSupport.fx { SyncMultiWindow(context) }
        controller.syncAll(false, SyncType.SYNC_MANUAL, Runnable { done.countDown() }, window, null)
        // Waits at most 60 seconds and fails with "sync did not finish" if the Runnable has not
        // run by then.
        assertTrue(done.await(60, TimeUnit.SECONDS), "sync did not finish")
        return window
    }

    /** The nodes below the root, scroll panes' contents included, whether shown or not. */
    private fun nodes(n: Node): List<Node> = listOf(n) + when (n) {
        is ScrollPane -> n.content?.let { nodes(it) } ?: emptyList()
        is Parent -> n.childrenUnmodifiable.flatMap { nodes(it) }
        else -> emptyList()
    }

    /**
     * Rows flagged deleted are left out, so an event deleted locally no longer counts even while
     * its row still exists.
     */
    private fun events(calendar: Calendar): List<Event> =
        DatabaseAccess.getInstance().findWhere(Event::class.java, "fkCalendar=? AND deleted=FALSE", calendar.pk)

    /**
     * Parses an ISO-8601 instant such as "2030-03-04T09:00:00Z" into a Date.
     */
    private fun utc(text: String): Date = Date.from(java.time.Instant.parse(text))

    /** Creates, changes and deletes events here as the editor does. */
    private fun editLocally(calendar: Calendar, changeTitle: String, deleteTitle: String) {
        val created = Event()
        created.fkCalendar = calendar.pk
        created.title = "Lunch"
        created.startTime = utc("2030-03-05T12:00:00Z")
        created.endTime = utc("2030-03-05T13:00:00Z")
        calendarData.saveEvent(created)
        val changed = events(calendar).first { it.title == changeTitle }
        changed.title = "$changeTitle (moved)"
        calendarData.saveEvent(changed)
        // Events are queried again here, so the lookup sees the rows as they stand after the two
        // saves above.
        calendarData.deleteEvent(events(calendar).first { it.title == deleteTitle })
    }

    @Test
    fun graphAccountSync() {
        val base = "$stubsUrl/graph.microsoft.com/v1.0/me/calendars/c1/events"
        // Seeds the server directly over HTTP before the account exists, so the first sync has to
        // download these events.
        callJson("POST", base, """{"subject":"Dentist","body":{"contentType":"text","content":"Bring card"},
            "start":{"dateTime":"2030-03-04T09:00:00.0000000","timeZone":"UTC"},"end":{"dateTime":"2030-03-04T10:00:00.0000000","timeZone":"UTC"}}""")
        callJson("POST", base, """{"subject":"Gym","start":{"dateTime":"2030-03-06T18:00:00.0000000","timeZone":"UTC"},
            "end":{"dateTime":"2030-03-06T19:00:00.0000000","timeZone":"UTC"}}""")
        val seen = mutableListOf<String>()
        // Collects the controller's callbacks; the check below requires syncFinished to be the
        // last one received.
        controller.addSyncListener(object : SyncListener {
            override fun syncFinished(success: Boolean, firstWriteBehindError: String?, justDefaultCalendars: Boolean, dataStoreWriteBehind: Exception?,
                                      duringLogin: Boolean, executer: Any?, vararg syncFlags: SyncFlag) { seen.add("finished") }
        })
        val account = account(Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR) {}

        val window = sync()
        // single() also asserts that the account has exactly one calendar.
        val calendar = calendarData.getCalendars(account).single()
        assertEquals("Calendar", calendar.name)
        val dentist = events(calendar).first { it.title == "Dentist" }
        assertEquals(utc("2030-03-04T09:00:00Z"), dentist.startTime)
        // The Graph body content arrives in the event's comment field.
        assertEquals("Bring card", dentist.comment)
        assertEquals("finished", seen.last(), seen.toString())
        // The calendar's progress goes to the sync window's progress view.
        assertTrue(ViewTestSupport.fx { nodes(window) }.any { it is Label && it.text == calendar.displayTitle }, "no progress line for the calendar")

        editLocally(calendar, "Dentist", "Gym")
        sync()
        val server = callJson("GET", base)["value"].map { it["subject"].asText() }
        // Only the four known titles are kept before comparing, so other events on the server do
        // not affect the result. Gym and the original Dentist title must both be gone.
        assertEquals(setOf("Dentist (moved)", "Lunch"), server.filter { it in setOf("Dentist (moved)", "Lunch", "Gym", "Dentist") }.toSet())
        assertEquals(setOf("Dentist (moved)", "Lunch"), events(calendar).map { it.title }.toSet())
    }

    @Test
    fun ewsAccountSync() {
        val url = "$stubsUrl/exchange.localhost/EWS/Exchange.asmx"
        // Uses the EWS Java API against the same endpoint the account will use, to seed
        // appointments and later to read them back.
        val service = ExchangeService(ExchangeVersion.Exchange2010_SP2)
        service.credentials = WebCredentials("user@example.com", "secret")
        service.url = URI(url)
        // Day 4 builds "2030-03-04T09:00:00Z" and day 6 builds "2030-03-06T09:00:00Z".
        for ((title, day) in listOf("Review" to 4, "Standup" to 6)) {
            val appointment = Appointment(service)
            appointment.subject = title
            appointment.start = utc("2030-03-0${day}T09:00:00Z")
            appointment.end = utc("2030-03-0${day}T10:00:00Z")
            appointment.save(FolderId(WellKnownFolderName.Calendar), SendInvitationsMode.SendToNone)
        }
        val account = account(Account.AccountType.EXCHANGE_EWS_CALENDAR) {
            this.url = url
            setPassword(ColorUtils(), "secret")
        }

        sync()
        // first{} rather than single(), so the account may have more calendars than the one named
        // "Calendar".
        val calendar = calendarData.getCalendars(account).first { it.name == "Calendar" }
        val review = events(calendar).first { it.title == "Review" }
        assertEquals(utc("2030-03-04T09:00:00Z"), review.startTime)

        editLocally(calendar, "Review", "Standup")
        // Taken before the second sync. findFirst does not filter on the deleted flag, so the
        // deleted Standup row is still found by its title here.
        val standupId = DatabaseAccess.getInstance().findFirst(Event::class.java, "title=?", listOf<Any>("Standup"))!!.identifier
        sync()
        // Binds each remaining local event on the server by its identifier. A missing item makes
        // bind throw and fails the check.
        val subjects = events(calendar).map { it.identifier }.map { Appointment.bind(service, ItemId(it)).subject }
        assertEquals(setOf("Review (moved)", "Lunch"), subjects.toSet())
        // Binding the deleted item's identifier must fail, which shows the delete reached the
        // server.
        assertTrue(runCatching { Appointment.bind(service, ItemId(standupId)) }.isFailure, "deleted event still on the server")
    }

    /** Radicale on a free port with an empty "Work" event calendar; block gets the root URL and the auth header. */
    private fun withRadicale(block: (root: String, auth: String) -> Unit) {
        // Asks the OS for a free port and closes the socket straight away, so Radicale can bind
        // that port.
        val port = ServerSocket(0).use { it.localPort }
        val storage = Files.createTempDirectory("radicale")
        val radicale = ProcessBuilder("radicale", "-C", "", "--server-hosts", "127.0.0.1:$port",
            "--storage-filesystem-folder", storage.toString(), "--auth-type", "none")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            val root = "http://127.0.0.1:$port/user/"
            // The credentials match the username and password that calDavAccount gives the
            // account.
            val auth = "Basic " + Base64.getEncoder().encodeToString("user:secret".toByteArray())
            // Up to 50 tries, 200 ms apart, which is about 10 seconds in all. Creating the "work"
            // calendar also serves as the readiness probe. Only connection failures cause a retry,
            // because call does not throw on HTTP error codes.
            for (attempt in 1..50) {
                val made = runCatching {
                    call("MKCALENDAR", root + "work/", """<?xml version="1.0"?><c:mkcalendar xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav"><d:set><d:prop><d:displayname>Work</d:displayname><c:supported-calendar-component-set><c:comp name="VEVENT"/></c:supported-calendar-component-set></d:prop></d:set></c:mkcalendar>""",
                        "application/xml", auth)
                }
                if (made.isSuccess) break
                Thread.sleep(200)
            }
            // block runs even if every attempt failed. The finally clause stops Radicale whether
            // block passes or throws.
            block(root, auth)
        } finally {
            radicale.destroy()
        }
    }

    private fun calDavAccount(root: String) = account(Account.AccountType.CALDAV_CALENDAR) {
        username = "user"
        setPassword(ColorUtils(), "secret")
        this.url = root
        // Depth 1 for CalDAV requests made for this account.
        calDAVDepth = 1
    }

    /**
     * A calendar-query that returns the raw iCalendar data of every VEVENT in work/, so callers
     * can look for SUMMARY lines as plain text.
     */
    private fun report(root: String, auth: String) = call("REPORT", root + "work/", """<?xml version="1.0"?><c:calendar-query xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav"><d:prop><c:calendar-data/></d:prop><c:filter><c:comp-filter name="VCALENDAR"><c:comp-filter name="VEVENT"/></c:comp-filter></c:filter></c:calendar-query>""",
        "application/xml", auth)

    @Test
    fun calDavAccountSync() = withRadicale { root, auth ->
        for ((uid, title, day) in listOf(Triple("planning", "Planning", 4), Triple("retro", "Retro", 6))) {
            // The UID also names the resource. For day 4, "2030030${day}" gives DTSTART
            // 20300304T090000Z.
            call("PUT", root + "work/$uid.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:$uid\r\n" +
                "DTSTAMP:20240101T000000Z\r\nDTSTART:2030030${day}T090000Z\r\nDTEND:2030030${day}T100000Z\r\nSUMMARY:$title\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
                "text/calendar", auth)
        }
        val account = calDavAccount(root)

        sync()
        val calendar = calendarData.getCalendars(account).single { it.name == "Work" }
        assertEquals(utc("2030-03-04T09:00:00Z"), events(calendar).first { it.title == "Planning" }.startTime)

        editLocally(calendar, "Planning", "Retro")
        sync()
        val report = report(root, auth)
        assertTrue(report.contains("SUMMARY:Planning (moved)") && report.contains("SUMMARY:Lunch"), report)
        assertTrue(!report.contains("SUMMARY:Retro"), report)
    }

    @Test
    fun calDavDeletedChangedOccurrenceKeepsTheSeries() = withRadicale { root, auth ->
        // A daily series of three whose second occurrence was moved an hour later.
        call("PUT", root + "work/standup.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:standup\r\n" +
            "DTSTAMP:20240101T000000Z\r\nDTSTART:20300304T090000Z\r\nDTEND:20300304T093000Z\r\nRRULE:FREQ=DAILY;COUNT=3\r\nSUMMARY:Standup\r\nEND:VEVENT\r\n" +
            "BEGIN:VEVENT\r\nUID:standup\r\nDTSTAMP:20240101T000000Z\r\nRECURRENCE-ID:20300305T090000Z\r\nDTSTART:20300305T100000Z\r\n" +
            "DTEND:20300305T103000Z\r\nSUMMARY:Standup late\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", "text/calendar", auth)
        val account = calDavAccount(root)
        sync()
        val calendar = calendarData.getCalendars(account).single { it.name == "Work" }
        // Deletes only the moved instance, which the server holds as a RECURRENCE-ID override of
        // the series.
        calendarData.deleteEvent(events(calendar).single { it.title == "Standup late" })
        sync()
        val report = report(root, auth)
        // Substring checks: "SUMMARY:Standup" matches the series, while the absence of "Standup
        // late" shows the override is gone.
        assertTrue(report.contains("SUMMARY:Standup") && !report.contains("Standup late"), report)
        // Over March 4 to 7 only two starts are expected, 4 and 6 March at 09:00. The 5th stays
        // empty, because removing the override must not bring back the original 09:00 occurrence.
        assertEquals(listOf(utc("2030-03-04T09:00:00Z"), utc("2030-03-06T09:00:00Z")),
            calendarData.getEvents(utc("2030-03-04T00:00:00Z"), utc("2030-03-07T00:00:00Z")).map { it.startTime })
    }

    @Test
    fun googleEventKeepsItsDriveAttachment() {
        // The Drive scope is added so the account is allowed to upload the attachment below.
        val account = account(Account.AccountType.GOOGLE_CALENDAR) { setOauth2scope("https://www.googleapis.com/auth/calendar https://www.googleapis.com/auth/drive") }
        sync()
        val calendar = calendarData.getCalendars(account).single()
        // As the event editor uploads a file attached to a new event and stores the event.
        val file = java.io.File.createTempFile("agenda", ".txt").apply { writeText("1. Budget\n"); deleteOnExit() }
        val entity = com.prilelia.desktop.controller.drive.GoogleDriveClient.getInstance(com.prilelia.android.ConvertTranslations())
            .uploadFile(account, file.name, org.apache.http.entity.FileEntity(file, "application/binary"), "application/binary", file.name, listOf(calendar.displayTitle))
        val event = Event()
        event.fkCalendar = calendar.pk
        event.title = "Budget review"
        event.startTime = utc("2030-03-05T12:00:00Z")
        event.endTime = utc("2030-03-05T13:00:00Z")
        // The attachment is built from the upload result, so it carries the Drive file id that is
        // compared below.
        event.addAttachment(com.prilelia.desktop.model.db.Attachment(entity))
        calendarData.saveEvent(event)

        sync()
        // single{} requires exactly one server event titled "Budget review".
        val onServer = callJson("GET", "$stubsUrl/www.googleapis.com/calendar/v3/calendars/${calendar.idurl}/events")["items"].single { it["summary"].asText() == "Budget review" }
        // The server event must list exactly one attachment whose file id and title match the
        // upload.
        assertEquals(listOf(entity.fileId to file.name), onServer["attachments"].map { it["fileId"].asText() to it["title"].asText() })
    }

    @Test
    fun googleFullDownloadKeepsEventNotSentYet() {
        val account = account(Account.AccountType.GOOGLE_CALENDAR) { setOauth2scope("https://www.googleapis.com/auth/calendar") }
        sync()
        val calendar = calendarData.getCalendars(account).single()
        val event = Event()
        event.fkCalendar = calendar.pk
        event.title = "Not sent yet"
        event.startTime = utc("2030-03-07T12:00:00Z")
        event.endTime = utc("2030-03-07T13:00:00Z")
        // Saved only locally; it is never uploaded before the next step.
        calendarData.saveEvent(event)
        // The server no longer knows the token (410); the sync of one calendar does not upload first.
        calendar.syncToken = "expired"
        // Syncs this one calendar directly, skipping the full sync run. The event must survive
        // even though the expired token forces a full download.
        controller.calendarSyncManager.syncCalendar(account, calendar, null, emptySet<Any>(), SyncType.SYNC_MANUAL)
        assertTrue(events(calendar).any { it.title == "Not sent yet" })
    }

    @Test
    fun holidayCalendarTickedOnTheHolidaysPage() {
        // A bare Controller that holds only the bundle and calendarData, which is what
        // CalendarActionsManagerImpl is given here.
        val controller = Controller()
        controller.resourceBundle = ViewTestSupport.bundle
        controller.calendarData = calendarData
        // What the page's tick box calls with the row's calendar id.
        ViewTestSupport.fx { CalendarActionsManagerImpl(controller).addCalendarUrl("german#holiday@group.v.calendar.google.com") }

        // Polls until the calendar appears, because adding it completes asynchronously.
        ViewTestSupport.waitUntil("the holidays") { calendarData.getCalendars().any { it.name == "Holidays in Germany" } }
        val calendar = calendarData.getCalendars().single { it.name == "Holidays in Germany" }
        // The holiday calendar must be read-only and must not be among the visible calendars
        // returned for true.
        assertTrue(!calendar.isWritable && calendar !in calendarData.getVisibleCalendars(true), "the holiday calendar is offered for editing")
        // Last, this and next year's.
        val unity = events(calendar).filter { it.title == "Day of German Unity" }
        assertEquals(3, unity.size)
        // Every copy of the holiday must be stored as an all-day event.
        assertTrue(unity.all { it.isAllday })
    }

    @Test
    fun webCalSubscription() {
        // Same free-port approach as withRadicale, here for Python's http.server.
        val port = ServerSocket(0).use { it.localPort }
        val dir = Files.createTempDirectory("webcal")
        // The calendar's name comes only from X-WR-CALNAME, and its one event is a single all-day
        // event on 1 March 2030.
        Files.writeString(dir.resolve("holidays.ics"), "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nX-WR-CALNAME:Holidays\r\nBEGIN:VEVENT\r\nUID:h1\r\n" +
            "DTSTART;VALUE=DATE:20300301\r\nDTEND;VALUE=DATE:20300302\r\nSUMMARY:Spring day\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
        val files = ProcessBuilder("python3", "-m", "http.server", port.toString(), "--bind", "127.0.0.1", "--directory", dir.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            val account = account(Account.AccountType.WEBCAL_CALENDAR) { this.url = "http://127.0.0.1:$port/holidays.ics" }
            // Polls the feed URL, up to 50 tries 200 ms apart, until the file server answers,
            // before the sync runs.
            for (attempt in 1..50) {
                if (runCatching { call("GET", account.url) }.isSuccess) break
                Thread.sleep(200)
            }
            sync()
            val calendar = calendarData.getCalendars(account).single()
            // The calendar takes its name from X-WR-CALNAME in the feed.
            assertEquals("Holidays", calendar.name)
            assertEquals(listOf("Spring day"), events(calendar).map { it.title })
        } finally {
            // Stops the file server even when an assertion above fails.
            files.destroy()
        }
    }
}
