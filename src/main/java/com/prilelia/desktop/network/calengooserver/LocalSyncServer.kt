/*
 * Starts and stops a local HTTPS sync server together with a discovery responder that broadcasts
 * its templates and calendars URLs. Each time it is enabled, a fresh EC key pair and a self-signed
 * certificate are put into a keystore created in memory, a TLS context is built from them and the
 * server starts on port. One authenticated context is then registered for each visible local-sync
 * calendar account and each visible local-sync tasks account, and list listeners keep these
 * contexts current. setAccounts decides whether the server should be on, and disabling detaches
 * the listeners before stopping the responder and the server.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.json.PrileLiaServerParameters
import com.prilelia.desktop.network.calengooserver.calendars.CalendarsRequestHandler
import com.prilelia.desktop.network.calengooserver.tasks.TasksSyncHandler
import com.prilelia.desktop.network.discovery.BroadcastDiscoveryResponder
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Security
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import javafx.collections.ListChangeListener
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import javax.security.auth.x500.X500Principal
import org.bouncycastle.x509.X509V3CertificateGenerator

/**
 * Encapsulates the local-sync server.
 */
class LocalSyncServer(private val programSettings: ViewContext) {

    /**
     * Server for handling requests for local synchronization.
     */
    var serverHost: LocalHttpsServer? = null

    /**
     * Port for running the HTTPS server.
     */
    @JvmField
    var port: Int = 48573

    /**
     * Object for sending broadcast messages.
     */
    private var broadcaster: BroadcastDiscoveryResponder? = null

    /**
     * Current on/off state; setEnabled compares against it so that it only starts or stops things
     * when the requested state differs.
     */
    private var enabled: Boolean = false

    /**
     * Re-registers the handlers when the calendar accounts change.
     */
    private val accountsListener = ListChangeListener<Account> { registerHandlers() }

    /**
     * Re-registers the handlers when the tasks accounts change.
     */
    private val tasksAccountsListener = ListChangeListener<TasksAccount> { registerHandlers() }

