/*
 * A row for editing one customer notification. The init block fills the injected FXML fields from
 * the reminder and sets up the time-unit combo box, a contact picker and autocompletion for the
 * message. Picking a contact updates the phone field and the image, and it writes the contact name
 * into the reminder right away. Reading customerNotification writes the field values back into the
 * same reminder object and returns it. The lateinit fields must already be injected when init
 * runs, or the first access throws.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.ChoiceCallback
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.Utils.Timerange
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.CustomerNotification
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.custom.BaseControlVBox
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Arrays
import java.util.ResourceBundle
import javafx.collections.FXCollections
import javafx.fxml.FXML
import javafx.scene.control.ComboBox
import javafx.scene.control.TextField
import javafx.scene.image.ImageView

class CustomerNotificationRow(
    val reminder: CustomerNotification,
    event: Event,
    calendarData: CalendarData,
    resources: ResourceBundle,
    programSettings: ViewContext
) : BaseControlVBox(programSettings.bundle) {

    @FXML
    lateinit var tfReminderMinutes: TextField
    @FXML
    lateinit var comboBoxTimeRange: ComboBox<Timerange>
    @FXML
    lateinit var tfPhone: TextField
    @FXML
    lateinit var tfMessage: TextField
    @FXML
    lateinit var imageViewContact: ImageView

    private val contactPicker: ContactPicker


    init {
        // The image is only looked up when a contact name is already stored; otherwise init sets
        // no image.
        val contactName = reminder.getContactName()
        if (contactName != null) {
            imageViewContact.setImage(ContactRepository.getInstance()!!
                .findContactImageForPhone(contactName, reminder.getReceiver())
            )
        }

        DialogUtils.styleImageView(imageViewContact)

        tfPhone.setText(reminder.getReceiver())

        // The stored value is shown as it is, which matches the unit fixed to MINUTES below; the
        // getter later multiplies the entry by the factor of the chosen unit.
        tfReminderMinutes.setText(java.lang.Integer.toString(reminder.getMinutes()))
        tfMessage.setText(reminder.getMessage())

        comboBoxTimeRange.setItems(
            FXCollections.observableList(
                Arrays.asList<Timerange>(
                    *arrayOf(
                        Timerange.MINUTES,
                        Timerange.HOURS,
                        Timerange.DAYS,
                        Timerange.WEEKS
                    )
                )
            )
        )

        val callback = Utils.createTimerangeCellFactory(resources)
        comboBoxTimeRange.setCellFactory(callback)
        // The button cell comes from the same factory, so the closed combo box renders its value
        // like the list items.
        comboBoxTimeRange.setButtonCell(callback.call(null))
        comboBoxTimeRange.setValue(Timerange.MINUTES)

        // Picker for contacts
        this.contactPicker = ContactPicker(
            tfPhone,
            programSettings
        ) { newValue: Contact? ->
            if (newValue != null) {
                val contact = newValue
                val phones = ContactRepository.getInstance()!!.contactPhoneNumbers.findByContact(contact)

                // Several numbers open a choice dialog, and the chosen index selects the phone.
                // With no numbers the phone field stays unchanged, but the image and name are
                // still updated.
                if (phones.size > 1) {
                    val choiceCallback = ChoiceCallback { choice ->
                        tfPhone.setText(phones[choice].text)
                    }
                    DialogUtils.showChoiceDialog(
                        choiceCallback,
                        *phones.map { it.text }.toTypedArray()
                    )
                } else if (phones.size == 1) {
                    tfPhone.setText(phones[0].text)
                }

                // Set profile image
                checkNotNull(ContactRepository.getInstance())
                imageViewContact.setImage(ContactRepository.getContactImage(contact))
                // This changes the reminder as soon as a contact is picked, not only when the
                // getter is read.
                reminder.setContactName(contact.displayName)
            }
        }

        // This passes the same 9 that the getter hands to startBackgroundTask.
        TextFieldAutoComplete(tfMessage, 9, resources)
    }

    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/customernotificationrow.fxml"
    }


    fun onImageClicked() {
        contactPicker.show()
    }

    /**
     * Writes the entered values into the reminder and returns it.
     */
    val customerNotification: CustomerNotification
        get() {
            reminder.setReceiver(tfPhone.getText())
            // An empty or non-numeric entry makes parseInt throw. For example, entering 2 with
            // HOURS selected stores 2 times ReminderRow.factorOf(HOURS), and Int multiplication
            // wraps on overflow.
            reminder.setMinutes(
                Integer.parseInt(tfReminderMinutes.getText()
                ) * ReminderRow.factorOf(comboBoxTimeRange.getValue())
            )
            reminder.setMessage(tfMessage.getText())

            // Each read of the property starts a new background task with the current message.
            PropertyUtils.startBackgroundTask(9, reminder.getMessage())
            return reminder
        }
}
