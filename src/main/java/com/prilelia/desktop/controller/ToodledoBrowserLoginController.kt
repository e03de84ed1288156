/*
 * Runs the Toodledo OAuth authorization-code login inside a WebView window and turns the result
 * into a stored TasksAccount. Constructing the controller does everything up front: init loads the
 * FXML, creates a random state, opens the authorize page and shows the stage. When the WebView
 * lands on the localhost redirect with a matching state, the code is exchanged for tokens on a
 * background thread, the account is filled in and its alias fetched, and saving and hiding the
 * window return to the FX thread. Hiding the window for any reason runs runAfterLogin.
 */
package com.prilelia.desktop.controller

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.tasksync.TaskSyncListener
import com.prilelia.desktop.controller.settings.SettingsAccountsController
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.persistency.toodledo.ToodledoSync
import com.prilelia.desktop.view.modularlayout.ViewContext
import app.color.ColorUtils
import javafx.application.Platform
import javafx.beans.value.ObservableValue
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.fxml.FXMLLoader
import javafx.fxml.Initializable
import javafx.scene.Scene
import javafx.scene.layout.Pane
import javafx.scene.web.WebView
import javafx.stage.Stage
import javafx.stage.Window
import javafx.stage.WindowEvent
import okhttp3.Credentials
import okhttp3.MultipartBody
import com.prilelia.common.http.HttpClientFactory
import com.prilelia.desktop.foundation.DialogUtils
import okhttp3.Request
import okhttp3.Response
import org.apache.http.client.utils.URLEncodedUtils
import org.codehaus.jackson.map.ObjectMapper
import java.io.IOException
import java.net.URI
import java.net.URL
import java.security.SecureRandom
import java.util.Date
import java.util.ResourceBundle

class ToodledoBrowserLoginController @Throws(IOException::class) constructor
		(private val programSettings: ViewContext,
				   private val account: TasksAccount,
				   private val runAfterLogin: Runnable?,
				   window: Window?,
				   optionalText: String,
				   private val existingAccount: TasksAccount?) : Initializable {
	// Assigned once in init before the authorize page loads; a redirect is accepted only if its
	// state parameter equals this value.
	val state: String

	@FXML
	var webview: WebView? = null

	val tasksAccount: TasksAccount?
		get() = existingAccount

	override fun initialize(location: URL, resources: ResourceBundle) {
		// Called from fxmlLoader.load() inside init, so the listener is in place before the
		// authorize URL is loaded.
		webview!!.engine.locationProperty().addListener { observable: ObservableValue<out String?>?, oldValue: String?, newValue: String? -> onLocationChanged(observable, oldValue, newValue) }
	}

	private fun onLocationChanged(observable: ObservableValue<out String?>?, oldValue: String?, newValue: String?) {
		// Every other navigation, including the Toodledo login pages themselves, is ignored.
		if (newValue!!.startsWith("https://localhost:8080")) {
			// the OAuth redirect carries code and state as query parameters
			val parse = URLEncodedUtils.parse(URI.create(newValue), "utf-8")
			val params = parse.associate { it.name to it.value }
			val code = params["code"]
			val state = params["state"]
			// On a missing or different state nothing happens and the window stays open.
			if (state == this.state) {
				val finalCode = code
				// The token request blocks on the network, so it runs on its own thread instead of
				// the FX thread.
				Thread { requestAccessToken(finalCode!!) }.start()
			}
		}
	}

	private fun requestAccessToken(finalCode: String) {
		val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("grant_type", "authorization_code")
                .addFormDataPart("code", finalCode)
                .build()
		val client = HttpClientFactory.getClient()
		val applicationBuilder = Request.Builder()
		val response: Response = client.newCall(applicationBuilder.addHeader("Authorization", Credentials.basic(ToodledoSync.clientId, ToodledoSync.clientSecret))
                    .post(multipartBody)
                    .url("https://api.toodledo.com/3/account/token.php")
                    .build()).execute()
		if (response.isSuccessful) {
			val mapper = ObjectMapper()
			val rootNode = mapper.readTree(response.body()!!.string())
			// A re-login fills in the passed account object rather than a new one.
			val account: TasksAccount = if (existingAccount != null) {
				existingAccount
			} else {
				TasksAccount()
			}
			account.accountType = TasksAccount.TasksAccountType.TOODLEDO
			account.setOauth2accesstoken(rootNode["access_token"].textValue, ColorUtils())
			// expires_in is in seconds; 3600 gives now plus 3,600,000 ms, and the Long factor
			// keeps the product from overflowing Int.
			account.oauth2expireson = Date(Date().time + rootNode["expires_in"].intValue * 1000L)
			account.setOauth2refreshtoken(rootNode["refresh_token"].textValue, ColorUtils())
			val accountInfo = ToodledoSync(account, ColorUtils()).fetchAccountInfo()
			account.name = "Toodledo: " + accountInfo.alias
			account.initTasksManager(programSettings.settings.taskManager as TaskSyncListener, ColorUtils(), programSettings.settings, programSettings)
			Platform.runLater { saveAccount(account) }
		} else {
			// The error path also hides the window, which runs runAfterLogin just as success does.
			Platform.runLater { showTokenError(response) }
		}
	}

	private fun showTokenError(response: Response) {
		DialogUtils.showError("Toodledo: " + response.message())
		webview!!.scene.window.hide()
	}

	private fun saveAccount(account: TasksAccount) {
		// Runs on the FX thread; hiding the window fires onHidden, which runs runAfterLogin.
		// save adds a new account, and for an account already listed (re-login) stores the new
		// tokens through an update instead of adding it a second time.
		programSettings.settings.taskManager.accounts.items.save(account)
		webview!!.scene.window.hide()
	}

	// Runs on every hide, whether after saving, after a token error or when the user closes the
	// window.
	private fun runOnHidden(controller: ToodledoBrowserLoginController) {
		if (runAfterLogin != null) {
			runAfterLogin.run()
		}
	}

	init {
		val fxmlLoader = FXMLLoader()
		fxmlLoader.setController(this)
		fxmlLoader.resources = programSettings.bundle
		fxmlLoader.location = SettingsAccountsController::class.java.getResource("/com/prilelia/desktop/controller/toodledobrowser.fxml")
		val stage = Stage()
		stage.title = existingAccount?.name ?: "PrileLia"
		if (window != null) {
			stage.initOwner(window)
		}
		val root1: Pane = fxmlLoader.load()
		val scene = Scene(root1, root1.prefWidth, root1.prefHeight)
		stage.scene = scene
		// A fresh SecureRandom double rendered as text, such as "0.73…", gives each login window
		// its own state value.
		state = SecureRandom().nextDouble().toString()
		webview!!.engine.load(HttpClientFactory.routedUrl("https://api.toodledo.com/3/account/authorize.php?response_type=code&client_id=" + ToodledoSync.clientId + "&state=" + state + "&scope=basic%20tasks%20lists%20write"))
		stage.show()
		stage.onHidden = EventHandler { event: WindowEvent? -> runOnHidden(this) }
	}
}
