/*
 * Shows one customer notification as a row whose controls come from an FXML layout: the contact
 * image, the minutes, the receiver's phone and the message with its keywords replaced using the
 * settings and the given event. init reads the @FXML fields, so they must already be injected when
 * it runs. Clicking the image searches contacts by the notification's contact name and opens a
 * pop-over with the details of each match.
 */
package com.prilelia.desktop.view.detail

import com.prilelia.desktop.model.db.CustomerNotification
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.network.contacts.ContactDatabaseObjectsCache
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.view.contacts.ContactDetailsView
import com.prilelia.desktop.view.custom.BaseControlVBox
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.fxml.FXML
import javafx.scene.image.ImageView
import javafx.scene.control.Label
import org.controlsfx.control.PopOver

class CustomerNotificationDisplayRow(
        val customerNotification: CustomerNotification,
        val programSettings: ViewContext,
        event: SimpleEvent
):
        BaseControlVBox(programSettings.bundle) {

    init {
        // The image is only looked up when a contact name is set; the lookup uses both that name
        // and the receiver's number.
        customerNotification.contactName?.let {
            imageViewContact.image = ContactRepository.getInstance()!!
                    .findContactImageForPhone(it, customerNotification.receiver)
        }
        DialogUtils.styleImageView(imageViewContact)

        labelMinutes.text = customerNotification.minutes.toString()
        labelPhone.text = customerNotification.receiver
        labelMsg.text = customerNotification.getMessageWithReplacedKeywords(programSettings.settings, event)
    }

    @FXML
    lateinit var imageViewContact: ImageView

    @FXML
    lateinit var labelMinutes: Label

    @FXML
    lateinit var labelPhone: Label

    @FXML
    lateinit var labelMsg: Label

    /**
     * Resource path of the layout that defines the injected controls.
     */
    override fun getXMLFilename(): String? = "/com/prilelia/desktop/controller/customernotificationdisplayrow.fxml"

    fun onImageClicked() {
        customerNotification.contactName?.let {
            // Remote sources are searched only when needed; each match opens its own new pop-over
            // anchored at this row, so several matches give several pop-overs.
            for (entry in ContactRepository.getInstance()!!
                    .searchContacts(it, ContactDatabaseObjectsCache.IncludeRemoteSources.ONLY_IF_NECESSARY)) {
                val dialog: PopOver = DialogUtils.createPopOver()
                dialog.contentNode = ContactDetailsView(entry, programSettings)
                if (!dialog.isShowing) {
                    dialog.show(this)
                }
            }
        }
    }
}
