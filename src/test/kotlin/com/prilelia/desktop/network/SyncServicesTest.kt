/*
 * Starts the stubs server script as a child process for the whole class and checks three services
 * against it. PushClient.poll fetches push messages, WeatherEvents fills the weather calendar from
 * the forecast, and FloatingEventsMover moves past events marked [F] to today. Before each test
 * the database is renewed, the time zone is set to UTC and the CalendarData singleton is rebuilt.
 */
package com.prilelia.desktop.network

import com.prilelia.desktop.model.WeatherEvents
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.push.PushClient
import org.codehaus.jackson.JsonNode
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Push messages, weather events and the floating events mover against the stubs/ server.
 */
class SyncServicesTest {

    companion object {
        private lateinit var stubs: Process
        private lateinit var stubsUrl: String

        @BeforeAll
        @JvmStatic
        fun startStubs() {
            // python3 must be on the PATH. stderr is discarded, while stdout is kept because its
            // first line carries the server's address.
            stubs = ProcessBuilder("python3", "stubs/server.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // The text after "on " on the first output line is taken as the base URL. readLine
            // blocks until the script prints that line.
            stubsUrl = stubs.inputStream.bufferedReader().readLine().substringAfter("on ").trim()
            // Publishing the URL as a system property lets code in this JVM that reads
            // "prilelia.stubsurl" find the server.
            System.setProperty("prilelia.stubsurl", stubsUrl)
        }

        @AfterAll
        @JvmStatic
        fun stopStubs() {
            stubs.destroy()
        }
    }

    private lateinit var calendarData: CalendarData

    @BeforeEach
    fun setUp() {
        ViewTestSupport.newDatabase()
        PropertyUtils.setProperty("generaltimezone", "UTC")
        // Clearing the singleton before getInstance means this test does not reuse the object an
        // earlier test set up.
        CalendarData.instance = null
        calendarData = CalendarData.getInstance(ViewTestSupport.bundle, ViewTestSupport.actionsManager())
    }

    @Test
    fun pushMessagesReachTheListener() {
        // The stored account id equals the userAccountID in the message posted below.
        PropertyUtils.setProperty("cgsaccid", "account-1")
        val request = HttpRequest.newBuilder(URI.create("$stubsUrl/server.example/AppServer/cg/pushmessages"))
            .POST(HttpRequest.BodyPublishers.ofString("""{"userAccountID":"account-1","sync":true}""")).build()
        // The message is posted before the first poll, so that poll has it to deliver. The
        // response body is ignored.
        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding())
        val received = mutableListOf<JsonNode>()

        PushClient.poll { received.add(it) }
        assertEquals(1, received.size)
        assertTrue(received[0]["sync"].booleanValue)
        assertTrue(PushClient.isConnected)
        // A second poll adds nothing, so each message reaches the listener only once.
        PushClient.poll { received.add(it) }
        assertEquals(1, received.size)
    }

    @Test
    fun weatherEventsFromTheForecast() {
        PropertyUtils.setProperty("weathercity", "Berlin")
        PropertyUtils.setProperty("weathercityid", "1")
        PropertyUtils.setBooleanProperty("weathercelsius", true)

        WeatherEvents.createWeatherEvents(ViewTestSupport.bundle, calendarData, true)
        // The !! fails the test if no weather calendar was created.
        val calendar = calendarData.getWeatherCalendar(false, "", 0)!!
        val events = DatabaseAccess.getInstance().findWhere(Event::class.java, "fkCalendar=?", calendar.pk)
        assertEquals(16, events.size)
        // The failure message lists every title, so it shows which event lacks the unit.
        assertTrue(events.all { it.isAllday && it.title.contains("°C") }, events.map { it.title }.toString())
    }

    @Test
    fun floatingEventsMoveToToday() {
        val calendar = Calendar()
        calendar.name = "Local"
        calendar.calendarType = Calendar.CalendarType.LOCAL
        calendarData.saveCalendar(calendar)
        val today = calendarData.today
        fun event(title: String, daysAgo: Int): Event {
            val e = Event()
            e.fkCalendar = calendar.pk
            e.title = title
            // 9 * 3600000 ms is nine hours, so each event runs from 9:00 to 10:00, three days
            // before today.
            e.startTime = java.util.Date(calendarData.addDays(-daysAgo, today).time + 9 * 3600000L)
            e.endTime = java.util.Date(e.startTime.time + 3600000L)
            calendarData.saveEvent(e)
            return e
        }
        val floating = event("[F] Call back", 3)
        val done = event("[F] [C] Sent", 3)
        val plain = event("Meeting", 3)

        // The call returns true because an event moved. Only the title with [F] alone moves to
        // today and keeps its 9:00 start; the one also marked [C] and the plain one stay three
        // days back.
        assertTrue(FloatingEventsMover.moveFloatingEvents(calendarData, null))
        fun start(e: Event) = calendarData.getEvent(e.pk).startTime
        assertEquals(java.util.Date(today.time + 9 * 3600000L), start(floating))
        assertEquals(java.util.Date(calendarData.addDays(-3, today).time + 9 * 3600000L), start(done))
        assertEquals(java.util.Date(calendarData.addDays(-3, today).time + 9 * 3600000L), start(plain))
        // Nothing is left to move, so a second run reports false.
        assertTrue(!FloatingEventsMover.moveFloatingEvents(calendarData, null))
    }
}
