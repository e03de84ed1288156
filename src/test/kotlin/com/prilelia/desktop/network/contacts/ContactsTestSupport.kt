package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.controller.DbMigrator
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.ChangeListenerManager
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.application.Platform
import org.apache.derby.jdbc.EmbeddedDataSource
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.util.Date
import java.util.ResourceBundle
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A fresh in-memory database with the program's schema, the contact repository on it, the
 * JavaFX toolkit, and the stand-in servers the contact syncs talk to.
 */
object ContactsTestSupport {

    val bundle: ResourceBundle = ResourceBundle.getBundle("bundles.lang")

    /** The actions-manager calls, by method name. */
    val calls = ArrayList<String>()

    /**
     * Platform.startup throws IllegalStateException when the toolkit is already running, so that
     * case is ignored. Turning implicit exit off keeps the toolkit alive for later tests after its
     * last window closes.
     */
    init {
        try {
            Platform.startup {}
        } catch (e: IllegalStateException) {
            // already running
        }
        Platform.setImplicitExit(false)
    }

    /**
     * Runs block directly when already on the FX thread, since waiting there for runLater would
     * deadlock. Otherwise it queues the block, waits up to 30 seconds, and rethrows any exception
     * from it on the caller's thread.
     */
    fun <T> fx(block: () -> T): T {
        if (Platform.isFxApplicationThread()) return block()
        val latch = CountDownLatch(1)
        // Written on the FX thread and read after await; the latch's countDown and await order the
        // write before the read.
        var result: Result<T>? = null
        Platform.runLater {
            result = runCatching(block)
            latch.countDown()
        }
        check(latch.await(30, TimeUnit.SECONDS)) { "FX thread did not answer" }
        return result!!.getOrThrow()
    }

    /** A new database, the program's CalendarData and a new contact repository on it. */
    fun newContext(): ViewContext {
        val source = EmbeddedDataSource()
        // nanoTime makes every database name new, so each call starts from an empty database.
        source.databaseName = "memory:contacts" + System.nanoTime()
        source.createDatabase = "create"
        // Builds the program's schema on the empty database before anything reads from it.
        DbMigrator.migrate(source, 0)
        DatabaseAccess.getInstance().setDataSource(source)
        // Drops properties cached from the previous database so reads go to the new one.
        PropertyUtils.clearCache()
        // Reloads the shared account list from the new, empty database.
        AccountRepository.getInstance(bundle).reload()
        val actions = actionsManager()
        val data = CalendarData.getInstance(bundle, actions)
        data.refresh()
        val context = ViewContext(bundle, data, actions)
        ContactRepository.initialize(context)
        // runLater runs tasks in order, so this empty block returns only after anything the steps
        // above queued on the FX thread has run.
        fx {}
        return context
    }

    private fun actionsManager(): CalendarActionsManager {
        // Gives every interface method a harmless answer. getChangeNotifier returns a new
        // ChangeListenerManager on each call, hashCode and equals use identity, and default
        // methods run their own bodies. Boolean and int returns give false and 0, and everything
        // else gives null.
        val handler = InvocationHandler { proxy, method, args ->
            calls.add(method.name)
            when {
                method.name == "getChangeNotifier" -> ChangeListenerManager()
                method.name == "hashCode" -> System.identityHashCode(proxy)
                method.name == "equals" -> proxy === args!![0]
                method.name == "toString" -> "contacts test actions"
                // args is null for methods without parameters, hence the empty array.
                method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray()))
                method.returnType == java.lang.Boolean.TYPE -> false
                method.returnType == Integer.TYPE -> 0
                else -> null
            }
        }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CalendarActionsManager::class.java), handler) as CalendarActionsManager
    }

    /**
     * Saves an account with contact sync switched on. For Google it also stores a Bearer access
     * token with the contacts scope that expires 3,600,000 ms, one hour, after creation.
     */
    fun account(type: Account.AccountType, name: String, url: String? = null, user: String? = null, password: String? = null): Account {
        val account = Account()
        account.accountType = type
        account.name = name
        account.username = user
        account.url = url
        account.syncContacts = true
        account.setPassword(null, password)
        if (type == Account.AccountType.GOOGLE_CALENDAR) {
            account.setOauth2scope("https://www.googleapis.com/auth/calendar https://www.googleapis.com/auth/contacts")
            account.setOauth2accesstoken("test-token", null)
            account.oauth2tokentype = "Bearer"
            account.oauth2expireson = Date(System.currentTimeMillis() + 3600_000L)
        }
        AccountRepository.getInstance(bundle).saveAccount(account)
        return account
    }

    /**
     * Started on first use and shared by all tests. It walks up from the working directory to the
     * folder that holds stubs/server.py and runs that script with port 0. Stderr is merged into
     * the output, so the first line of either stream supplies the port.
     */
    private val stubs: Pair<Process, Int> by lazy {
        val dir = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.py").exists() }
        val process = ProcessBuilder("python3", "stubs/server.py", "0").directory(dir).redirectErrorStream(true).start()
        val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
        // Takes the digits at the end of the line: a line ending in "8123" gives 8123, and a line
        // without trailing digits fails on the !!.
        val port = Regex("(\\d+)\\s*$").find(line)!!.groupValues[1].toInt()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process to port
    }

    /** The base URL of the stand-in server (started once), which outside hosts are sent to. */
    fun stubsUrl(): String {
        val url = "http://localhost:" + stubs.second
        // Sets the JVM-wide property on every call, so it stays set for all tests that follow.
        System.setProperty("prilelia.stubsurl", url)
        return url
    }

    /** A Radicale CardDAV server on loopback with the user "user"/"secret"; its base URL. */
    fun startRadicale(): String {
        // createTempFile reserves a unique name, and delete plus mkdirs turn it into a directory
        // for the users file, the collections and the log.
        val dir = File.createTempFile("radicale", "").also { it.delete(); it.mkdirs() }
        File(dir, "users").writeText("user:secret\n")
        val port = ServerSocket(0).use { it.localPort }
        // Plain htpasswd with the single "user:secret" line is what the tests' Basic credentials
        // authenticate against.
        val process = ProcessBuilder("radicale", "--server-hosts", "127.0.0.1:$port",
            "--storage-filesystem-folder", File(dir, "collections").path,
            "--auth-type", "htpasswd", "--auth-htpasswd-filename", File(dir, "users").path,
            "--auth-htpasswd-encryption", "plain")
            .redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Polls every 100 ms for up to 15 seconds until a TCP connection to the port succeeds,
        // which counts as the server being ready.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            try {
                Socket("127.0.0.1", port).close()
                return "http://127.0.0.1:$port"
            } catch (e: Exception) {
                Thread.sleep(100)
            }
        }
        throw IllegalStateException("Radicale did not start")
    }
}
