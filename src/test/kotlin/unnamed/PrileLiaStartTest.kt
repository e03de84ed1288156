/*
 * Runs the program in child JVMs and asserts on what they print. A Python server under stubs is
 * started once for the class. Its base URL is parsed from the server's first output line and
 * handed to each program through -Dprilelia.stubsurl. Each test starts StartHarness with its own
 * temporary user.home, reads its STATE and SYNC lines through Output, and can send commands on the
 * program's standard input. Every program a test starts is killed after that test, and the server
 * is killed after all tests.
 */
package unnamed

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.ResourceBundle
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * The program's start in its own process under the display: the main
 * window opens, the licence stand-in refuses so the Buy button shows, and a second start hands its
 * file to the running program. On a new data folder the setup dialog opens and leaves a calendar,
 * the update check offers a higher published build, and a mailto: hand-over with no mail account
 * opens no composer.
 */
class PrileLiaStartTest {

    companion object {
        private lateinit var stubs: Process
        private lateinit var stubsUrl: String

        @BeforeAll
        @JvmStatic
        fun startStubs() {
            stubs = newStubs()
            // Reads the first line the server prints. The port comes from it rather than being
            // fixed, and !! fails the whole class if no localhost URL appears.
            stubsUrl = Regex("http://localhost:\\d+").find(BufferedReader(InputStreamReader(stubs.inputStream)).readLine())!!.value
        }

        private fun newStubs(): Process {
            // Walks up from the working directory to the first folder holding stubs/server.py.
            // first() throws if there is none.
            val dir = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.py").exists() }
            return ProcessBuilder("python3", "stubs/server.py", "0").directory(dir).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        }

        @AfterAll
        @JvmStatic
        fun stopStubs() {
            stubs.destroy()
        }
    }

    private val started = ArrayList<Process>()

    @AfterEach
    fun stopPrograms() {
        // Waits for each process to end, so no program from one test is still running when the
        // next starts.
        started.forEach { it.destroyForcibly().waitFor() }
    }

    /** The lines the program prints, read in the background. */
    private class Output(process: Process) {
        val lines = LinkedBlockingQueue<String>()

        init {
            // The daemon reader keeps the child's output pipe drained and cannot keep the test JVM
            // alive.
            Thread {
                process.inputStream.bufferedReader().forEachLine { lines.add(it) }
            }.apply { isDaemon = true }.start()
        }

        /**
         * Considers only lines with the prefix and returns the first that matches. Polled lines
         * are consumed, so a later wait sees only newer output. After 120 s it fails, showing the
         * last three prefixed lines.
         */
        fun waitFor(what: String, prefix: String = "STATE ", condition: (String) -> Boolean): String {
            val end = System.currentTimeMillis() + 120_000
            val seen = ArrayList<String>()
            while (System.currentTimeMillis() < end) {
                // The one-second poll keeps the deadline checked even while the program prints
                // nothing.
                val line = lines.poll(1, TimeUnit.SECONDS) ?: continue
                if (line.startsWith(prefix)) {
                    seen.add(line)
                    if (condition(line)) return line
                }
            }
            throw AssertionError("Timed out waiting for $what; last: ${seen.takeLast(3)}")
        }
    }

    private fun start(home: File, vararg args: String, stubs: String = stubsUrl, setup: Boolean = false): Process {
        // Prefers Surefire's test class path, since under Maven Surefire java.class.path can hold
        // only its booter jar.
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // user.home points at the temporary folder, so data and logs land under home/.prilelia.
        // listOfNotNull drops the setup flag when it is not wanted, and error output is merged
        // into what Output reads.
        val process = ProcessBuilder(listOfNotNull(java, "-cp", classPath, "-Duser.home=$home", "-Dprilelia.stubsurl=$stubs",
                if (setup) "-Dharness.setup" else null, StartHarness::class.java.name, *args)).redirectErrorStream(true).start()
        started.add(process)
        return process
    }

    @Test
    fun startWithInMemoryDatabaseOpensMainWindowAndRefusedLicenceShowsBuy() {
        val home = Files.createTempDirectory("prilelia-home").toFile()
        val output = Output(start(home, "inMemoryDB"))

        // Waits for a state with the main window shown and stored lstat 0.
        val shown = output.waitFor("the main window") { it.contains("main=true") && it.contains("lstat=0") }
        // Day, days, week, month, agenda and year at least.
        assertTrue(Regex("views=(\\d+)").find(shown)!!.groupValues[1].toInt() >= 6, shown)
        assertTrue(shown.contains("buy=true"), shown)
        // The icon chooser offers "no icon" and the 17 system icons the new database got.
        assertTrue(shown.contains("icons=18"), shown)
        // The log under the temporary home shows that the program used the given user.home.
        assertTrue(File(home, ".prilelia/logs/prilelia0.log").exists())
    }

    @Test
    fun pushMessageReachesTheProgramOnceTheSettingIsTickedAndStartsItsSync() {
        val home = Files.createTempDirectory("prilelia-home").toFile()
        val program = start(home, "inMemoryDB")
        val output = Output(program)
        // account= prints null until the program has its server account id. The regex then takes
        // the id up to the next semicolon.
        val shown = output.waitFor("the main window and its account") { it.contains("main=true") && !it.contains("account=null") }
        val account = Regex("account=([^;]+)").find(shown)!!.groupValues[1]
        // What the server queues when another device changed data.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("$stubsUrl/server.example/AppServer/cg/pushmessages"))
            .POST(HttpRequest.BodyPublishers.ofString("{\"userAccountID\": \"$account\", \"sync\": true}")).build(), HttpResponse.BodyHandlers.ofString())

