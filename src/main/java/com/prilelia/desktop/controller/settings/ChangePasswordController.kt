/*
 * Backs a dialog that shows a username and an editable password. The caller fills it through
 * setUsernamePassword and attaches listeners. onSave asks the optional check listener first, then
 * notifies the change listener and closes the window. onCancel only closes the window.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label
import javafx.scene.control.TextField

class ChangePasswordController : ProgramSettingsAware2, Initializable {

    private val model = ProgramSettingsHolder()
    val programSettings: ViewContext
        get() = model.programSettings

    override fun setProgramSettings(programSettings: ViewContext) {
        model.programSettings = programSettings
    }

    @FXML
    lateinit var labelUsername: Label
    @FXML
    lateinit var tfPassword: TextField

    var passwordChangedListener: PasswordChangedListener? = null
    var canSaveCheckListener: CanSaveCheckListener? = null

    fun setUsernamePassword(username: String, password: String) {
        labelUsername.text = username
        tfPassword.text = password
    }
    
    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // Nothing to initialize.
    }

    fun onSave(){
        val newPassword = tfPassword.text

        val canSaveCheckListener = canSaveCheckListener
        // With no check listener set, saving is always allowed. If the check rejects the password,
        // the dialog stays open with the entered text.
        if (canSaveCheckListener != null && !canSaveCheckListener.isCanSave(newPassword!!)) {
            return
        }

        passwordChangedListener?.onPasswordChanged(newPassword!!)

        // The window is reached through the label's scene, so the label must already be shown in a
        // window.
        labelUsername.scene.window.hide()
    }

    fun onCancel(){
        labelUsername.scene.window.hide()
    }

}
