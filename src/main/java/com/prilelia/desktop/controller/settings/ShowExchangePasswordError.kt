/*
 * Shows an error text in a label and closes the window that holds it. A null error leaves the
 * label empty.
 */
package com.prilelia.desktop.controller.settings

import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label

/**
 * Tells that the Exchange login failed, with the server's message.
 */
class ShowExchangePasswordError : Initializable {

    @FXML lateinit var labelError: Label

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    fun setError(error: String?) {
        labelError.text = error ?: ""
    }

    fun onClose() {
        // This reaches the window through the label's scene, so the label must be shown in a
        // window when this is called.
        labelError.scene.window.hide()
    }
}
