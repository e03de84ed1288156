package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.foundation.SceneStyler
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.view.custom.BaseControl
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.text.Font
import unnamed.StageWindow

/**
 * Contact view component. Can be used in combination with a [Contact] or an [Attendee].
 * If the mail address is not a known contact, the unknown person icon is shown.
 *
 * @property labelName Contact display name.
 * @property labelEmail Mail address of contact.
 * @property labelStatus Attendee status.
 * @property imageContact Contact image.
 * @property contact Contact object.
 */
public class ContactView : BaseControl {
	@FXML
	public lateinit var labelName: Label
	@FXML
	public lateinit var labelEmail: Label
	@FXML
	public lateinit var labelStatus: Label
	@FXML
	public lateinit var imageContact: ImageView

	/** Attendee whose mail address is shown, or null. */
	private var attendee: Attendee? = null

	/** Associated contact or null if none is known. */
	public var contact: Contact? = null
		private set

	/** True to use the modern style. */
	private val modernStyle: Boolean = SceneStyler.isModernTheme()

	/**
	 * @return Mail address of contact.
	 */
	public fun getEmail(): String? = attendee?.email

	/**
	 * Apply styles of the modern theme.
	 */
	private fun applyModernStyle() {
		styleClass.add("contact-view-modern")
		// The FXML root's first child must be an HBox; any other type fails this cast.
		val pane: HBox = children[0] as HBox
		pane.alignment = Pos.CENTER_LEFT
		// The clip circles built later use fitWidth, so this size gives a circle of radius 18
		// centred at (18, 18).
		imageContact.fitWidth = 36.0
		imageContact.fitHeight = 36.0
		StackPane.setMargin(imageContact, Insets.EMPTY)
		val vBox: VBox = labelName.parent as VBox
		HBox.setMargin(vBox, Insets(0.0, 15.0, 0.0, 12.0))

		labelEmail.styleClass.add("contact-email")
		labelName.font = Font.font("Roboto Medium", 15.0)
		// The status label moves from the text column into the row, so it sits after the name and
		// email.
		vBox.children.remove(labelStatus)
		labelStatus.styleClass.add("contact-status")
		labelStatus.graphicTextGap = 6.0
		pane.children.add(labelStatus)
	}

	override fun layoutChildren() {
		// In modern style only the first child is laid out: full width, at its preferred height
		// for that width.
		if (modernStyle && children.isNotEmpty()) {
			// Stretch the first child to fill the available width.
			val node: Node = children[0]
			node.resizeRelocate(0.0, 0.0, width, node.prefHeight(width))
		} else {
			super.layoutChildren()
		}
	}

	/**
	 * Hides status label.
	 */
	public fun hideStatus() {
		// With isManaged false the hidden label takes no space in the layout.
		labelStatus.isVisible = false
		labelStatus.isManaged = false
	}

