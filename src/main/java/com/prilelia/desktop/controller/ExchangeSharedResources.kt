/*
 * Base controller for a dialog in which the user adds shared mailbox calendars by email address,
 * leaving the Exchange service, the folder to check and the list refresh to subclasses. onAddEmail
 * passes the address to ExchangeCalendarUtils.checkSharedMailbox, whose callback
 * handleMailboxCheck either appends the address to the list on the JavaFX thread or shows a
 * localized error. Each row is drawn by a custom cell with a delete icon.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.CheckSharedMailboxResult
import com.prilelia.common.exchange.ExchangeCalendarUtils
import com.prilelia.common.exchange.ExchangeCalendarUtils.CheckSharedMailboxResultType
import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import org.apache.commons.lang.StringUtils

abstract class ExchangeSharedResources : ProgramSettingsAware2, Initializable {

    private val settingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var textFieldEmail: TextField

    @FXML
    lateinit var listViewSharedCalendars: ListView<DateUtils>

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // The factory gets this controller so each row's delete handler can reach the list.
        listViewSharedCalendars.setCellFactory { createCalendarCell(this) }
    }

    fun onAddEmail() {
        // Surrounding whitespace is trimmed, so an entry of only spaces counts as blank and no
        // lookup starts.
        val email = textFieldEmail.text.trim()
        if (StringUtils.isBlank(email)) {
            return
        }

        val service = getExchangeService()
        // The result arrives later through the callback, not as a return value.
        ExchangeCalendarUtils.checkSharedMailbox(service, email, { handleMailboxCheck(this, email, it) }, getFolderName())
    }

    protected abstract fun getFolderName(): WellKnownFolderName

    abstract fun refreshList()

    var emailAddresses: MutableList<String> = ArrayList<String>()

    protected abstract fun getExchangeService(): ExchangeService

    fun onClose() {
        textFieldEmail.scene.window.hide()
    }

    override fun setProgramSettings(programSettings: ViewContext) {
        settingsHolder.programSettings = programSettings
    }

    open val programSettings: ViewContext
        get() {
            return settingsHolder.programSettings
        }

    private fun createCalendarCell(resources: ExchangeSharedResources): ListCell<DateUtils> {
        return object : ListCell<DateUtils>() {
            public override fun updateItem(item: DateUtils?, empty: Boolean) {
                super.updateItem(item, empty)

                // Cells are reused, so an empty or null row must clear its graphic, or a recycled
                // cell would keep showing an earlier address.
                if (!empty && item != null) {
                    val deleteButton = EventFormatter.createSelectableIcon("minusbutton.png", null, 16)
                    // The !! throws if no icon is returned; the handler gets the controller and
                    // this row's item so a click can act on that entry.
                    deleteButton!!.onMouseClicked = RemoveSharedCalendarHandler<javafx.scene.input.MouseEvent>(resources, item)

                    val label = Label(item.displayText())
                    label.maxWidth = Double.MAX_VALUE

                    val box = HBox(5.0, deleteButton, label)
                    // Together with the unbounded max width, this lets the label take all the
                    // width left beside the icon.
                    HBox.setHgrow(label, Priority.ALWAYS)

                    box.alignment = Pos.CENTER
                    graphic = box
                } else {
                    graphic = null
                }
            }

        }
    }

    private fun addCalendar(resources: ExchangeSharedResources, email: String) {
        // refreshList runs after the item is added, so the subclass sees the new entry; the field
        // is then cleared for the next address.
        resources.listViewSharedCalendars.items.add(DateUtils(email))
        resources.refreshList()
        resources.textFieldEmail.clear()
    }


    private fun handleMailboxCheck(resources: ExchangeSharedResources, email: String, checkSharedMailboxResult: CheckSharedMailboxResult) {
        when (checkSharedMailboxResult.type) {
            // Platform.runLater moves the list change onto the JavaFX application thread.
            CheckSharedMailboxResultType.FOUND -> Platform.runLater {
                addCalendar(resources, email)
            }
            // The other results only show a bundle message; the entered text stays in the field.
            CheckSharedMailboxResultType.INVALID_EMAIL_FORMAT -> DialogUtils.showError(resources.programSettings.bundle.getString("invalidemailaddress"))
            CheckSharedMailboxResultType.NOT_FOUND -> DialogUtils.showError(resources.programSettings.bundle.getString("exchangemailboxnotfound"))
            CheckSharedMailboxResultType.ERROR -> DialogUtils.showError(resources.programSettings.bundle.getString("anerrorhasoccurred"))

        }
    }
}
