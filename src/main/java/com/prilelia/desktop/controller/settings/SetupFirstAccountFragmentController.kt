/*
 * Controls the first setup page, where three radio buttons each reveal a pane of fields. Bindings
 * made in initialize tie each pane's visibility and layout space to its radio button, so no code
 * toggles them by hand. The CalDAV part works through an embedded SetupCalDAVAccountController
 * subclass. The combo box pushes the chosen account options into it, and its onCloseWindow runs
 * the action given to setOnCloseAction. setProgramSettings passes the context on to that
 * controller.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.SetupCalDAVAccountController
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.PasswordField
import javafx.scene.control.RadioButton
import javafx.scene.control.TextField
import javafx.scene.layout.Pane

/**
 * The first page of the setup: a Google, Exchange or CalDAV account. Each choice shows its own
 * fields; the setup reads them when going on.
 */
class SetupFirstAccountFragmentController : Initializable {

    @FXML lateinit var radioGoogle: RadioButton
    @FXML lateinit var radioExchange: RadioButton
    @FXML lateinit var radioCalDAV: RadioButton

    @FXML lateinit var paneGoogle: Pane
    @FXML lateinit var checkGoogleCalendars: CheckBox
    @FXML lateinit var checkGoogleTasks: CheckBox
    @FXML lateinit var checkGoogleContacts: CheckBox
    @FXML lateinit var checkGoogleEmails: CheckBox
    @FXML lateinit var checkGoogleAttachments: CheckBox

    @FXML lateinit var paneExchange: Pane
    @FXML lateinit var tfUsernameExchange: TextField
    @FXML lateinit var tfPasswordExchange: PasswordField
    @FXML lateinit var checkManualServerExchange: CheckBox
    @FXML lateinit var tfServerURL: TextField

    @FXML lateinit var paneCalDAV: Pane
    @FXML lateinit var comboBoxAccountType: ComboBox<SetupCalDAVAccountController.AccountOptions>
    @FXML lateinit var tfUsernameCalDAV: TextField
    @FXML lateinit var tfPasswordCalDAV: PasswordField
    @FXML lateinit var tfCalDAVURL: TextField
    @FXML lateinit var checkIgnoreSSLHostErrors: CheckBox

    /**
     * Null until setOnCloseAction is called. Until then, onCloseWindow does nothing.
     */
    private var onCloseAction: (() -> Unit)? = null

    /** Checks and creates the CalDAV account; its success goes on with the close action. */
    val setupCalDAVAccountController: SetupCalDAVAccountController = object : SetupCalDAVAccountController() {
        override fun onCloseWindow() {
            onCloseAction?.invoke()
        }
    }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        for ((radio, pane) in listOf(radioGoogle to paneGoogle, radioExchange to paneExchange, radioCalDAV to paneCalDAV)) {
            pane.visibleProperty().bind(radio.selectedProperty())
            // With managed bound to visible, a hidden pane takes no layout space, so only the
            // selected pane occupies the page.
            pane.managedProperty().bind(pane.visibleProperty())
        }
        // The server URL field can be edited only while the manual server box is checked.
        tfServerURL.disableProperty().bind(checkManualServerExchange.selectedProperty().not())

        // The combo offers every AccountOptions value except CARDDAV and ICLOUD_CARDDAV.
        comboBoxAccountType.items.setAll(SetupCalDAVAccountController.AccountOptions.values()
                .filter { it != SetupCalDAVAccountController.AccountOptions.CARDDAV && it != SetupCalDAVAccountController.AccountOptions.ICLOUD_CARDDAV })
        comboBoxAccountType.cellFactory = AccountOptionsCellFactory()
        comboBoxAccountType.converter = AccountOptionsConverter()
        // The listener is added before the selection below, so the initial CALDAV choice already
        // reaches the controller and fills the URL field.
        comboBoxAccountType.selectionModel.selectedItemProperty().addListener { _, _, options ->
            if (options != null) {
                setupCalDAVAccountController.setAccountOptions(options)
                // Choosing another type overwrites any URL the user typed with that type's
                // default.
                tfCalDAVURL.text = options.defaultUrl
            }
        }
        comboBoxAccountType.selectionModel.select(SetupCalDAVAccountController.AccountOptions.CALDAV)
    }

    fun setProgramSettings(context: ViewContext) {
        setupCalDAVAccountController.setProgramSettings(context)
    }

    fun setOnCloseAction(action: () -> Unit) {
        onCloseAction = action
    }
}
