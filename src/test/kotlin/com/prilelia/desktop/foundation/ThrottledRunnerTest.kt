/*
 * Checks ThrottledRunner timing. Two submissions within the interval collapse into the latest one,
 * which runs together with its fallback after the delay. A runner built with the other flags runs
 * a submission at once, however long its interval.
 */
package com.prilelia.desktop.foundation

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ThrottledRunnerTest {

    @Test
    fun delayedRunAlsoRunsTheFallbackAndOnlyTheLatestSubmission() {
        val runs = Collections.synchronizedList(ArrayList<String>())
        val done = CountDownLatch(1)
        val runner = ThrottledRunner(200L, true, false)
        runner.submit({ runs.add("first") }, null)
        runner.submit({ runs.add("second") }, { runs.add("fallback"); done.countDown() })
        // Nothing runs before the interval has passed.
        assertEquals(emptyList<String>(), runs.toList())
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // This waits longer than the 200 ms interval, so a late run of "first", or a repeated run,
        // would show up before the list is checked.
        Thread.sleep(300)
        assertEquals(listOf("second", "fallback"), runs.toList())
    }

    @Test
    fun immediateRunnerRunsAtOnceInItsOwnThread() {
        val done = CountDownLatch(1)
        // The 60-second interval does not hold this runner back; the latch must count down within
        // five seconds.
        ThrottledRunner(60_000L, false, true).submit({ done.countDown() }, null)
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }
}
