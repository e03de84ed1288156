/*
 * Controller for the link editing dialog. setData fills the text, the address and the web or email
 * choice, and stores the listener. onSave closes the window and passes the trimmed text, the
 * trimmed address and the email flag to that listener, while onCancel only closes it.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.MailUtils
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.RadioButton
import javafx.scene.control.TextField
import org.apache.commons.lang.StringUtils
import java.net.URL
import java.util.ResourceBundle

class EditLinkController: Initializable {

    @FXML lateinit var tfText: TextField
    @FXML lateinit var tfAddress: TextField
    @FXML lateinit var radioWeb: RadioButton
    @FXML lateinit var radioEmail: RadioButton

    /**
     * Stays null until setData is called, and in that case onSave only hides the window.
     */
    private var linkEditListener: MailActionListener2? = null

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        MailUtils.installKeyLogger(this.tfText)
        MailUtils.installKeyLogger(this.tfAddress)
        // Deferred so the focus request runs after the FXML load has finished.
        Platform.runLater { tfText.requestFocus() }
    }

    fun setData(text: String, address: String, email: Boolean, linkEditListener: MailActionListener2) {
        tfText.text = text
        tfAddress.text = address
        radioWeb.isSelected = !email
        radioEmail.isSelected = email
        this.linkEditListener = linkEditListener
    }

    fun onCancel(actionEvent: ActionEvent) {
        tfText.scene.window.hide()
    }

    fun onSave(actionEvent: ActionEvent) {
        tfText.scene.window.hide()
        linkEditListener?.onMailAction(StringUtils.trim(tfText.text), StringUtils.trim(tfAddress.text), radioEmail.isSelected)
    }
}
