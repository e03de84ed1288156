/*
 * Collects the Google sync choices from the embedded setup fragment and, when at least one is
 * ticked, hands a new Google account to GoogleMultiLoginController. Both buttons hide the window
 * first. Settings reach the login controller through a ProgramSettingsHolder that
 * setProgramSettings fills.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.controller.settings.SetupGoogleFragmentController
import com.prilelia.desktop.foundation.GoogleSyncOptions
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import java.net.URL
import java.util.ResourceBundle

class SetupGoogleAccountController: ProgramSettingsAware2, Initializable {

    private val settingsHolder = ProgramSettingsHolder()


    @FXML
    lateinit var labelHeaderGoogle: Label

    @FXML
    lateinit var setupGoogleFragmentController: SetupGoogleFragmentController

    @FXML
    lateinit var buttonBack: Button

    @FXML
    lateinit var buttonNext: Button

    /**
     * Optional callback; onNext wraps it in a lambda, so a null value simply does nothing after
     * the account is created.
     */
    var runAfterAccountCreated: Runnable? = null

    override fun initialize(location: URL?, resources: ResourceBundle) {
    }


    fun onPrev(actionEvent: ActionEvent) {
        labelHeaderGoogle.scene.window.hide()
    }

    fun onNext(actionEvent: ActionEvent) {
        labelHeaderGoogle.scene.window.hide()

        val account = Account()
        account.accountType = Account.AccountType.GOOGLE_CALENDAR
            val googleSyncOptions = GoogleSyncOptions(setupGoogleFragmentController.checkGoogleCalendars.isSelected,
            setupGoogleFragmentController.checkGoogleTasks.isSelected,
            setupGoogleFragmentController.checkGoogleContacts.isSelected,
            setupGoogleFragmentController.checkGoogleEmails.isSelected,
            setupGoogleFragmentController.checkGoogleAttachments.isSelected)
        // With no box ticked nothing further happens: the window is already hidden and no account
        // is created or stored.
        if (googleSyncOptions.isAnySelected()) {
            // The instance is not kept; the account, settings, callback, owner window and selected
            // options all go in through the constructor.
            GoogleMultiLoginController(
                account,
                getProgramSettings(),
                { runAfterAccountCreated?.run() },
                buttonNext.scene.window,
                googleSyncOptions,
                null)
        }
    }

    override fun setProgramSettings(programSettings: ViewContext) {
        settingsHolder.setProgramSettings(programSettings)
    }

    fun getProgramSettings(): ViewContext = settingsHolder.getProgramSettings()

}