	/**
	 * Loads data by mail address.
	 *
	 * @param attendee Attendee object.
	 * @param resourceBundle Dialog resourceBundle to use.
	 */
	public constructor(attendee: Attendee, resourceBundle: ResourceBundle) : super(resourceBundle) {
		// NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the minimum height follows the preferred
		// height.
		minHeight = Double.NEGATIVE_INFINITY

		// This must run first, because it moves labelStatus and sets the image size that the clip
		// below depends on.
		if (modernStyle) {
			applyModernStyle()
		}

		this.attendee = attendee
		val email: String? = attendee.email
		// The mail address stands in for the name until a matching contact is found.
		labelName.text = email
		labelEmail.isManaged = false
		labelEmail.isVisible = false
		// Requires the contact repository to be initialized.
		ContactRepository.getInstance()!!
		imageContact.image = ContactRepository.getUnknownPersonImage()
		imageContact.clip = Circle(imageContact.fitWidth / 2, imageContact.fitHeight / 2, imageContact.fitWidth / 2)
		// A null status is treated as NONE.
		val status: Attendee.StatusType = attendee.status ?: Attendee.StatusType.NONE
		if (modernStyle) {
			// Each status maps to SVG path data for createModernIcon and a style class; NONE maps
			// to neither.
			val (icon, style) = when (status) {
				Attendee.StatusType.NONE -> null to null
				Attendee.StatusType.ACCEPTED -> "M22 11.08V12a10 10 0 1 1-5.93-9.14 M22 4L12 14.01l-3-3" to "status-accepted"
				Attendee.StatusType.TENTATIVE -> "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20z M9.09 9a3 3 0 0 1 5.83 1c0 2-3 3-3 3 M12 17h.01" to "status-tentative"
				Attendee.StatusType.DECLINED -> "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20z M15 9l-6 6 M9 9l6 6" to "status-declined"
				Attendee.StatusType.INVITED -> "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20z M12 6v6l4 2" to "status-pending"
			}
			val translatedLabel: String? = status.getLabel(resourceBundle)
			// The status is hidden for NONE or when the bundle gives no label.
			if (icon != null && style != null && translatedLabel != null) {
				labelStatus.text = StringFormatter.formatLabel(translatedLabel)
				labelStatus.graphic = StageWindow.createModernIcon(icon, 18.0)
				labelStatus.styleClass.add(style)
			} else {
				hideStatus()
			}
		} else {
			when (status) {
				Attendee.StatusType.NONE, Attendee.StatusType.INVITED -> {}
				Attendee.StatusType.ACCEPTED -> labelStatus.textFill = Color.GREEN
				Attendee.StatusType.TENTATIVE -> labelStatus.textFill = Color.ORANGE
				Attendee.StatusType.DECLINED -> labelStatus.textFill = Color.RED
			}
			labelStatus.text = status.getLabel(resourceBundle)
		}

		// The lookup runs off the UI thread; only a found contact triggers a UI update, otherwise
		// the placeholder remains.
		CalendarData.backgroundExecutor.execute {
			val repository = ContactRepository.getInstance()!!
			this@ContactView.contact = repository.getContactForEmail(email!!)?.contact
			if (this@ContactView.contact != null) {
				 // The attendee's own address is passed, so it is shown instead of the contact's
				 // first address.
				 Platform.runLater { showContact(email) }
			}
		}
	}

	/**
	 * Loads data by contact.
	 *
	 * @param contact Contact
	 * @param resourceBundle Dialog resourceBundle to use.
	 */
	public constructor(contact: Contact, resourceBundle: ResourceBundle) : super(resourceBundle) {
		minHeight = Double.NEGATIVE_INFINITY

		if (modernStyle) {
			applyModernStyle()
		}
		this.contact = contact
		// A plain contact has no attendee status.
		labelStatus.isManaged = false
		labelStatus.isVisible = false
		showContact(null)
	}

	/**
	 * Loads data by linked name.
	 *
	 * @param linkedName Name of an account.
	 * @param programSettings Program settings to use.
	 */
	public constructor(linkedName: String, programSettings: ViewContext) : super(programSettings.bundle) {
		minHeight = Double.NEGATIVE_INFINITY

		if (modernStyle) {
			applyModernStyle()
		}
		// Only the name is set; the image and email keep their FXML defaults.
		labelName.text = linkedName
	}

	/**
	 * Updates contact information.
	 *
	 * @param email Mail address to use.
	 */
	private fun showContact(email: String?) {
		// Does nothing when no contact is set.
		val contact: Contact = this.contact ?: return
		labelName.text = contact.displayName
		// Without a given address, the contact's first stored address is used, or none.
		val address: String? = email ?: ContactRepository.getInstance()!!.getEmailsForContact(contact).let { if (it.isNotEmpty()) it[0].address else null }
		// In modern style an address that equals the display name, ignoring case, is hidden so the
		// same text isn't shown twice.
		if (address == null || (modernStyle && address.equals(contact.displayName, ignoreCase = true))) {
			labelEmail.isVisible = false
			labelEmail.isManaged = false
		} else {
			labelEmail.isVisible = true
			labelEmail.isManaged = true
			labelEmail.text = address
		}
		ContactRepository.getInstance()!!
		var image: Image? = ContactRepository.getContactImage(contact)
		// Contacts without a photo get the unknown person image.
		if (image == null) {
			ContactRepository.getInstance()!!
			image = ContactRepository.getUnknownPersonImage()
		}
		imageContact.image = image
		imageContact.clip = Circle(imageContact.fitWidth / 2, imageContact.fitHeight / 2, imageContact.fitWidth / 2)
	}

	override fun getXMLFilename(): String = "/com/prilelia/desktop/controller/contactview.fxml"
}