    /**
     * Starting runs in two independent steps: first the discovery broadcast, then the HTTPS
     * server. A failure in the first step is only printed, and the server is still attempted.
     */
    fun setEnabled(enable: Boolean) {
        // Repeated calls with the same value do nothing, so the server is never started twice.
        if (enabled != enable) {
            enabled = enable

            if (enable) {

                try {
                    val om = ObjectMapper()

                    // Start the broadcast process for the templates and the calendars.
                    val responder = BroadcastDiscoveryResponder(48573)
                    // The port is read from the global Controller.localSyncServer rather than from
                    // this instance. If that is null, this throws and the catch below prints it,
                    // leaving broadcaster null.
                    val serverPort = Controller.localSyncServer!!.port
                    var responderObject = PrileLiaServerParameters(1,
                            "https://ip:${serverPort}/templates")
                    // start is called once for each advertised URL, each with its own JSON
                    // payload: first templates, then calendars.
                    responder.start(om.writeValueAsString(responderObject))
                    responderObject = PrileLiaServerParameters(1,
                            "https://ip:${serverPort}/calendars")
                    responder.start(om.writeValueAsString(responderObject))
                    broadcaster = responder
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Any exception escaping from the listener registration or registerHandlers lands
                // in the outer catch, which only prints it and leaves enabled true.
                try {
                    // Create the HTTPS server with a self-signed certificate.
                    val host = LocalHttpsServer()
                    // Its configure call runs only after the SSL configurator has been set on the
                    // server.
                    val sslDefaultServerListener: HttpsServerConfigurer = DefaultServerListener()
                    try {
                        val address = InetSocketAddress(port)

                        // Add the BouncyCastle provider.
                        Security.addProvider(BouncyCastleProvider())

                        // A backlog of 0 asks for the system default queue length.
                        val server = HttpsServer.create(address, 0)
                        val sslContext: SSLContext = SSLContext.getInstance("TLS")

                        val ks: KeyStore = KeyStore.getInstance("JKS")
                        val keyPass = "entrypass".toCharArray()


                        // The "BC" provider name resolves only because BouncyCastle was registered
                        // just above.
                        val g: KeyPairGenerator = KeyPairGenerator.getInstance("EC", "BC")
                        g.initialize(ECGenParameterSpec("secp256r1"))

                        val keyPair = g.generateKeyPair()

                        val sigAlg = "SHA256withECDSA"
                        // 30 * 36 * 10 = 10800 days, roughly thirty years of validity.
                        val days = 30 * 36 * 10
                        val dn = "CN=localhost, OU=None, O=None L=None, C=None"
                        val pair: KeyPair = keyPair
                        val privkey: PrivateKey = pair.private
                        val certificateGenerator = X509V3CertificateGenerator()
                        val from = Date()
                        // days is an Int but 86400000L is a Long, so the product is computed in
                        // Long: 10800 * 86400000 = 933120000000 ms, which would overflow Int.
                        val to = Date(from.time + days * 86400000L)
                        // A random non-negative serial of up to 64 bits, so each start produces a
                        // certificate with a different serial.
                        val sn = BigInteger(64, SecureRandom())
                        val owner = X500Principal(dn)

                        certificateGenerator.setNotBefore(from)
                        certificateGenerator.setNotAfter(to)
                        certificateGenerator.setSerialNumber(sn)
                        certificateGenerator.setSubjectDN(owner)
                        // Issuer equals subject, making the certificate self-signed with the key
                        // pair's own private key.
                        certificateGenerator.setIssuerDN(owner)
                        certificateGenerator.setPublicKey(pair.public)
                        certificateGenerator.setSignatureAlgorithm(sigAlg)
                        val cert = certificateGenerator.generate(privkey, "BC")

                        val chain: Array<Certificate> = arrayOf(cert)

                        // Loading with null creates an empty keystore, which must happen before
                        // setKeyEntry can be used.
                        ks.load(null, null)
                        ks.setKeyEntry("sample.alias", keyPair.private, "entrypass".toCharArray(), chain)
                        val kmf = KeyManagerFactory.getInstance("SunX509")
                        kmf.init(ks, keyPass)

                        val tmf = TrustManagerFactory.getInstance("SunX509")
                        // The trust managers come from the same keystore, so the only trusted
                        // entry is this self-signed certificate.
                        tmf.init(ks)

                        // A null SecureRandom makes the context use its default source.
                        sslContext.init(kmf.keyManagers, tmf.trustManagers, null)

                        server.httpsConfigurator = SslConfigurator(sslContext)
                        sslDefaultServerListener.configure(server)

                        server.executor = null // creates a default executor
                        server.start()
                        host.server = server
                    } catch (e: Exception) {
                        println("Failed to create HTTPS server on port ${port} of localhost")
                        e.printStackTrace()
                        broadcaster?.stop()
                        broadcaster = null
                        // Resetting enabled lets a later setEnabled(true) retry the whole
                        // start-up, and the early return skips listener registration because there
                        // is no server to register on.
                        enabled = false
                        return
                    }
                    // Assigned only after the server was created, and it must be set before
                    // registerHandlers runs.
                    serverHost = host

                    // Register handlers whenever the accounts change.
                    programSettings.settings.accounts.addListener(accountsListener)
                    // The listeners are added only after serverHost is assigned, so
                    // registerHandlers never sees a null serverHost when they fire.
                    programSettings.settings.taskManager.accounts.items.addListener(tasksAccountsListener)
                    // The listeners fire only on later list changes, so the current accounts are
                    // registered explicitly once here.
                    registerHandlers()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // The listeners are removed before serverHost is cleared, so a list change cannot
                // call registerHandlers against a null host.
                programSettings.settings.accounts.removeListener(accountsListener)
                programSettings.settings.taskManager.accounts.items.removeListener(tasksAccountsListener)
                broadcaster?.stop()
                broadcaster = null
                serverHost?.stop()
                serverHost = null
            }
        }
    }

    /**
     * The server runs while there is a local sync account, for calendars or for tasks.
     */
    fun setAccounts(accounts: List<Account>) {
        // The server is on if the given list has any entries, or if any tasks account is
        // LOCAL_SYNC. For example, an empty list plus one LOCAL_SYNC tasks account gives true; an
        // empty list plus no LOCAL_SYNC tasks accounts gives false and stops the server.
        setEnabled(accounts.isNotEmpty() || programSettings.settings.taskManager.accounts.items.any { it.accountType == TasksAccount.TasksAccountType.LOCAL_SYNC })
    }

    /**
     * Registers the (re-) registered handlers on the server.
     */
    private fun registerHandlers() {
        // This throws if called while the server is stopped. It is only reached through setEnabled
        // or the listeners, both of which run after serverHost has been set.
        val serverHost = serverHost!!

        // Remove the existing account contexts.
        serverHost.registeredPaths.filter { it.startsWith("/account") || it.startsWith("/taskaccount") }.forEach { path ->
            serverHost.server!!.removeContext(path)
            // filter produced a separate list before this loop, so removing entries from
            // registeredPaths here does not disturb the iteration. Both calendar and tasks
            // contexts are cleared, so every call rebuilds the full set from the current accounts.
            serverHost.registeredPaths.remove(path)
        }

        // Register handlers for all of the accounts.
        programSettings.settings.accounts.filter { it.accountType == Account.AccountType.LOCAL_SYNC && it.isVisible }.forEach { account ->
            serverHost.registerContext("/account${account.pk}",
                    CalendarsRequestHandler(programSettings, account))
                    .setAuthenticator(AccountPasswordProvider(account))
        }


        // Register handlers for all of the tasks accounts.
        programSettings.settings.taskManager.accounts.items
                .filter { it.accountType == TasksAccount.TasksAccountType.LOCAL_SYNC && it.isVisible() }.forEach { account ->
            serverHost.registerContext("/taskaccount${account.pk}",
                    TasksSyncHandler(programSettings, account))
                    .setAuthenticator(TasksAccountPasswordProvider(account))
        }
    }
}
