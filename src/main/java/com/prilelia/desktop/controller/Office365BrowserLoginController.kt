/*
 * Drives a Microsoft Office 365 sign-in in a browser. It builds the authorization URL for the
 * common tenant, redeems the returned code for tokens, and then asks Exchange Web Services for the
 * mailbox address. The constructor's message is s when s is not blank. Otherwise, if a context and
 * a non-blank login hint exist, the message is the "pleasesigninaccount" text formatted with the
 * hint. After the code arrives, onCodeReceived checks the token scopes and fetches the address. If
 * a login hint was given, it must match the address, ignoring case. Only then is onAccountReceived
 * called, which subclasses implement. Every failure path ends in an error alert or label text.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.ExchangeConnection
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.network.TokenResponse
import com.prilelia.desktop.network.OAuth2Utils
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.io.IOException
import java.net.URLEncoder
import java.util.Date
import javafx.application.Platform
import javafx.scene.control.Alert
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.stage.Window
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.misc.IdFormat
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException
import microsoft.exchange.webservices.data.misc.id.AlternateId
import microsoft.exchange.webservices.data.property.complex.FolderId
import com.prilelia.desktop.foundation.StringFormatter
import app.color.ColorUtils
import unnamed.StageWindow

/**
 * Browser-Anmeldung für Microsoft-Office-365-Konten über OAuth2 und EWS.
 */
abstract class Office365BrowserLoginController constructor(q2: ViewContext?, runnable: Runnable?, window: Window?, s: String?, pane: Pane?, val loginhint: String? = null) : GoogleBrowserLoginController(q2, runnable, window, if (!s.isNullOrBlank()) s else if (q2 != null && loginhint != null && !loginhint.isBlank()) StringFormatter.format(q2.bundle.getString("pleasesigninaccount"), loginhint) else s, pane) {
	final override fun buildAuthUrl(scope: String, redirect_uri: String): String {
		var accessRequestUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?response_type=code&client_id=$clientId&redirect_uri=${URLEncoder.encode(redirect_uri)}&scope=${URLEncoder.encode(scope)}&prompt=login"
		// login_hint pre-fills the account name at the sign-in page, while prompt=login always
		// forces credentials to be entered again.
		if (loginhint != null) {
			accessRequestUrl += "&login_hint=${URLEncoder.encode(loginhint, "utf-8")}"
		}
		// State is appended only when useState() is true. It is UTF-8 encoded like the login hint.
		if (useState()) accessRequestUrl += "&state=" + URLEncoder.encode(state, "utf-8")
		return accessRequestUrl
	}

	final override fun exchangeCode(code: String, redirect_uri: String): TokenResponse {
		// The code is redeemed at the common tenant's token endpoint with the same redirect URI
		// used in the authorization URL, as OAuth2 requires the two to match.
		return OAuth2Utils.getOAuth2AccessTokens(code, null, redirect_uri, clientId, null, "https://login.microsoftonline.com/common/oauth2/v2.0/token")
	}

	override fun onCodeReceived(code: String, labelProgress: Label) {
		StageWindow.printAndLog("Microsoft sign in code received")
		try {
			val redirectUri = this@Office365BrowserLoginController.redirectUri
			val tokens = exchangeCode(code, redirectUri)
			if (tokens != null) {
				// A token response without a scope field is accepted as if every scope had been
				// granted.
				if (tokens.scope == null || hasAllScopes(tokens.scope)) {
					val emailAddress = fetchEmail(tokens, labelProgress)
					if (emailAddress != null) {
						StageWindow.printAndLog("Email address received: $emailAddress")
						// The alert and onAccountReceived are run through runLater so they execute
						// on the JavaFX application thread, where JavaFX dialogs must be created.
						Platform.runLater {
							val receivedEmailAddress = emailAddress.trim()
							val loginhint = this.loginhint?.trim()
							// Both sides are trimmed and compared ignoring case, so a hint and an
							// address that differ only in letter case count as the same account. A
							// blank hint skips the check.
							if (loginhint?.isBlank() == false && !(loginhint.equals(receivedEmailAddress, true))) {
								var loginhint = this.loginhint?.trim()
								loginhint?.let {
									Alert(Alert.AlertType.ERROR).apply {
										this.title = programSettings.bundle.getString("error")
										this.contentText = StringFormatter.format(programSettings.bundle.getString("loginentereddifferentaccountaddress"), emailAddress.trim(), it)
										initOwner(labelExplanation.scene.window)
									}.showAndWait()
									closeWindow()
								}
							} else {
								onAccountReceived(tokens, emailAddress)
								closeWindow()
							}
						}
					} else {
						// A null address covers both an IOException and a service error inside
						// fetchEmail, so a service error leaves its message in the label and also
						// shows the generic login error.
						showTokenError()
					}
				} else {
					StageWindow.printAndLog("Required scopes not approved: ${tokens.scope}")
					Platform.runLater {
						showMissingScopesError()
					}
				}
			} else {
				showTokenError()
			}
		} catch (e: IOException) {
			// An IOException is printed and reported with the login error dialog.
			e.printStackTrace()
			showTokenError()
		}
	}

