/*
 * Runs each task account type through a full sync against local HTTP servers, checking both
 * directions. Data is seeded straight into a server with raw HTTP, SOAP or WebDAV calls. A first
 * sync must bring those lists and tasks into the local model. Tasks are then added or renamed on
 * the FX thread, and a second sync must push them back, which the test checks by querying the
 * server again. Every test gets a fresh database and CalendarData from setUp, while the script at
 * stubs/server.py is started once for the whole class and shared.
 */
package com.prilelia.desktop.network

import app.color.ColorUtils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.ViewTestSupport
import javafx.scene.control.ToolBar
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.net.ServerSocket
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import java.util.Date

/**
 * Each task account type synced by TaskManager.syncAccounts against its stand-in: the stubs/
 * server for Google Tasks, Toodledo and Microsoft To Do, Radicale for CalDAV. A sync downloads the
 * server's lists and tasks, and a second sync uploads what was changed here. The Exchange test runs
 * last: its push subscription may still start a sync after it ends.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class TaskSyncTest {

    companion object {
        /**
         * Started once in startStubs and shared by every test, so data seeded by one test stays on
         * the server for the next.
         */
        private lateinit var stubs: Process
        private lateinit var stubsUrl: String
        private val http: HttpClient = HttpClient.newHttpClient()

        @BeforeAll
        @JvmStatic
        fun startStubs() {
            // The argument 0 is passed to the script, and the server's address is read from its
            // output just below, so no fixed port is assumed.
            stubs = ProcessBuilder("python3", "stubs/server.py", "0")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Blocks until the script prints its first line, then takes the text after "on ",
            // trimmed, as the base URL for every request.
            stubsUrl = stubs.inputStream.bufferedReader().readLine().substringAfter("on ").trim()
            // Set before any test runs, so code that looks up this property sees the running
            // server's address.
            System.setProperty("prilelia.stubsurl", stubsUrl)
        }

        @AfterAll
        @JvmStatic
        fun stopStubs() {
            stubs.destroy()
        }
    }

    private lateinit var calendarData: CalendarData
    private lateinit var taskManager: TaskManager
    private val json = ObjectMapper()

    @BeforeEach
    fun setUp() {
        // Each test starts from an empty database with the time zone property set to UTC, so no
        // accounts or tasks carry over.
        ViewTestSupport.newDatabase()
        PropertyUtils.setProperty("generaltimezone", "UTC")
        // Cleared so that the getInstance call below builds its object against the fresh database
        // and yields this test's task manager.
        CalendarData.instance = null
        calendarData = CalendarData.getInstance(ViewTestSupport.bundle, ViewTestSupport.actionsManager())
        taskManager = calendarData.taskManager
    }

    /**
     * Returns the response body whatever the status code. A connection failure makes send throw
     * instead, which the CalDAV retry loop relies on.
     */
    private fun call(method: String, url: String, body: String? = null, contentType: String = "application/json",
                     auth: String? = null): String {
        val builder = HttpRequest.newBuilder(URI.create(url))
                .method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", contentType)
        if (auth != null) builder.header("Authorization", auth)
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString()).body()
    }

    private fun callJson(method: String, url: String, body: String? = null): JsonNode = json.readTree(call(method, url, body))

    /**
     * The access token is given an expiry 3,600,000 ms, one hour, after now. The configure block
     * runs after these defaults, so it can override any of them, and the account is added to the
     * manager's list before it is returned.
     */
    private fun account(type: TasksAccount.TasksAccountType, configure: TasksAccount.() -> Unit = {}): TasksAccount {
        val account = TasksAccount()
        account.name = type.name
        account.accountType = type
        account.setOauth2accesstoken("token", ColorUtils())
        account.setOauth2refreshtoken("refresh", ColorUtils())
        account.oauth2tokentype = "Bearer"
        account.oauth2expireson = Date(System.currentTimeMillis() + 3600000L)
        account.configure()
        taskManager.accounts.items.add(account)
        return account
    }

    /**
     * Runs a manual sync directly, without the main window's sync dialog.
     */
    private fun sync() {
        taskManager.syncAccounts(ColorUtils(), false, ConvertTranslations(), null,
                ViewTestSupport.context(calendarData, ViewTestSupport.actionsManager()), SyncType.SYNC_MANUAL)
        // The sync ends by reloading the accounts' tasks. Local changes wait until that reload is done.
        ViewTestSupport.settle()
    }

    /** Sync > Sync tasks in the main window: its sync window closes once the sync has ended. */
    private fun syncFromMainWindow() {
        val controller = Controller()
        controller.resourceBundle = ViewTestSupport.bundle
        controller.calendarData = calendarData
        controller.toolbarMain = ViewTestSupport.fx { ToolBar() }
        ViewTestSupport.show(controller.toolbarMain)
        val title = ViewTestSupport.bundle.getString("sync")
        // True when a showing Stage has the bundle's "sync" string as its title.
        val open = { Window.getWindows().any { it.isShowing && (it as? Stage)?.title == title } }
        ViewTestSupport.fx { controller.onSyncTasks(null) }
        // Checked on the FX thread right after onSyncTasks, so the sync window must already be
        // showing before the wait for it to close begins.
        assertTrue(ViewTestSupport.fx(open))
        ViewTestSupport.waitUntil("the sync window closes") { !open() }
        ViewTestSupport.settle()
    }

    /**
     * The !! makes the test fail with an exception if the account has no tasks manager.
     */
    private fun lists(account: TasksAccount): List<GTasksList> = account._tasksManager!!.tasksLists

    /**
     * first throws NoSuchElementException when no list has that name, which fails the test at the
     * lookup.
     */
    private fun list(account: TasksAccount, name: String): GTasksList = lists(account).first { it.name == name }

    /**
     * A task made here, as the task view saves it: on the FX thread, where the follow-up of a sync
     * reloads the lists from the database.
     */
    private fun addTask(list: GTasksList, name: String, due: String? = null): GTasksTask = ViewTestSupport.fx {
        val task = GTasksTask()
        task.name = name
        task.dueDate = due
        // Sets both the list's key and the list object before the save.
        task.setFkTasksList(list.pk, list)
        taskManager.saveTask(task)
        task
    }

    /** The task of the list renamed, as the task view saves it, on the FX thread. */
    private fun edit(list: GTasksList, name: String, newName: String) = ViewTestSupport.fx {
        // Throws if the list has no task of that name.
        val task = list.get_tasks().first { it.name == name }
        task.name = newName
        // Set together with the new name before the save, so the next sync() has a local change to
        // send.
        task.isNeedsUpload = true
        taskManager.saveTask(task)
    }

    @Test
    fun googleTasksSync() {
        val base = "$stubsUrl/www.googleapis.com/tasks/v1"
        // Created through the server's API, so the local side learns of it only through the sync.
        val listId = callJson("POST", "$base/users/@me/lists", """{"title":"Shopping"}""")["id"].asText()
        val milk = callJson("POST", "$base/lists/$listId/tasks", """{"title":"Milk","due":"2024-06-01T00:00:00.000Z"}""")["id"].asText()
        // The parent query parameter makes this task a subtask of the one just created.
        callJson("POST", "$base/lists/$listId/tasks?parent=$milk", """{"title":"Oat milk"}""")
        val account = account(TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW)

        syncFromMainWindow()
        val shopping = list(account, "Shopping")
        assertEquals(listOf("Milk", "Oat milk"), shopping.get_tasks().map { it.name })
        // The server's RFC 3339 due timestamp is stored locally as an eight-digit yyyyMMdd string.
        assertEquals("20240601", shopping.get_tasks()[0].dueDate)
        // The subtask's parentId must equal the parent task's local pk, not the server id.
        assertEquals(shopping.get_tasks()[0].pk, shopping.get_tasks()[1].parentId)

        addTask(shopping, "Bread", "20240701")
        edit(shopping, "Milk", "Whole milk")
        sync()
        val items = callJson("GET", "$base/lists/$listId/tasks")["items"]
        val server = items.map { it["title"].asText() }
        assertEquals(setOf("Bread", "Whole milk", "Oat milk"), server.toSet())
        // The local yyyyMMdd date must reach the server as an ISO timestamp of the same day.
        assertTrue(items.first { it["title"].asText() == "Bread" }["due"].asText().startsWith("2024-07-01"), items.toString())
        // The local list must still hold exactly the same three names after the second sync.
        assertEquals(setOf("Bread", "Whole milk", "Oat milk"), list(account, "Shopping").get_tasks().map { it.name }.toSet())
    }

    @Test
    fun toodledoSync() {
        val base = "$stubsUrl/api.toodledo.com/3"
        val form = "application/x-www-form-urlencoded"
        // The folder is added with a form body, and the first element of the JSON array it returns
        // supplies the folder id.
        val folder = json.readTree(call("POST", "$base/folders/add.php?access_token=t", "name=Errands", form))[0]
        // The tasks parameter is a JSON array, URL-encoded inside the form body.
        call("POST", "$base/tasks/add.php?access_token=t",
                "tasks=" + URLEncoder.encode("""[{"title":"Post office","folder":"${folder["id"].asText()}","priority":3}]""", "UTF-8"), form)
        val account = account(TasksAccount.TasksAccountType.TOODLEDO)

        sync()
        val errands = list(account, "Errands")
        assertEquals(listOf("Post office"), errands.get_tasks().map { it.name })
        // Server priority 3 is stored locally as priority 1.
        assertEquals(1, errands.get_tasks()[0].priority)

        addTask(errands, "Bank")
        sync()
        val server = json.readTree(call("GET", "$base/tasks/get.php?access_token=t&fields=folder"))
        // The array's first element is skipped, so only the elements after it are compared as
        // tasks.
        assertEquals(setOf("Post office", "Bank"), server.drop(1).map { it["title"].asText() }.toSet())
        // Every task must carry the id of the folder the list was synced from, including the task
        // added here.
        assertTrue(server.drop(1).all { it["folder"].asText() == folder["id"].asText() })
    }

    @Test
    fun microsoftToDoSync() {
        val base = "$stubsUrl/graph.microsoft.com/v1.0/me/todo/lists"
        val listId = callJson("POST", base, """{"displayName":"Project"}""")["id"].asText()
        callJson("POST", "$base/$listId/tasks", """{"title":"Draft","importance":"high","body":{"content":"first","contentType":"text"}}""")
        val account = account(TasksAccount.TasksAccountType.EXCHANGE_GRAPH_API)

        sync()
        val project = list(account, "Project")
        assertEquals(listOf("Draft"), project.get_tasks().map { it.name })
        // Importance "high" on the server becomes local priority 1.
        assertEquals(1, project.get_tasks()[0].priority)

        addTask(project, "Review")
        sync()
        val server = callJson("GET", "$base/$listId/tasks")["value"].map { it["title"].asText() }
        assertEquals(setOf("Draft", "Review"), server.toSet())
    }

    /**
     * Wraps the body in a SOAP 1.1 envelope that declares the m (messages) and t (types) namespace
     * prefixes, and sends it as text/xml.
     */
    private fun soap(url: String, body: String): String = call("POST", url,
            """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/" """ +
                    """xmlns:m="http://schemas.microsoft.com/exchange/services/2006/messages" xmlns:t="http://schemas.microsoft.com/exchange/services/2006/types">""" +
                    "<soap:Body>$body</soap:Body></soap:Envelope>", "text/xml")

    @Test
    @Order(Int.MAX_VALUE)
    fun exchangeTasksSync() {
        val url = "$stubsUrl/exchange.localhost/EWS/Exchange.asmx"
        // Takes the Id attribute of the first FolderId in the CreateFolder response; the !! fails
        // the test if none is found.
        val folder = Regex("FolderId Id=\"([^\"]+)\"").find(soap(url, "<m:CreateFolder><m:ParentFolderId><t:DistinguishedFolderId Id=\"tasks\"/></m:ParentFolderId>" +
                "<m:Folders><t:TasksFolder><t:DisplayName>Home</t:DisplayName></t:TasksFolder></m:Folders></m:CreateFolder>"))!!.groupValues[1]
        soap(url, "<m:CreateItem><m:SavedItemFolderId><t:FolderId Id=\"$folder\"/></m:SavedItemFolderId><m:Items><t:Task>" +
                "<t:Subject>Paint the fence</t:Subject><t:Body BodyType=\"Text\">white</t:Body><t:Importance>High</t:Importance>" +
                "<t:ReminderDueBy>2024-07-01T08:00:00Z</t:ReminderDueBy><t:ReminderIsSet>true</t:ReminderIsSet><t:ReminderMinutesBeforeStart>15</t:ReminderMinutesBeforeStart>" +
                "<t:PercentComplete>0</t:PercentComplete></t:Task></m:Items></m:CreateItem>")
        // A task without a note: its Body comes back empty.
        soap(url, "<m:CreateItem><m:SavedItemFolderId><t:FolderId Id=\"$folder\"/></m:SavedItemFolderId><m:Items><t:Task>" +
                "<t:Subject>Sweep the porch</t:Subject></t:Task></m:Items></m:CreateItem>")
        val account = account(TasksAccount.TasksAccountType.EXCHANGE) {
            username = "user@exchange.localhost"
            setPassword(ColorUtils(), "secret")
            // The explicit this is needed: inside the lambda a bare url resolves to the local val,
            // not to the account's property.
            this.url = url
        }

        sync()
        val home = list(account, "Home")
        // Sorted, because the order in which the tasks arrive is not checked.
        assertEquals(listOf("Paint the fence", "Sweep the porch"), home.get_tasks().map { it.name }.sorted())
        assertEquals(1, home.get_tasks().single { it.name == "Paint the fence" }.priority)
        // The ReminderIsSet and ReminderDueBy fields must give the task a reminder.
        assertTrue(home.get_tasks().single { it.name == "Paint the fence" }.isHasReminders)

        addTask(home, "Mow the lawn", "20240701")
        edit(home, "Paint the fence", "Paint the fence green")
        sync()
        // SyncFolderItems with AllProperties lists up to 100 items of the folder, which is enough
        // to search the raw XML for the uploaded names and due date.
        val changes = soap(url, "<m:SyncFolderItems><m:ItemShape><t:BaseShape>AllProperties</t:BaseShape></m:ItemShape>" +
                "<m:SyncFolderId><t:FolderId Id=\"$folder\"/></m:SyncFolderId><m:MaxChangesReturned>100</m:MaxChangesReturned></m:SyncFolderItems>")
        assertTrue(changes.contains("Mow the lawn"), changes)
        assertTrue(changes.contains("Paint the fence green"), changes)
        assertTrue(changes.contains("DueDate>2024-07-01"), changes)
        assertEquals(listOf("Mow the lawn", "Paint the fence green", "Sweep the porch"), list(account, "Home").get_tasks().map { it.name }.sorted())
    }

    @Test
    fun calDavSync() {
        // Binds port 0 to get a free port number, then closes the socket so the Radicale process
        // can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val storage = Files.createTempDirectory("radicale")
        val radicale = ProcessBuilder("radicale", "-C", "", "--server-hosts", "127.0.0.1:$port",
                "--storage-filesystem-folder", storage.toString(), "--auth-type", "none")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            val root = "http://127.0.0.1:$port/user/"
            val auth = "Basic " + Base64.getEncoder().encodeToString("user:secret".toByteArray())
            var created = ""
            // Radicale may not be listening yet: a connection failure becomes "retry". Up to 50
            // attempts 200 ms apart wait about ten seconds in all.
            for (attempt in 1..50) {
                created = runCatching {
                    call("MKCALENDAR", root + "chores/", """<?xml version="1.0"?><c:mkcalendar xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav"><d:set><d:prop><d:displayname>Chores</d:displayname><c:supported-calendar-component-set><c:comp name="VTODO"/></c:supported-calendar-component-set></d:prop></d:set></c:mkcalendar>""",
                            "application/xml", auth)
                }.getOrDefault("retry")
                if (created != "retry") break
                Thread.sleep(200)
            }
            // iCalendar lines end in CRLF. The date-only DUE and the VALARM trigger of -PT30M are
            // read back by the assertions below.
            call("PUT", root + "chores/dishes.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VTODO\r\nUID:dishes\r\n" +
                    "DTSTAMP:20240101T000000Z\r\nSUMMARY:Dishes\r\nDUE;VALUE=DATE:20240301\r\nSTATUS:NEEDS-ACTION\r\nBEGIN:VALARM\r\n" +
                    "ACTION:DISPLAY\r\nDESCRIPTION:Dishes\r\nTRIGGER:-PT30M\r\nEND:VALARM\r\nEND:VTODO\r\nEND:VCALENDAR\r\n", "text/calendar", auth)
            val account = account(TasksAccount.TasksAccountType.CALDAV) {
                username = "user"
                setPassword(ColorUtils(), "secret")
                url = root
                accountSubType = TasksAccount.TasksAccountSubType.NONE
                // Depth 1 for the CalDAV queries.
                calDAVDepth = 1
            }

            sync()
            val chores = list(account, "Chores")
            assertEquals(listOf("Dishes"), chores.get_tasks().map { it.name })
            assertEquals("20240301", chores.get_tasks()[0].dueDate)
            // The trigger -PT30M, thirty minutes before, comes back as one reminder of 30 minutes.
            assertEquals(listOf(30), chores.get_tasks()[0].getRawReminders(null, calendarData, false, null).map { it.inMinutes })

            addTask(chores, "Laundry", "20240701")
            // A due time in a named zone is read in that zone.
            call("PUT", root + "chores/bins.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VTODO\r\nUID:bins\r\n" +
                    "DTSTAMP:20240101T000000Z\r\nSUMMARY:Bins\r\nDUE;TZID=America/New_York:20240301T090000\r\nEND:VTODO\r\nEND:VCALENDAR\r\n", "text/calendar", auth)
            sync()
            // The expected hour is derived in the JVM's default zone, so the check holds on any
            // machine. For example, 09:00 in New York under standard time (UTC−5) is 14:00 on a
            // machine set to UTC.
            val due = java.time.ZonedDateTime.of(2024, 3, 1, 9, 0, 0, 0, java.time.ZoneId.of("America/New_York")).withZoneSameInstant(java.time.ZoneId.systemDefault())
            assertEquals(due.hour, list(account, "Chores").get_tasks().single { it.name == "Bins" }.dueHour)
            // A calendar-query REPORT filtered to VTODO components returns the calendar data of
            // every task in the collection.
            val report = call("REPORT", root + "chores/", """<?xml version="1.0"?><c:calendar-query xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav"><d:prop><c:calendar-data/></d:prop><c:filter><c:comp-filter name="VCALENDAR"><c:comp-filter name="VTODO"/></c:comp-filter></c:filter></c:calendar-query>""",
                    "application/xml", auth)
            assertTrue(report.contains("SUMMARY:Laundry"), report)
            // The due date of the task added here must be uploaded as a date-only value.
            assertTrue(report.contains("DUE;VALUE=DATE:20240701"), report)
            assertTrue(report.contains("SUMMARY:Dishes"), report)
        } finally {
            // In finally, so the Radicale process is stopped even when an assertion fails.
            radicale.destroy()
        }
    }
}
