/*
 * Drives the connected-devices dialog. It shows a QR code built from the stored cgsaccid property,
 * lists devices downloaded through ServerClient, and lets the user remove devices or send a test
 * notification. initialize binds the buttons and panels to the list's selection and contents,
 * restyles the layout for the modern theme, and then either uses the existing account id or first
 * creates one on a background thread. Network loads run on plain threads and hand their results to
 * the FX thread through Platform.runLater, and onReload is the single path that fills the list.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.SceneStyler
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.json.ConnectedDevice
import com.prilelia.desktop.model.json.SendNotification
import com.prilelia.desktop.network.calengooserver.ServerClient
import com.prilelia.desktop.persistency.PropertyUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.net.URL
import java.text.DateFormat
import java.util.Locale
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.embed.swing.SwingFXUtils
import javafx.event.ActionEvent
import javafx.fxml.Initializable
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.MenuItem
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.ToolBar
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.controlsfx.control.Notifications
import unnamed.StageWindow

class ConnectedDevicesViewController : Initializable {

	lateinit var listViewConnectedDevices: ListView<ConnectedDevice>

	lateinit var buttonRemove: Button

	lateinit var imageViewQRCode: ImageView

	lateinit var progressIndicatorListView: ProgressIndicator

	lateinit var buttonTest: Button

	lateinit var progressIndicatorCode: ProgressIndicator

	lateinit var vBoxListDevices: VBox

	lateinit var buttonDoneScanning: Button

	private lateinit var messages: ResourceBundle

	override fun initialize(location: URL?, resources: ResourceBundle) {
		this.messages = resources
		// Remove and Test stay disabled until at least one device is selected.
		buttonRemove.disableProperty().bind(Bindings.isEmpty(listViewConnectedDevices.selectionModel.selectedItems))
		buttonTest.disableProperty().bind(Bindings.isEmpty(listViewConnectedDevices.selectionModel.selectedItems))
		// Managed follows visible, so a hidden node gives up its layout space. The device list and
		// the Done Scanning button trade places depending on whether any devices are loaded.
		vBoxListDevices.managedProperty().bind(vBoxListDevices.visibleProperty())
		vBoxListDevices.visibleProperty().bind(Bindings.isNotEmpty(listViewConnectedDevices.items))
		buttonDoneScanning.managedProperty().bind(buttonDoneScanning.visibleProperty())
		buttonDoneScanning.visibleProperty().bind(Bindings.isEmpty(listViewConnectedDevices.items))
		buttonDoneScanning.alignment = Pos.CENTER
		listViewConnectedDevices.cellFactory = DeviceCellFactory(this)

		// This branch finds nodes by their position in the layout. It expects the list's parent to
		// be an HBox, the QR image to sit in a StackPane inside a VBox, and the first child of
		// each panel to be a Label. A different layout throws ClassCastException.
		if (SceneStyler.isModernTheme()) {
			val deviceSplit = (vBoxListDevices.parent as HBox).also { it.styleClass.add("connected-devices") }
			deviceSplit.spacing = 0.0

			val qrPane = imageViewQRCode.parent as StackPane
			val leftPanel = qrPane.parent as VBox
			HBox.setMargin(leftPanel, Insets.EMPTY)
			HBox.setHgrow(leftPanel, Priority.NEVER)
			leftPanel.minWidth = 320.0
			leftPanel.prefWidth = 320.0
			leftPanel.maxWidth = 320.0
			leftPanel.spacing = 16.0
			leftPanel.padding = Insets(24.0)
			leftPanel.alignment = Pos.TOP_CENTER
			leftPanel.styleClass.add("devices-left")

			val instruction = leftPanel.children[0] as Label
			// The instruction is replaced only when the bundle has the key; otherwise the text
			// from the layout stays.
			if (messages.containsKey("connectphoneinstruction")) {
				instruction.text = messages.getString("connectphoneinstruction")
			}
			instruction.minHeight = Region.USE_PREF_SIZE

			imageViewQRCode.fitWidth = 220.0
			imageViewQRCode.fitHeight = 220.0
			qrPane.padding = Insets(14.0)
			qrPane.maxWidth = Region.USE_PREF_SIZE
			qrPane.styleClass.add("qr-card")

			buttonDoneScanning.styleClass.setAll("button", "primary-button")

			// The privacy row is inserted directly below the QR card, and only when the bundle
			// holds a non-empty message.
			if (messages.containsKey("connectphoneprivacy") &&
				messages.getString("connectphoneprivacy").isNotEmpty()
			) {
				val privacy = Label(messages.getString("connectphoneprivacy")).apply {
					isWrapText = true
					minHeight = Region.USE_PREF_SIZE
					styleClass.add("devices-privacy")
					HBox.setHgrow(this, Priority.ALWAYS)
				}
				val privacyRow = HBox(
					10.0,
					StageWindow.createModernIcon("M12 22s8-4 8-10V5l-8-3-8 3v7c0 6 8 10 8 10z", 18.0),
					privacy
				).apply { alignment = Pos.TOP_LEFT }
				val qrIndex = leftPanel.children.indexOf(qrPane)
				leftPanel.children.add(qrIndex + 1, privacyRow)
			}

			vBoxListDevices.padding = Insets(24.0)
			vBoxListDevices.spacing = 14.0

			val listHeader = vBoxListDevices.children[0] as Label
			listHeader.padding = Insets.EMPTY
			listHeader.styleClass.add("devices-heading")
			// Strips a trailing colon and any spaces around it, so "Devices: " becomes "Devices".
			listHeader.text = listHeader.text.replace(Regex("\\s*:\\s*$"), "")

			val countBadge = Label().apply {
				// Bound to the item count, so the badge updates whenever onReload replaces the
				// items.
				textProperty().bind(Bindings.size(listViewConnectedDevices.items).asString())
				styleClass.add("devices-count")
			}
			vBoxListDevices.children.remove(listHeader)
			val headerRow = HBox(10.0, listHeader, countBadge).apply { alignment = Pos.BASELINE_LEFT }
			vBoxListDevices.children.add(0, headerRow)

			listViewConnectedDevices.styleClass.add("devices-list")

			(vBoxListDevices.lookup(".tool-bar") as ToolBar?)?.let { toolBar ->
				toolBar.styleClass.add("devices-footer")
				(toolBar.items[0] as Button).apply {
					graphic = StageWindow.createModernIcon("M21 12a9 9 0 1 1-3-6.7L21 8 M21 3v5h-5", 16.0)
					graphicTextGap = 8.0
				}
				// Keeps the items at index 0 and 2, drops index 1 and appends the remove and test
				// buttons, so the toolbar needs at least three items.
				val separator = toolBar.items[2]
				toolBar.items.setAll(toolBar.items[0], separator, buttonRemove, buttonTest)
			}

			buttonRemove.graphic = StageWindow.createModernIcon(
				"M3 6h18 M19 6v14a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V6 M8 6V4a2 2 0 0 1 2-2h4a2 2 0 0 1 2 2v2 M10 11v6 M14 11v6",
				16.0
			)
			buttonRemove.graphicTextGap = 8.0
			buttonRemove.styleClass.add("danger-button")
		}

		// With an existing account id the code is drawn at once; otherwise an account is created
		// first.
		if (PropertyUtils.hasProperty("cgsaccid")) {
			imageViewQRCode.image = createQrCodeImage()


			val contextMenu = ContextMenu().apply {
				items.add(MenuItem(messages.getString("copytoclipboard")).apply {
					setOnAction {
						// The clipboard gets the URL-encoded id, not the "PrileLiaID: " QR
						// payload.
						DialogUtils.copyToClipboard(Utils.urlEncode(PropertyUtils.getProperty("cgsaccid")))
					}
				})
			}
			DialogUtils.installContextMenu(imageViewQRCode, contextMenu)

			onReload(null)
		} else {
			// Create a new ID
			progressIndicatorCode.progress = -1.0
			progressIndicatorCode.isVisible = true
			Thread {
				try {
					val prileLiaServerClient = ServerClient
					prileLiaServerClient.createAccount()
					// The QR image is built on the FX thread only after createAccount has
					// returned.
					Platform.runLater {
						imageViewQRCode.image = createQrCodeImage()

						onReload(null)
					}
				} catch (e: Exception) {
					e.printStackTrace()
					DialogUtils.showError("Account", e)
				} finally {
					Platform.runLater {
						progressIndicatorCode.isVisible = false
					}
				}
			}.start()
		}
	}

	/**
	 * Reloads the list.
	 */
	fun onReload(event: ActionEvent?) {
		// Each call starts a new thread. The download replaces the shared ServerClient device list
		// off the FX thread, and the list view then copies that list on the FX thread.
		progressIndicatorListView.progress = -1.0
		progressIndicatorListView.isVisible = true
		Thread {
			try {
				val prileLiaServerClient = ServerClient
				val connectedDevices = prileLiaServerClient.downloadConnectedDevices()
				ServerClient.getConnectedDevices().setAll(connectedDevices)
				Platform.runLater {
					listViewConnectedDevices.items.setAll(ServerClient.getConnectedDevices())
				}
			} catch (e: Exception) {
				e.printStackTrace()
				DialogUtils.showError("Load Devices", e)
			} finally {
				Platform.runLater {
					progressIndicatorListView.isVisible = false
				}
			}
		}.start()
	}

	fun onRemove(actionEvent: ActionEvent) {
		try {
			val prileLiaServerClient = ServerClient
			// The removal request runs on the FX thread, and the reload that follows runs in the
			// background.
			prileLiaServerClient.removeDevices(listViewConnectedDevices.selectionModel.selectedItems)
			onReload(actionEvent)
		} catch (e: Exception) {
			e.printStackTrace()
			DialogUtils.showError("Remove Device", e)
		}
	}

	fun onTest(actionEvent: ActionEvent) {
		val prileLiaServerClient = ServerClient
		// With nothing selected the notification id would be null; the disable binding on
		// buttonTest keeps the UI from reaching that case.
		val selectedConnectedDevice = listViewConnectedDevices.selectionModel.selectedItem
		val message = "Test"
		val title = "PrileLia Desktop"

		val sendNotification = SendNotification()
		sendNotification.userAccountID = PropertyUtils.getProperty("cgsaccid")
		sendNotification.notificationID = selectedConnectedDevice?.notificationID
		sendNotification.title = title
		sendNotification.body = message
		sendNotification.sound = "default"
		sendNotification.priority = "high"

		prileLiaServerClient.sendNotification(sendNotification)

		// The toast appears once sendNotification returns without throwing.
		Notifications.create().text(messages.getString("testmessagesenttodevice"))
			.position(Pos.CENTER).darkStyle().showInformation()
	}

	fun onDoneScanning(actionEvent: ActionEvent) {
		onReload(actionEvent)
	}

	/**
	 * Builds the graphic shown for a connected device in the list.
	 */
	fun createDeviceNode(device: ConnectedDevice): Node {
		// A missing name becomes empty, which gives the phone icon and an empty name label.
		val name = device.name ?: ""
		// tablets and phones get different icons
		val isTablet = name.lowercase(Locale.getDefault()).contains("ipad") ||
				name.lowercase(Locale.getDefault()).contains("tablet")
		val icon = StackPane(
			StageWindow.createModernIcon(
				if (isTablet)
					"M6 2.5h12a2 2 0 0 1 2 2v15a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2v-15a2 2 0 0 1 2-2z M11 18.5h2"
				else
					"M7 2h10a2 2 0 0 1 2 2v16a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2z M12 18h.01",
				20.0
			)
		)
		icon.styleClass.add("device-icon")
		// Min, preferred and max sizes are all 36, so the icon box never stretches or shrinks.
		icon.setMinSize(36.0, 36.0)
		icon.setPrefSize(36.0, 36.0)
		icon.setMaxSize(36.0, 36.0)

		val nameLabel = Label(name)
		nameLabel.styleClass.add("device-name")
		val dateLabel = Label(
			device.creationDate?.let {
				DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it)
			} ?: ""
		)
		dateLabel.styleClass.add("device-date")

		val texts = VBox(2.0, nameLabel, dateLabel)
		texts.alignment = Pos.CENTER_LEFT
		val row = HBox(14.0, icon, texts)
		row.alignment = Pos.CENTER_LEFT
		// With fill height turned off, the icon and the texts keep their preferred heights instead
		// of stretching to the row.
		row.isFillHeight = false
		return row
	}

	companion object {
		/**
		 * The matrix is requested at the final pixel size, which is 220 in the modern theme and
		 * 300 otherwise. Each true cell becomes one black pixel on a white background.
		 */
		private fun createQrCodeImage(): Image {
			val writer = QRCodeWriter()
			val value = "PrileLiaID: " + PropertyUtils.getProperty("cgsaccid")

			val size = if (SceneStyler.isModernTheme()) 220 else 300
			var image: BufferedImage? = null
			try {
				val bitMatrix = writer.encode(value, BarcodeFormat.QR_CODE, size, size)
				image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
				image.createGraphics()

				val graphics = image.graphics as Graphics2D
				graphics.color = Color.WHITE
				graphics.fillRect(0, 0, size, size)
				graphics.color = Color.BLACK
				// i is the x column and j the y row, matching bitMatrix.get(x, y) and fillRect(i,
				// j).
				for (i in 0 until size) {
					for (j in 0 until size) {
						if (bitMatrix.get(i, j)) {
							graphics.fillRect(i, j, 1, 1)
						}
					}
				}
			} catch (e: WriterException) {
			}

			return SwingFXUtils.toFXImage(image, null)
		}
	}
}