	override fun fetchEmail(tokens: TokenResponse, label: Label?): String? {
		var emailAddress: String? = null
		try {
			StageWindow.printAndLog("Getting email address")
			val account: Account = Account()
			account.setOauth2accesstoken(tokens.accessToken, ColorUtils())
			// The expiry is set ten seconds before the server's lifetime ends. For example,
			// expiresIn 3600 gives an expiry 3590 seconds from now, or 3,590,000 ms.
			account.setOauth2expireson(Date(Date().time + (tokens.expiresIn - 10) * 1000L))
			val connection = ExchangeConnection(null, null, "https://outlook.office365.com/EWS/Exchange.asmx", account, ColorUtils())
			val service = connection.service
			// The inbox is bound only to obtain a folder ID that belongs to the signed-in mailbox.
			// ConvertId can then resolve that ID to its mailbox.
			val inboxFolder = service.bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Inbox), PropertySet.FirstClassProperties)
			val alternateId = AlternateId(IdFormat.EwsId, inboxFolder.getId().getUniqueId(), "mailbox@domain.com")
			// Die ConvertId-Operation liefert die Mailbox-Adresse des Kontos
			val convertedAlternateId = service.convertId(alternateId, IdFormat.EwsId)
			emailAddress = (convertedAlternateId as AlternateId).getMailbox()
			StageWindow.printAndLog("Email address received")
		} catch (e: IOException) {
			e.printStackTrace()
			e.printStackTrace()
		} catch (e: ServiceRequestException) {
			// The label update is posted to the JavaFX thread because this method runs in the same
			// thread as the token exchange. The null address that results is reported by the
			// caller.
			Platform.runLater { showServiceError(label, e) }
		}
		return emailAddress
	}

	private fun showServiceError(label: Label?, e: ServiceRequestException) {
		label?.text = e.localizedMessage
	}

	/**
	 * This can be called from any thread, because the alert is deferred to the JavaFX thread and
	 * the login window closes only after the user dismisses it.
	 */
	final override fun showTokenError() {
		Platform.runLater { showLoginErrorAlert() }
	}

	private fun showLoginErrorAlert() {
		Alert(Alert.AlertType.ERROR).apply {
			this.title = programSettings.bundle.getString("error")
			this.contentText = programSettings.bundle.getString("office365loginerror")
			initOwner(labelExplanation.scene.window)
		}.showAndWait()
		closeWindow()
	}

	/**
	 * Subclasses receive the tokens and mailbox address only after the scope check and the
	 * login-hint check have passed.
	 */
	abstract override fun onAccountReceived(tokens: TokenResponse?, emailAddress: String?)

	companion object {
		@JvmField
		val clientId = "YOUR_CLIENT_ID"
	}

	/**
	 * offline_access requests a refresh token, and EWS.AccessAsUser.All grants Exchange Web
	 * Services access on the user's behalf.
	 */
	override fun getScopes(): String {
		return "offline_access https://outlook.office.com/EWS.AccessAsUser.All"
	}

	override fun getScopeList(): Array<String> {
		return arrayOf()
	}

	final override fun getServiceName(): String {
		return "Microsoft Office 365"
	}
}
