/*
 * Runs the Graph calendar sync against a local stub server started as a Python process, then
 * checks what was stored in the database. Each test posts events to the stub's events endpoint,
 * runs prepareSync once, and reads the stored events back by title through DatabaseAccess. setUp
 * gives every test a fresh database in UTC, a reset CalendarData singleton and one saved Graph
 * account. The account has a bearer token that stays valid for an hour. The stub process is shared
 * by all tests of the class.
 */
package com.prilelia.common.exchange

import app.color.ColorUtils
import com.fasterxml.jackson.databind.ObjectMapper
import com.prilelia.common.account.Account2
import com.prilelia.common.exchange.json.ExchangeGraphAPI
import com.prilelia.common.exchange.json.GraphAPIException
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.modularlayout.ViewContext
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Date
import java.util.TimeZone

/**
 * The rules of the Graph calendar sync that downloads rest on: Windows time zone names, delta
 * tokens (changes, removals, a token the server no longer knows) and failing HTTP answers.
 */
class GraphCalendarRulesTest {

    companion object {
        private lateinit var stubs: Process
        private lateinit var stubsUrl: String
        private val http: HttpClient = HttpClient.newHttpClient()

        @BeforeAll
        @JvmStatic
        fun startStubs() {
            // Standard error is discarded, so the process never blocks writing to an error stream
            // that nobody reads.
            stubs = ProcessBuilder("python3", "stubs/server.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // readLine waits until the stub prints its first line. The base URL is taken from the
            // text after "on ".
            stubsUrl = stubs.inputStream.bufferedReader().readLine().substringAfter("on ").trim()
            // Publishes the stub base URL through this system property. HttpHelpersTest clears
            // this property and restores it around its own tests.
            System.setProperty("prilelia.stubsurl", stubsUrl)
        }

        @AfterAll
        @JvmStatic
        fun stopStubs() {
            // Ends the stub process once all tests of the class have run.
            stubs.destroy()
        }
    }

    private lateinit var calendarData: CalendarData
    private lateinit var context: ViewContext
    private lateinit var account: Account
    /**
     * The events endpoint of calendar c1 on the stub. The path after the base mirrors the Graph
     * URL.
     */
    private val base get() = "$stubsUrl/graph.microsoft.com/v1.0/me/calendars/c1/events"

    @BeforeEach
    fun setUp() {
        ViewTestSupport.newDatabase()
        // With the general time zone set to UTC, stored times compare directly with the Z instants
        // asserted below.
        PropertyUtils.setProperty("generaltimezone", "UTC")
        // Clearing the singleton forces getInstance to build a fresh CalendarData over the new
        // database, instead of reusing the previous test's.
        CalendarData.instance = null
        val actions = ViewTestSupport.actionsManager()
        calendarData = CalendarData.getInstance(ViewTestSupport.bundle, actions)
        AccountRepository.getInstance(ViewTestSupport.bundle).reload()
        context = ViewTestSupport.context(calendarData, actions)
        account = Account()
        account.accountType = Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR
        account.name = "Graph"
        account.username = "user@example.com"
        account.isVisible = true
        account.setOauth2accesstoken("token", ColorUtils())
        account.oauth2tokentype = "Bearer"
        // The token expires 3,600,000 ms (one hour) from now, so it counts as unexpired for the
        // whole test.
        account.oauth2expireson = Date(System.currentTimeMillis() + 3600000L)
        AccountRepository.getInstance(ViewTestSupport.bundle).saveAccount(account)
        // Reloading after the save lets CalendarData know the new account before any sync runs.
        calendarData.loadCalendars()
    }

    private fun post(body: String): String {
        val request = HttpRequest.newBuilder(URI.create(base)).POST(HttpRequest.BodyPublishers.ofString(body))
            .header("Content-Type", "application/json").build()
        // Returns the id the stub assigns to the created event. Deleting the event and linking
        // occurrences to a series both need it.
        return ObjectMapper().readTree(http.send(request, HttpResponse.BodyHandlers.ofString()).body())["id"].asText()
    }

    /**
     * The empty SyncListener relies on the interface's default methods. Each test reads the
     * results right after prepareSync returns, so the tests expect the sync to have finished by
     * then.
     */
    private fun sync() = ExchangeCalendarSync(calendarData, account, context).prepareSync(object : SyncListener {}, context)

    /**
     * single() fails the test if the sync made no calendar, or more than one, for the account.
     */
    private fun calendar(): Calendar = calendarData.getCalendars(account).single()

    /**
     * Only rows not flagged as deleted count, so an event removed by a sync reads as null even if
     * its row remains.
     */
    private fun event(title: String): Event? =
        DatabaseAccess.getInstance().findFirst(Event::class.java, "title=? AND deleted=FALSE", listOf<Any>(title))

    @Test
    fun windowsTimeZoneNamesAreMapped() {
        // The start and end use a Windows zone name, and the recurrence range uses a display name.
        // The sync has to turn these into a Java zone id and an RRULE.
        post("""{"subject":"Weekly call","start":{"dateTime":"2030-01-07T09:00:00.0000000","timeZone":"W. Europe Standard Time"},
            "end":{"dateTime":"2030-01-07T10:00:00.0000000","timeZone":"W. Europe Standard Time"},
            "recurrence":{"pattern":{"type":"weekly","interval":1,"daysOfWeek":["monday"]},
              "range":{"type":"noEnd","startDate":"2030-01-07","recurrenceTimeZone":"(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna"}}}""")
        sync()
        val call = event("Weekly call")!!
        // In winter, W. Europe Standard Time is UTC+1, so a 09:00 local start is stored as 08:00Z.
        assertEquals(Date.from(java.time.Instant.parse("2030-01-07T08:00:00Z")), call.startTime)
        // rawOffset leaves daylight time out, so 3,600,000 ms holds for whichever Central European
        // zone id the name maps to. The id itself is the failure message.
        assertEquals(3600000, TimeZone.getTimeZone(call.startTimeZone).rawOffset, call.startTimeZone)
        // A weekly pattern with interval 1 on Monday has to appear in the stored recurrence as
        // this RRULE part.
        assertTrue(call.recurrence.contains("RRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=MO"), call.recurrence)
    }

    @Test
    fun deltaTokensCarryChangesAndRemovals() {
        val id = post("""{"subject":"Kickoff","start":{"dateTime":"2030-02-01T09:00:00","timeZone":"UTC"},"end":{"dateTime":"2030-02-01T10:00:00","timeZone":"UTC"}}""")
        sync()
        // After the first full download, the calendar stores the delta link. The test checks only
        // that the link holds a $deltatoken parameter.
        val token = calendar().syncToken
        assertTrue(token.contains("\$deltatoken="), token)
        assertTrue(event("Kickoff") != null)

        // Kickoff is removed on the stub directly and Follow-up is added. The next sync can learn
        // about both only through the delta token.
        http.send(HttpRequest.newBuilder(URI.create("$base/$id")).DELETE().build(), HttpResponse.BodyHandlers.discarding())
        post("""{"subject":"Follow-up","start":{"dateTime":"2030-02-02T09:00:00","timeZone":"UTC"},"end":{"dateTime":"2030-02-02T10:00:00","timeZone":"UTC"}}""")
        sync()
        // Kickoff being gone locally shows that the removal in the delta answer was applied.
        assertEquals(null, event("Kickoff"))
        assertTrue(event("Follow-up") != null)

        // A token the server does not know any more starts a full download.
        val cal = calendar()
        // Keeps the link up to the token and replaces only the token value. The same endpoint is
        // then called with a token the stub does not know.
        cal.syncToken = token.substringBefore("\$deltatoken=") + "\$deltatoken=999999"
        DatabaseAccess.getInstance().save(cal)
        // With the calendar's local events deleted, Follow-up can come back only through the full
        // download.
        DatabaseAccess.getInstance().deleteWhere("fkCalendar=?", Event::class.java, cal.pk.toString())
        sync()
        assertTrue(event("Follow-up") != null)
        // The full download stores a fresh delta token again.
        assertTrue(calendar().syncToken.contains("\$deltatoken="))
    }

    @Test
    fun changedOccurrenceOfASeriesIsKept() {
        val series = post("""{"subject":"Standup","start":{"dateTime":"2030-01-07T09:00:00","timeZone":"UTC"},"end":{"dateTime":"2030-01-07T09:15:00","timeZone":"UTC"},
            "recurrence":{"pattern":{"type":"weekly","interval":1,"daysOfWeek":["monday"]},"range":{"type":"noEnd","startDate":"2030-01-07"}}}""")
        // A series master is followed by a plain occurrence, a changed one and another plain one.
        // All of them point to the master through seriesMasterId.
        post("""{"type":"occurrence","seriesMasterId":"$series","start":{"dateTime":"2030-01-07T09:00:00","timeZone":"UTC"},"end":{"dateTime":"2030-01-07T09:15:00","timeZone":"UTC"}}""")
        // originalStart names the 09:00Z slot that this exception replaces, while start moves it
        // two hours later, to 11:00.
        post("""{"type":"exception","seriesMasterId":"$series","subject":"Standup (moved)","originalStart":"2030-01-14T09:00:00Z",
            "start":{"dateTime":"2030-01-14T11:00:00","timeZone":"UTC"},"end":{"dateTime":"2030-01-14T11:15:00","timeZone":"UTC"}}""")
        post("""{"type":"occurrence","seriesMasterId":"$series","start":{"dateTime":"2030-01-21T09:00:00","timeZone":"UTC"},"end":{"dateTime":"2030-01-21T09:15:00","timeZone":"UTC"}}""")
        sync()
        val moved = event("Standup (moved)")
        assertTrue(moved != null)
        // The moved occurrence is stored as its own event. It is linked to the series through
        // fkOrigEvent, which holds the master's pk.
        assertEquals(event("Standup")!!.pk, moved!!.fkOrigEvent)
    }

    @Test
    fun failingAnswersThrow() {
        val series = post("""{"subject":"Series","start":{"dateTime":"2030-02-01T09:00:00","timeZone":"UTC"},"end":{"dateTime":"2030-02-01T10:00:00","timeZone":"UTC"}}""")
        sync()
        // Calls the Graph API class directly with the same account, outside any sync.
        val api = ExchangeGraphAPI(account as Account2, ColorUtils())
        // For an unknown id, the stub answers with an error whose code is exposed as error.code of
        // the thrown GraphAPIException.
        val error = assertThrows(GraphAPIException::class.java) { api.getEvent("missing", calendar()) }
        assertEquals("ErrorItemNotFound", error.error.code)
        // The event posted as Series has no recurrence, so asking it for an occurrence has to
        // throw NoSuchElementException.
        assertThrows(NoSuchElementException::class.java) {
            api.getOccurrence(series, calendar(), Date(), false, calendarData)
        }
    }
}
