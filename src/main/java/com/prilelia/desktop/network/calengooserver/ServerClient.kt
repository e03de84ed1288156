/*
 * Talks to the app server to keep an account id for this installation and to push SMS, call and
 * location actions to the user's connected devices. The id lives in the "cgsaccid" property and is
 * created on demand by getAccountId. The send methods pick a target through chooseDevice, which
 * uses a device list downloaded once and cached. They then post a SendNotification whose data map
 * names the action, and a successful post raises a desktop pop-up on the JavaFX thread.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.common.http.HttpHelper
import com.prilelia.common.http.NotFoundException
import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.foundation.ChoiceCallback
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.json.ConnectedDevice
import com.prilelia.desktop.model.json.FirebaseResult
import com.prilelia.desktop.model.json.ListConnectedDevices
import com.prilelia.desktop.model.json.SendNotification
import com.prilelia.desktop.network.NetworkUtils
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.sun.javafx.collections.ObservableListWrapper
import io.reactivex.Single
import io.reactivex.functions.BiConsumer
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Collections
import java.util.ResourceBundle
import java.util.logging.Logger
import javafx.application.Platform
import javafx.geometry.Pos
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.JsonParseException
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.annotate.JsonSerialize
import org.controlsfx.control.Notifications

object ServerClient {
	private val baseUrl = "https://server.example"
	private val urlSuffix: String = ""

	/**
	 * Kotlin's default lazy is synchronized, so the list is downloaded on the first
	 * getConnectedDevices call and the same observable list is returned afterwards.
	 */
	private val connectedDevices: Lazy<ObservableListWrapper<ConnectedDevice>> = lazy {
		createConnectedDevices()
	}

	/**
	 * The reply is read as a FirebaseResult, and a reported failure is thrown as
	 * FirebaseException. JSON and I/O errors go to an error dialog instead, and the pop-up appears
	 * only when both title and message are given.
	 */
	fun sendNotification(notification: SendNotification, title: String? = null, message: String? = null) {
		try {
			val result = NetworkUtils.postJsonObject("$baseUrl/AppServer/cg/sendnotification", notification)

			try {
				val mapper = ObjectMapper()
				mapper.serializationConfig.serializationInclusion = JsonSerialize.Inclusion.NON_NULL
				val resultNode = mapper.readTree(result)
				// Disabled before readValue so that extra fields in the reply do not break the
				// mapping into FirebaseResult.
				mapper.deserializationConfig.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)

				val sendResult = mapper.readValue(resultNode, FirebaseResult::class.java)

				if (sendResult.failure) {
					throw FirebaseException(sendResult)
				}

				if (title != null && message != null) {
					Platform.runLater {
						showNotification(title, message)
					}
				}

			}
			catch (ex: JsonParseException) {
				Logger.getGlobal().severe("${ex.localizedMessage}: $result")
				ex.printStackTrace()
				DialogUtils.showError("Notification To Server", ex)
			}

		}

		catch (ex: IOException) {
			ex.printStackTrace()

			DialogUtils.showError("Notification to server", ex)
		}
	}

	/**
	 * Creates a server account when the stored id is missing or blank, then returns whatever the
	 * property holds.
	 */
	fun getAccountId(): String? {
		if (StringUtils.isBlank(PropertyUtils.getProperty("cgsaccid"))) {
			createAccount()
		}

		return PropertyUtils.getProperty("cgsaccid")
	}

	fun createAccount() {
		val resultString = HttpHelper.postHeader("$baseUrl/AppServer/cg/createaccount$urlSuffix")

		val mapper = ObjectMapper()
		val node = mapper.readTree(resultString)

		PropertyUtils.setProperty("cgsaccid", node["userAccountID"].textValue)
	}

	fun sendSms(programSettings: ViewContext, body: String) {
		runAsync {
			chooseDeviceForSms(programSettings, body)
		}
	}

	fun makeCall(number: String, programSettings: ViewContext) {
		runAsync {
			chooseDeviceForCall(programSettings, number)
		}
	}

	fun shareLocation(location: String, programSettings: ViewContext) {
		runAsync {
			chooseDeviceForLocation(programSettings, location)
		}
	}

	/**
	 * Runs the function synchronously on the calling thread and shows any exception in an error
	 * dialog instead of passing it on.
	 */
	private fun runAsync(function: () -> Unit) {
		try {
			function()
		}
		catch (ex: Exception) {
			DialogUtils.showError(ex)
		}
	}

	/**
	 * No devices opens the connected-devices dialog and drops the action, one device is used
	 * directly, and several are offered in a choice dialog.
	 */
	private fun chooseDevice(programSettings: ViewContext, callback: (ConnectedDevice) -> Unit) {
		val devices = getConnectedDevices()

		if (devices.isEmpty()) {
			DialogUtils.openDialog("Connected devices", "/com/prilelia/desktop/controller/connecteddevicesviewcontroller.fxml", programSettings, true)
		}
		else if (devices.size == 1) {
			callback(devices[0])
		}
		else {
			// A sorted copy leaves the cached order untouched, and the dialog names come from this
			// same copy so a choice index maps back correctly. For example, Tablet, Phone becomes
			// Phone, Tablet, and choice 0 sends to Phone.
			val devicesList = ArrayList(getConnectedDevices())

			if (devicesList.size > 1) {
				devicesList.sortWith(ConnectedDeviceNameComparator())
			}

			val choiceCallback = ChoiceCallback { choice -> callback(devicesList[choice]) }
			DialogUtils.showChoiceDialog(choiceCallback, *devicesList.map { it.name }.toTypedArray())
		}
	}

	/**
	 * The six-argument callers resolve here, since Kotlin prefers the overload that needs no
	 * defaults; note that the push title and body come before the pop-up title and message. Only
	 * iOS devices get a visible push text and the default sound, while the others get just the
	 * data map.
	 */
	private fun sendToDevice(device: ConnectedDevice?, data: Map<String, String>, notificationTitle: String?, notificationMessage: String?, title: String?, message: String?) {
		if (device?.deviceType == ConnectedDevice.DeviceType.IOS) {
			sendToDevice(device, data, title, message, notificationTitle, notificationMessage, "default")
		}
		else {
			sendToDevice(device, data, title, message)
		}
	}

	/**
	 * The push's visible fields stay null unless given; title and message are passed on for the
	 * desktop pop-up.
	 */
	private fun sendToDevice(device: ConnectedDevice?, data: Map<String, String>, title: String?, message: String?, notificationTitle: String? = null, notificationMessage: String? = null, notificationSound: String? = null) {
		val notification = buildNotification(device, data)
		notification.title = notificationTitle
		notification.body = notificationMessage
		notification.sound = notificationSound

		sendNotification(notification, title, message)
	}

	private fun buildNotification(device: ConnectedDevice?, data: Map<String, String>): SendNotification {
		val notification = SendNotification()
		// Read straight from the property rather than through getAccountId, so no account is
		// created here.
		notification.userAccountID = PropertyUtils.getProperty("cgsaccid")
		notification.notificationID = device?.notificationID
		notification.data = data
		return notification
	}

	fun getConnectedDevices(): ObservableListWrapper<ConnectedDevice> {
		return connectedDevices.value
	}

	/**
	 * A missing device array becomes an empty list, and a NotFoundException is shown and also
	 * gives an empty list; other exceptions are not caught here.
	 */
	fun downloadConnectedDevices(): List<ConnectedDevice> {
		try {
			return HttpHelper.fetchJson("$baseUrl/AppServer/cg/devices", mapOf("userAccountID" to PropertyUtils.getProperty("cgsaccid")), ListConnectedDevices::class.java, emptyMap()).devices ?: Collections.emptyList()
		}
		catch (ex: NotFoundException) {
			DialogUtils.showError("Download Connected Devices", ex)

			return Collections.emptyList()
		}
	}

	/**
	 * Sends one request per device using its notificationID; the cached device list is not
	 * changed.
	 */
	fun removeDevices(devices: List<ConnectedDevice>) {
		for (device in devices) {
			val url = "$baseUrl/AppServer/cg/device"
			HttpHelper.fetchWithParams(url, mapOf(
					"userAccountID" to PropertyUtils.getProperty("cgsaccid"),
					"notificationID" to device.notificationID
			))
		}
	}

	/**
	 * getAccountId may create the account over the network, so it runs on an I/O thread, and the
	 * browser or error dialog then opens on the JavaFX thread.
	 */
	fun openAccountPageAsync(resources: ResourceBundle) {
		Single.fromCallable {
			getAccountId()
		}
				.subscribeOn(Schedulers.io())
				.observeOn(JavaFxScheduler.platform())
				.subscribe(BiConsumer { accountId, error ->
					if (error == null) {
						Browser.openURLWithSystemBrowser(URI.create(buildAccountUrl(accountId)))
					}
					else {
						DialogUtils.showError("Open Account", error)
					}
				})
	}

	/**
	 * Blocking form of openAccountPageAsync: the id lookup runs on the caller's thread and
	 * exceptions propagate.
	 */
	fun openAccountInBrowser(resources: ResourceBundle) {
		val accountId = getAccountId()
		Browser.openURLWithSystemBrowser(URI.create(buildAccountUrl(accountId)))
	}

	private fun buildAccountUrl(accountId: String?): String {
		// Encodes the id as a form value, so a b+c becomes a+b%2Bc.
		val accountUrlAfterEncode = URLEncoder.encode(accountId, "utf-8")
		return "$baseUrl/AppServer/#/viewaccount?account=${accountUrlAfterEncode}"
	}

	private fun showNotification(title: String, message: String) {
		Notifications.create()
				.title(title)
				.text(message)
				.darkStyle()
				.position(Pos.CENTER)
				.showInformation()
	}

	/**
	 * The data map is what the device acts on. The first bundle string and the body become the
	 * push text on iOS, and the other two become the desktop pop-up.
	 */
	private fun sendSmsToDevice(body: String, programSettings: ViewContext, device: ConnectedDevice) {
		val data = mapOf("action" to "sendsms", "body" to body)

		sendToDevice(device, data, programSettings.bundle.getString("sendassms"), body,
				programSettings.bundle.getString("titlesendsms"),
				programSettings.bundle.getString("msgsendsms"))
	}
	private fun chooseDeviceForSms(programSettings: ViewContext, body: String) {
		chooseDevice(programSettings) {
			device -> sendSmsToDevice(body, programSettings, device)
		}
	}

	private fun callOnDevice(phoneNumber: String, programSettings: ViewContext, device: ConnectedDevice?) {
		val data = mapOf("action" to "call", "phonenumber" to phoneNumber)

		sendToDevice(device, data, programSettings.bundle.getString("call"), phoneNumber,
				programSettings.bundle.getString("titlesendcall"),
				programSettings.bundle.getString("msgsendcall"))
	}
	private fun chooseDeviceForCall(programSettings: ViewContext, phoneNumber: String) {
		chooseDevice(programSettings) {
			device -> callOnDevice(phoneNumber, programSettings, device)
		}
	}

	private fun shareLocationToDevice(location: String, programSettings: ViewContext, device: ConnectedDevice?) {
		val data = mapOf("action" to "openlocation", "location" to location)

		sendToDevice(device, data, programSettings.bundle.getString("edit_location"), location,
				programSettings.bundle.getString("titlesendlocation"),
				programSettings.bundle.getString("msgsendlocation"))
	}
	private fun chooseDeviceForLocation(programSettings: ViewContext, location: String) {
		chooseDevice(programSettings) { device -> shareLocationToDevice(location, programSettings, device) }
	}

	/**
	 * The ArrayList copy gives the wrapper a mutable list.
	 */
	private fun createConnectedDevices(): ObservableListWrapper<ConnectedDevice> {
		return ObservableListWrapper(ArrayList(downloadConnectedDevices()))
	}
}
