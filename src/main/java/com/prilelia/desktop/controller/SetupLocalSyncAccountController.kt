/*
 * Checks the two password fields on save and hands the password to runOnSave, which the opening
 * code sets; this controller stores nothing itself.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import java.util.function.Consumer
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.PasswordField

/**
 * Asks for the password with which the phone app signs in to the local sync account; runOnSave
 * creates the account with it.
 */
class SetupLocalSyncAccountController : ProgramSettingsAware2, Initializable {
    private val settingsHolder = ProgramSettingsHolder()

    /**
     * JvmField makes runOnSave a plain field, so Java code assigns a lambda to it directly.
     */
    @JvmField
    var runOnSave: Consumer<String>? = null

    @FXML lateinit var tfPassword: PasswordField
    @FXML lateinit var tfPasswordRepeat: PasswordField

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    override fun setProgramSettings(context: ViewContext) {
        settingsHolder.programSettings = context
    }

    fun onSave(event: ActionEvent?) {
        val password = tfPassword.text ?: ""
        val bundle = settingsHolder.programSettings.bundle
        // A blank entry, spaces only included, is refused, but an accepted password is passed on
        // untrimmed.
        if (password.isBlank()) {
            DialogUtils.showError(bundle.getString("enterpassword"))
            return
        }
        // Compared exactly: "abc" against "abc " does not match.
        if (password != tfPasswordRepeat.text) {
            DialogUtils.showError(bundle.getString("passwordsdonotmatch"))
            return
        }
        // The window hides after the consumer returns; without runOnSave, save only closes it.
        runOnSave?.accept(password)
        tfPassword.scene?.window?.hide()
    }

    fun onCancel(event: ActionEvent?) {
        tfPassword.scene.window.hide()
    }
}
