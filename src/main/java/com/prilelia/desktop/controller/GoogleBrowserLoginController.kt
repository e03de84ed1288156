/*
 * Runs one browser sign-in. The constructor builds the labels and defers start() to the JavaFX
 * thread; start binds a loopback HTTP server on a free port, whose /login path forwards the
 * browser to the sign-in page and whose root path receives the redirect, and then opens the
 * browser. onCodeReceived trades the code for tokens, blocking on the network, checks the granted
 * scopes, reads the e-mail address and hands back to the JavaFX thread for onAccountReceived and
 * closeWindow. The state, verifier and redirectUri made here are reused for the whole exchange;
 * closeWindow or hiding the stage stops the server.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.http.HttpClientFactory
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.network.GoogleCredentials
import com.prilelia.desktop.network.OAuth2Utils
import com.prilelia.desktop.network.TokenResponse
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.geometry.Insets
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ProgressIndicator
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage
import javafx.stage.Window
import okhttp3.Request
import org.codehaus.jackson.map.ObjectMapper

/**
 * Sign-in with OAuth 2.0 in the system browser: a server on this machine receives the redirect with
 * the code (LoginRedirectHandler), which is traded for tokens; the subclass stores the account.
 * The window shows a sign-in hint (vBoxSignIn) and, once the code came back, the progress
 * (vBoxCodeReceived). With a pane given, it is shown there instead of in a window of its own.
 */
