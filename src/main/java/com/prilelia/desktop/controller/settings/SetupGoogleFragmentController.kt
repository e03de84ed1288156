/*
 * Holds the injected check boxes for what a Google account syncs. initialize does nothing, so the
 * boxes start as the FXML sets them and are reachable only through the public fields.
 */
package com.prilelia.desktop.controller.settings

import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.CheckBox

/**
 * The choice of what a Google account syncs.
 */
class SetupGoogleFragmentController : Initializable {

    @FXML lateinit var checkGoogleCalendars: CheckBox
    @FXML lateinit var checkGoogleTasks: CheckBox
    @FXML lateinit var checkGoogleContacts: CheckBox
    @FXML lateinit var checkGoogleEmails: CheckBox
    @FXML lateinit var checkGoogleAttachments: CheckBox

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }
}
