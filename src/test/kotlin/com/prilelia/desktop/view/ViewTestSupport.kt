/*
 * Provides the shared JavaFX and data set-up for the view tests. The object's init starts the
 * toolkit once per JVM and keeps it running when windows close, so every later fx call has an FX
 * thread to run on. Tests call newDatabase first, then actionsManager and calendarData, which
 * gives the proxy to CalendarData.getInstance and rereads from the new database; context bundles
 * the two. fx, waitUntil and settle hand work and checks between the test thread and the FX
 * thread, and the robot helpers move the platform mouse over shown windows.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.controller.DbMigrator
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.ChangeListenerManager
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.application.Platform
import javafx.beans.property.SimpleObjectProperty
import javafx.geometry.Point2D
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.input.MouseButton
import javafx.scene.paint.Color
import javafx.scene.robot.Robot
import javafx.stage.Stage
import org.apache.derby.jdbc.EmbeddedDataSource
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.Date
import java.util.ResourceBundle
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * JavaFX and data set-up shared by the view tests: a fresh in-memory database, the program's
 * CalendarData on it, and an actions manager that records the calls it gets.
 */
object ViewTestSupport {

    /**
     * Platform.startup throws IllegalStateException if the toolkit is already running, for example
     * when another test class started it first; that case is ignored.
     */
    init {
        try {
            Platform.startup {}
        } catch (e: IllegalStateException) {
            // The toolkit is already running.
        }
        // Without this, closing the last window would shut the platform down, and every later fx
        // call would time out.
        Platform.setImplicitExit(false)
    }

    val bundle: ResourceBundle = ResourceBundle.getBundle("bundles.lang")

    /** Runs the block on the FX thread and returns its result. */
    fun <T> fx(block: () -> T): T {
        // On the FX thread the block runs at once, because posting it and waiting would block that
        // thread forever.
        if (Platform.isFxApplicationThread()) return block()
        val latch = CountDownLatch(1)
        var result: Result<T>? = null
        Platform.runLater {
            // runCatching keeps any exception from the block, so getOrThrow rethrows it on the
            // calling thread instead of it being lost on the FX thread.
            result = runCatching(block)
            latch.countDown()
        }
        // Gives up after 20 s, while result is still null.
        check(latch.await(20, TimeUnit.SECONDS)) { "FX thread did not answer" }
        return result!!.getOrThrow()
    }

    /**
     * Waits until what was handed on has run: posted to the FX thread, then through the calendar
     * executor (two threads) back to the FX thread, as a task save or a sync ends.
     */
    fun settle() = repeat(2) {
        // An empty fx call runs everything posted to the FX thread so far. The barrier has three
        // parties, this thread plus two executor tasks, so it opens only once both executor
        // threads have reached these tasks. The second fx call then runs what they posted back,
        // and the whole round is done twice.
        fx { }
        val bothThreadsFree = java.util.concurrent.CyclicBarrier(3)
        repeat(2) { CalendarData.executor.submit { bothThreadsFree.await() } }
        bothThreadsFree.await(20, TimeUnit.SECONDS)
        fx { }
    }