abstract class GoogleBrowserLoginController(
    viewContext: ViewContext?,
    @JvmField protected val onFinished: Runnable?,
    private val owner: Window?,
    explanation: String?,
    private val pane: Pane?
) {
    /**
     * Throws at construction when no view context is given, despite the nullable parameter.
     */
    @JvmField val programSettings: ViewContext = viewContext!!
    @JvmField val resources: ResourceBundle = programSettings.bundle
    @JvmField protected var loginHint: String? = null
    @JvmField var state: String = randomString(24)
    @JvmField var nonce: String = randomString(24)
    /**
     * 48 random bytes give a 64-character verifier; if it is left null, buildAuthUrl sends no
     * challenge and exchangeCode passes null on.
     */
    @JvmField var codeVerifier: String? = randomString(48)

    @JvmField val labelExplanation = Label()
    @JvmField val labelProgress = Label()
    @JvmField val vBoxSignIn = VBox(12.0)
    @JvmField val vBoxCodeReceived = VBox(12.0)

    @JvmField protected val bundle: ResourceBundle = resources
    /**
     * Set in start(); reading it earlier throws, and the token request must send exactly this
     * value again.
     */
    lateinit var redirectUri: String
        protected set
    private var server: HttpServer? = null
    private var stage: Stage? = null

    init {
        labelExplanation.text = explanation ?: resources.getString("pleasesigninbrowser")
        labelExplanation.isWrapText = true
        vBoxSignIn.children.add(labelExplanation)
        vBoxCodeReceived.children.addAll(ProgressIndicator(), labelProgress)
        vBoxCodeReceived.isVisible = false
        labelProgress.text = resources.getString("pleasewait")
        // Subclass constructors set the login hint after this one ran, so the browser is started
        // once they are done.
        Platform.runLater { start() }
    }

    private fun start() {
        // Port 0 lets the system pick a free port, and the loopback address keeps other machines
        // out; backlog 0 means the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        this.server = server
        redirectUri = "http://127.0.0.1:${server.address.port}/"
        // Built only now, because it embeds redirectUri with the chosen port.
        val authUrl = buildAuthUrl(getScopes(), redirectUri)
        server.createContext("/", LoginRedirectHandler(this, server))
        // The server routes a path to the context with the longest matching prefix, so /login
        // takes precedence over the root context.
        server.createContext("/login", RedirectHandler(this, HttpClientFactory.routedUrl(authUrl)))
        server.start()

        val loginUrl = "http://127.0.0.1:${server.address.port}/login"
        val link = Hyperlink(resources.getString("openbrowser"))
        link.setOnAction { Browser.openURLWithSystemBrowser(URI(loginUrl)) }
        val cancel = Button(resources.getString("cancel"))
        cancel.setOnAction { closeWindow() }
        vBoxSignIn.children.addAll(link, cancel)

        val content = StackPane(vBoxSignIn, vBoxCodeReceived)
        content.padding = Insets(16.0)
        content.prefWidth = 420.0
        // In a pane no stage is made, so closeWindow clears the pane instead and is then the only
        // thing that stops the server.
        if (pane != null) {
            pane.children.setAll(content)
        } else {
            val stage = Stage()
            stage.title = "${resources.getString("login")} - ${getServiceName()}"
            stage.scene = Scene(content)
            DialogUtils.styleScene(stage.scene)
            owner?.let { stage.initOwner(it) }
            // Closing the window by its frame also stops the server.
            stage.setOnHidden { stopServer() }
            this.stage = stage
            stage.show()
        }
        Browser.openURLWithSystemBrowser(URI(loginUrl))
    }

    /** The address the browser is sent to; the code comes back to redirectUri. */
    protected open fun buildAuthUrl(scope: String, redirect_uri: String): String {
        // Offline access with forced consent asks for a refresh token on every sign-in, which
        // GoogleCalendarsLoginController stores.
        var url = "https://accounts.google.com/o/oauth2/v2/auth?response_type=code" +
                "&client_id=" + URLEncoder.encode(GoogleCredentials.KeyVersion.V1.clientId, "utf-8") +
                "&redirect_uri=" + URLEncoder.encode(redirect_uri, "utf-8") +
                "&scope=" + URLEncoder.encode(scope, "utf-8") +
                "&access_type=offline&prompt=consent"
        if (useLoginHint()) loginHint?.let { url += "&login_hint=" + URLEncoder.encode(it, "utf-8") }
        if (useState()) url += "&state=" + URLEncoder.encode(state, "utf-8")
        // The challenge is the SHA-256 of the verifier, so 32 digest bytes become 43 Base64
        // characters; URL-safe characters need no further encoding.
        codeVerifier?.let { url += "&code_challenge=" + computeCodeChallenge(it) + "&code_challenge_method=S256" }
        return url
    }

    /**
     * Sends the verifier so the token endpoint can match it against the challenge of the sign-in
     * URL; a null result is treated as a failed exchange.
     */
    protected open fun exchangeCode(code: String, redirect_uri: String): TokenResponse? =
        OAuth2Utils.requestToken(code, null, redirect_uri, GoogleCredentials.KeyVersion.V1.clientId,
                GoogleCredentials.KeyVersion.V1.clientSecret, GoogleCredentials.TOKEN_URL, codeVerifier)

    /** The address of the signed-in user, from the user info of the token. */
    protected open fun fetchEmail(tokens: TokenResponse, label: Label?): String? {
        val request = Request.Builder().url("https://www.googleapis.com/oauth2/v2/userinfo")
                .addHeader("Authorization", "Bearer " + tokens.accessToken).build()
        return try {
            HttpClientFactory.getClient().newCall(request).execute().use {
                // An answer without a text "email" field falls back to the first "email" claim of
                // the ID token.
                ObjectMapper().readTree(it.body()?.string() ?: "").path("email").textValue
            } ?: OAuth2Utils.getFirstClaim(tokens.idToken, "email")
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure is printed, shown in the progress label on the JavaFX thread, and
            // reported as null.
            Platform.runLater { label?.text = e.localizedMessage }
            null
        }
    }

    /** Runs on a background thread once the browser came back with the code. */
    open fun onCodeReceived(code: String, labelProgress: Label) {
        // A blocking network call, so this must not run on the JavaFX thread.
        val tokens = exchangeCode(code, redirectUri)
        if (tokens == null) {
            showTokenError()
            return
        }
        // An answer without a scope field is taken as granting everything.
        if (tokens.scope != null && !hasAllScopes(tokens.scope)) {
            Platform.runLater { showMissingScopesError() }
            return
        }
        val email = fetchEmail(tokens, labelProgress)
        if (email == null) {
            showTokenError()
            return
        }
        // The account is stored before the window closes, both on the JavaFX thread.
        Platform.runLater {
            onAccountReceived(tokens, email)
            closeWindow()
        }
    }

    protected abstract fun onAccountReceived(tokens: TokenResponse?, account: String?)

    protected abstract fun getScopes(): String

    protected abstract fun getScopeList(): Array<String>

    protected open fun getServiceName(): String = "Google"

    protected open fun useState(): Boolean = true

    protected open fun useNonce(): Boolean = true

    /** Whether the login hint is passed on to the sign-in page. */
    protected open fun useLoginHint(): Boolean = true

    /** True when the granted scopes (separated by blanks) hold every scope of getScopeList. */
    protected fun hasAllScopes(scope: String?): Boolean {
        // Null counts as no scopes; e.g. granted "email calendar" against a required list of just
        // "calendar" gives true, while "email" alone gives false.
        val granted = (scope ?: "").split(" ").toSet()
        return getScopeList().all { granted.contains(it) }
    }

    protected open fun showTokenError() {
        Platform.runLater { showError(resources.getString("loginerror")) }
    }

    protected fun showMissingScopesError() {
        showError(resources.getString("loginmissingscopes"))
    }

    private fun showError(text: String) {
        Alert(Alert.AlertType.ERROR).apply {
            title = resources.getString("error")
            contentText = text
            labelExplanation.scene?.window?.let { initOwner(it) }
        }.showAndWait()
        // showAndWait blocks until the alert is dismissed; every error then ends the sign-in.
        closeWindow()
    }

    fun closeWindow() {
        // Stopping first makes the onHidden handler's own stopServer call find no server.
        stopServer()
        stage?.hide()
        if (pane != null) {
            pane.children.clear()
        }
    }

    private fun stopServer() {
        // The field is cleared before stopping, so later calls do nothing; stop runs on a thread
        // of its own so the caller is not held while the server shuts down.
        server?.let { s -> server = null; Thread { s.stop(0) }.start() }
    }

    companion object {
        private val random = SecureRandom()

        private fun randomString(bytes: Int): String {
            val data = ByteArray(bytes)
            random.nextBytes(data)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(data)
        }

        /** The PKCE S256 challenge of the verifier. */
        @JvmStatic
        fun computeCodeChallenge(codeVerifier: String): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII)))
    }
}
