/*
 * Renders each Contact row of a ListView. The row text follows the integer contactsnameformat
 * preference. When contactsshowphotos is on, a 40x40 placeholder graphic is set at once, and the
 * real photo is fetched on the background executor and swapped in on the JavaFX thread. Empty rows
 * are cleared because list cells are reused for other items.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.PropertyUtils
import javafx.application.Platform
import javafx.scene.control.ListCell
import javafx.scene.image.ImageView
import org.apache.commons.lang.StringUtils

/**
 * Contact list cell. Formats each entry in the list box according to
 * user preferences and displays the contact photo in a [ListCell].
 */
internal class ContactListCell : ListCell<Contact>() {
	override fun updateItem(item: Contact?, empty: Boolean) {
		super.updateItem(item, empty)
		if (!empty && item != null) {
			// Format 1 shows "given family" and format 2 shows "family, given"; 0 or any other
			// value shows the display name, or the title when that is blank.
			when (PropertyUtils.getIntegerProperty("contactsnameformat", 0)) {
				1 -> {
					if (StringUtils.isBlank(item.givenName) && StringUtils.isBlank(item.familyName)) {
						text = StringUtils.defaultIfBlank(item.displayName, item.title)
					} else {
						text = StringUtils.defaultString(item.givenName) + " " + StringUtils.defaultString(item.familyName)
					}
				}
				2 -> {
					if (StringUtils.isBlank(item.givenName) && StringUtils.isBlank(item.familyName)) {
						text = StringUtils.defaultIfBlank(item.displayName, item.title)
					} else {
						// A missing part becomes an empty string, so a given name of Ann with no
						// family name shows as ", Ann".
						text = StringUtils.defaultString(item.familyName) + ", " + StringUtils.defaultString(item.givenName)
					}
				}
				else -> {
					text = StringUtils.defaultIfBlank(item.displayName, item.title)
				}
			}

			if (PropertyUtils.getBooleanProperty("contactsshowphotos", true)) {
				// Requires the contact repository to be initialized.
				ContactRepository.getInstance()!!
				val imageView = ImageView(ContactRepository.getUnknownPersonImage())
				imageView.fitWidth = 40.0
				imageView.fitHeight = 40.0
				graphicTextGap = 10.0
				DialogUtils.styleImageView(imageView)
				imageView.isSmooth = true
				setGraphic(imageView)

				// Scene nodes may only be changed on the JavaFX thread, so the fetched image is
				// set through runLater; if no image is found, the placeholder stays.
				CalendarData.backgroundExecutor.submit {
					ContactRepository.getInstance()!!
					val image = ContactRepository.getContactImage(item)
					if (image != null) {
						Platform.runLater {
							imageView.image = image
						}
					}
				}
			}

		} else {
			text = null
			graphic = null
		}
	}
}
