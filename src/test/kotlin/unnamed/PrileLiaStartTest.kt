package unnamed

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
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
 * The program's start in its own process under the display (issue 14, jobs 1, 2 and 5): the main
 * window opens, the licence stand-in refuses so the Buy button shows, and a second start hands its
 * file to the running program.
 */
class PrileLiaStartTest {

    companion object {
        private lateinit var stubs: Process
        private lateinit var stubsUrl: String

        @BeforeAll
        @JvmStatic
        fun startStubs() {
            val dir = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.py").exists() }
            stubs = ProcessBuilder("python3", "stubs/server.py", "0").directory(dir).redirectErrorStream(true).start()
            val line = BufferedReader(InputStreamReader(stubs.inputStream)).readLine()
            stubsUrl = Regex("http://localhost:\\d+").find(line)!!.value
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
        started.forEach { it.destroyForcibly() }
    }

    /** The lines the program prints, read in the background. */
    private class Output(process: Process) {
        val lines = LinkedBlockingQueue<String>()

        init {
            Thread {
                process.inputStream.bufferedReader().forEachLine { lines.add(it) }
            }.apply { isDaemon = true }.start()
        }

        fun waitFor(what: String, condition: (String) -> Boolean): String {
            val end = System.currentTimeMillis() + 120_000
            val seen = ArrayList<String>()
            while (System.currentTimeMillis() < end) {
                val line = lines.poll(1, TimeUnit.SECONDS) ?: continue
                if (line.startsWith("STATE ")) {
                    seen.add(line)
                    if (condition(line)) return line
                }
            }
            throw AssertionError("Timed out waiting for $what; last: ${seen.takeLast(3)}")
        }
    }

    private fun start(home: File, vararg args: String): Process {
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", classPath, "-Duser.home=$home", "-Dprilelia.stubsurl=$stubsUrl",
                StartHarness::class.java.name, *args).redirectErrorStream(true).start()
        started.add(process)
        return process
    }

    @Test
    fun startWithInMemoryDatabaseOpensMainWindowAndRefusedLicenceShowsBuy() {
        val home = Files.createTempDirectory("prilelia-home").toFile()
        val output = Output(start(home, "inMemoryDB"))

        val shown = output.waitFor("the main window") { it.contains("main=true") && it.contains("lstat=0") }
        // Day, days, week, month, agenda and year at least.
        assertTrue(Regex("views=(\\d+)").find(shown)!!.groupValues[1].toInt() >= 6, shown)
        assertTrue(shown.contains("buy=true"), shown)
        // The icon chooser offers "no icon" and the 17 system icons the new database got.
        assertTrue(shown.contains("icons=18"), shown)
        assertTrue(File(home, ".prilelia/logs/prilelia0.log").exists())
    }

    @Test
    fun secondStartHandsItsFileToTheRunningProgramAndEnds() {
        val home = Files.createTempDirectory("prilelia-home").toFile()
        val first = Output(start(home))
        first.waitFor("the main window") { it.contains("main=true") }

        val ics = File(home, "invitation.ics")
        ics.writeText("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n")
        val second = start(home, ics.path)
        assertTrue(second.waitFor(60, TimeUnit.SECONDS), "the second start ends")
        assertEquals(0, second.exitValue())

        val title = ResourceBundle.getBundle("bundles.lang").getString("importics")
        first.waitFor("the import dialog of the handed-over file") { it.contains("windows=") && it.substringAfter("windows=").split("|").contains(title) }
    }
}