        // Settings > Sync options > Push sync.
        program.outputStream.write("tick syncquicksyncpush\n".toByteArray())
        // Flushed because the harness reads its standard input line by line.
        program.outputStream.flush()
        // Any SYNC line counts, because the harness prints one only for a sync that starts after
        // the tick.
        output.waitFor("the sync of the push message", "SYNC ") { true }
    }

    @Test
    fun secondStartHandsItsFileToTheRunningProgramAndEnds() {
        val home = Files.createTempDirectory("prilelia-home").toFile()
        // Starts without inMemoryDB, so that the second start below uses the same home.
        val first = Output(start(home))
        first.waitFor("the main window") { it.contains("main=true") }

        val ics = File(home, "invitation.ics")
        ics.writeText("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n")
        val second = start(home, ics.path)
        assertTrue(second.waitFor(60, TimeUnit.SECONDS), "the second start ends")
        // The second start must end on its own with exit code 0, having handed over the file
        // instead of opening a window.
        assertEquals(0, second.exitValue())

        val title = ResourceBundle.getBundle("bundles.lang").getString("importics")
        // Split on "|" to match whole window titles, not a substring of one.
        first.waitFor("the import dialog of the handed-over file") { it.contains("windows=") && it.substringAfter("windows=").split("|").contains(title) }
    }

    /** Waits until the program's log holds the text. */
    private fun waitForLog(home: File, text: String) {
        val log = File(home, ".prilelia/logs/prilelia0.log")
        val end = System.currentTimeMillis() + 120_000
        // Polls every 500 ms for up to 120 s, failing through assertTrue when time runs out.
        while (!(log.exists() && log.readText().contains(text))) {
            assertTrue(System.currentTimeMillis() < end, "Timed out waiting for '$text' in the log")
            Thread.sleep(500)
        }
    }

    /**
     * With no "windows=" in the line, substringAfter returns the whole line.
     */
    private fun windows(state: String) = state.substringAfter("windows=").split("|")

    @Test
    fun firstStartOpensSetupWhichLeavesACalendarForNewEvents() {
        val home = Files.createTempDirectory("prilelia-home").toFile()
        val output = Output(start(home, setup = true))

        output.waitFor("the setup dialog") { it.contains("main=true") && windows(it).contains("Setup") }
        // The second wait comes after the first, so the Setup window must have appeared and then
        // closed with a default calendar set.
        val done = output.waitFor("the end of the setup") { !windows(it).contains("Setup") && !it.contains("calendar=null") }
        // New event opens its editor on the default calendar, which belongs to the local account.
        assertTrue(done.contains("calendar=Local/Local"), done)
    }

    @Test
    fun updateIsOfferedAtStartOnlyWhenAHigherBuildIsPublished() {
        // A server of its own, so the build published below cannot reach programs started by other
        // tests.
        val server = newStubs()
        try {
            val url = Regex("http://localhost:\\d+").find(BufferedReader(InputStreamReader(server.inputStream)).readLine())!!.value
            val title = ResourceBundle.getBundle("bundles.lang").getString("update")
            val home = Files.createTempDirectory("prilelia-home").toFile()
            val none = Output(start(home, "inMemoryDB", stubs = url))
            // Waits until the log shows the version check, gives it 3 s to be handled, then drops
            // the queued lines. The STATE read next therefore reflects the state after the check.
            waitForLog(home, "download/version.json")
            Thread.sleep(3000)
            none.lines.clear()
            assertTrue(!windows(none.waitFor("the main window") { it.contains("main=true") }).contains(title))
            // The first program is stopped before a higher build is published.
            stopPrograms()

            val publish = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("$url/www.planner.example/desktop/download/PrileLia-7.tar.gz"))
                .POST(HttpRequest.BodyPublishers.ofString("installer")).build(), HttpResponse.BodyHandlers.ofString())
            assertEquals(200, publish.statusCode())
            // A fresh home, so the second start runs its update check anew against the published
            // build.
            val offered = Output(start(Files.createTempDirectory("prilelia-home").toFile(), "inMemoryDB", stubs = url))
            offered.waitFor("the update dialog") { windows(it).contains(title) }
        } finally {
            // Destroyed in finally, so the server stops even when an assertion fails.
            server.destroy()
        }
    }

    @Test
    fun mailtoHandOverWithNoMailAccountOpensNoComposerAndLeavesNoDraft() {
        val home = Files.createTempDirectory("prilelia-home").toFile()
        val first = Output(start(home))
        first.waitFor("the main window") { it.contains("main=true") }

        val second = start(home, "mailto:bob@example.com?subject=Hello&body=Hi")
        assertTrue(second.waitFor(60, TimeUnit.SECONDS), "the second start ends")
        // The log line shows that the running program received the hand-over. The sleep and the
        // cleared queue work as in the update test.
        waitForLog(home, "checkCommandLineArguments uri mailto:")
        Thread.sleep(3000)
        first.lines.clear()
        val title = ResourceBundle.getBundle("bundles.lang").getString("sendasemail")
        val state = first.waitFor("the state after the hand-over") { it.contains("main=true") }
        // drafts=0 means no mail draft was stored either.
        assertTrue(!windows(state).contains(title) && state.contains("drafts=0"), state)
        assertTrue(!File(home, ".prilelia/logs/prilelia0.log").readText().contains("NoSuchElementException"))
    }
}
