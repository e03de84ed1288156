/*
 * Shows a popup that lists the sender and subject of one mail message and closes the window that
 * holds it. FXML injects vBoxEmail, so setEmail can run only after loading. The view context is
 * stored in a ProgramSettingsHolder and read back through getProgramSettings.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label
import javafx.scene.layout.VBox
import javafx.scene.text.Font
import javafx.scene.text.FontWeight
import java.net.URL
import java.util.ResourceBundle

class NewEmailAlertDialog : ProgramSettingsAware2, Initializable {
    private val programSettingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var vBoxEmail: VBox

    override fun initialize(location: URL?, resources: ResourceBundle?) {

    }

    /**
     * Appends rather than replaces, so each call adds another sender line and subject line below
     * any earlier ones.
     */
    fun setEmail(mailMessage: MailMessage) {
        val labelFrom = Label(MailUtils.formatAddresses(mailMessage.mailFrom))
        vBoxEmail.children.add(labelFrom)

        val labelSubject = Label(mailMessage.subject)
        // Only the subject gets the bold 16-point font, which sets it apart from the plain sender
        // line above.
        labelSubject.font = Font.font("Helvetica", FontWeight.BOLD, 16.0)
        vBoxEmail.children.add(labelSubject)
    }

    fun onClose(actionEvent: ActionEvent) {
        // Reaches the window through the box's scene, so it only works while the box sits in a
        // shown scene.
        vBoxEmail.scene.window.hide()
    }

    override fun setProgramSettings(programSettings: ViewContext) {
        programSettingsHolder.programSettings = programSettings
    }

    fun getProgramSettings(): ViewContext {
        return programSettingsHolder.programSettings
    }
}