    /** Waits until the condition, checked on the FX thread, holds. */
    fun waitUntil(message: String, condition: () -> Boolean) {
        // Polls every 50 ms for up to 30 s; because fx runs each check on the FX thread, a
        // condition may read nodes directly.
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end) {
            if (fx(condition)) return
            Thread.sleep(50)
        }
        throw AssertionError("Timed out: $message")
    }

    /** Shows the node in a window, so it gets a size and is laid out. */
    fun show(root: Parent, width: Double = 1000.0, height: Double = 800.0): Stage = fx {
        val stage = Stage()
        stage.scene = Scene(root, width, height)
        stage.show()
        stage
    }

    /** The platform's mouse, which goes through the scene as a person's does. */
    val robot: Robot by lazy { fx { Robot() } }

    /** The middle of the node on the screen. */
    fun center(node: Node): Point2D = fx { node.localToScreen(node.layoutBounds).let { Point2D(it.centerX, it.centerY) } }

    /** Presses the primary button at one screen point, moves in steps to the other and releases it. */
    fun drag(from: Point2D, to: Point2D) {
        fx { robot.mouseMove(from); robot.mousePress(MouseButton.PRIMARY) }
        for (i in 1..10) {
            // Moves in ten equal steps 50 ms apart: from (0, 0) to (100, 0) the pointer goes
            // through 10, 20, … 100.
            fx { robot.mouseMove(from.add(to.subtract(from).multiply(i / 10.0))) }
            Thread.sleep(50)
        }
        fx { robot.mouseRelease(MouseButton.PRIMARY) }
    }

    /** Every node below the root, the root included. */
    fun descendants(root: Node): List<Node> {
        val result = ArrayList<Node>()
        // An identity map makes sure each node is visited once, even when a scroll pane's content
        // is reached both as a child and as its content.
        val seen = java.util.IdentityHashMap<Node, Boolean>()
        fun walk(n: Node) {
            if (seen.put(n, true) != null) return
            result.add(n)
            if (n is Parent) n.childrenUnmodifiable.forEach { walk(it) }
            // A scroll pane's content is among its children only once its skin exists (after a pulse).
            if (n is javafx.scene.control.ScrollPane) n.content?.let { walk(it) }
        }
        walk(root)
        return result
    }

    /** A new empty database with the program's schema and settings cache. */
    fun newDatabase() {
        val source = EmbeddedDataSource()
        // The nanoTime suffix gives every call a new, empty in-memory Derby database, and
        // createDatabase "create" makes it on the first connection.
        source.databaseName = "memory:views" + System.nanoTime()
        source.createDatabase = "create"
        DbMigrator.migrate(source, 0)
        DatabaseAccess.getInstance().setDataSource(source)
        // Setting values cached from the previous database are dropped.
        PropertyUtils.clearCache()
    }

    /** The calls an actions manager got, by method name. */
    class Calls : ArrayList<Pair<String, List<Any?>>>()

    /** An actions manager that keeps the dates and selection in properties and records calls. */
    fun actionsManager(calls: Calls = Calls()): CalendarActionsManager {
        val selectedDay = SimpleObjectProperty<Date>()
        val startDate = SimpleObjectProperty<Date>()
        val dateListHolder = DateListHolder()
        val filterListeners = ArrayList<Any>()
        val colors = HashMap<String, SimpleObjectProperty<Color>>()
        /**
         * Records every call with its arguments before answering. The date and list getters hand
         * back the same objects every time, while the change notifier and sync listener getters
         * make a new ChangeListenerManager on each call. Each color property name gets its own
         * property, which starts black. Default interface methods run their own body, and all
         * other calls return false, 0 or null according to their return type.
         */
        val handler = InvocationHandler { proxy, method, args ->
            calls.add(method.name to (args?.toList() ?: emptyList()))
            when (method.name) {
                "selectedDayProperty", "selectedDateProperty" -> selectedDay
                "startDateProperty" -> startDate
                "getDateListHolder" -> dateListHolder
                "getCalendarFilterListeners" -> filterListeners
                "getChangeNotifier", "getSyncListeners" -> ChangeListenerManager()
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args!![0]
                "toString" -> "test actions manager"
                else -> when {
                    method.name.endsWith("ColorProperty") -> colors.getOrPut(method.name) { SimpleObjectProperty(Color.BLACK) }
                    method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray()))
                    method.returnType == java.lang.Boolean.TYPE -> false
                    method.returnType == Integer.TYPE -> 0
                    else -> null
                }
            }
        }
        /**
         * Pass in your own Calls to read the recorded calls afterwards; the default list cannot be
         * reached.
         */
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CalendarActionsManager::class.java), handler) as CalendarActionsManager
    }

    /** The program's calendar data, read again from the current database. */
    fun calendarData(actionsManager: CalendarActionsManager): CalendarData {
        val calendarData = CalendarData.getInstance(bundle, actionsManager)
        // The instance may be the one an earlier test made, so it is reread from the database that
        // newDatabase just set.
        calendarData.refresh()
        return calendarData
    }

    fun context(calendarData: CalendarData, actionsManager: CalendarActionsManager) =
        ViewContext(bundle, calendarData, actionsManager)
}
