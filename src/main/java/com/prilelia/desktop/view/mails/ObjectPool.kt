package com.prilelia.desktop.view.mails

import com.prilelia.desktop.persistency.CalendarData
import java.util.Collections

/**
 * Pool of objects created in advance.
 *
 * Taking an object refills the pool in the background.
 *
 * @param <T> the type of objects
 */
class ObjectPool<T>(
    private val createObject: () -> T,
    count: Int
) {

    /**
     * Maximum pool size.
     */
    private val poolSize = 100

    /**
     * Objects created in advance.
     */
    private val objects = Collections.synchronizedList(ArrayList<T>(poolSize))

    /**
     * Executor for filling the pool.
     */
    private val executor = CalendarData.backgroundExecutor

    /**
     * The pool starts empty, so take() calls made before this fill finishes create objects
     * directly.
     */
    init {
        // Fill the pool asynchronously
        executor.submit { fill() }
    }

    /**
     * Refill call.
     */
    private fun fill() {
        // Several fills can be queued at once, one per successful take().
        while (objects.size < poolSize) {
            objects += createObject()
        }
    }

    /**
     * Poll object. If the object pool is exhausted, generates a new object regardless.
     */
    fun take(): T {
        // Locking the list keeps the emptiness check and removeAt(0) together, so another taker
        // cannot empty it in between.
        synchronized(objects) {
            if (objects.isNotEmpty()) {
                executor.submit { fill() }
                return objects.removeAt(0)
            }
        }

        // Runs on the caller's thread, outside the lock, whenever the pool is empty.
        return createObject()
    }
}
