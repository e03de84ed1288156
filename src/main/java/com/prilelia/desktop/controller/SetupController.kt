/*
 * Runs a first-run setup wizard as a state machine over VisiblePane. onNext and onPrev change the
 * current step, and updateVisiblePanes works out from that step which panes, header and buttons
 * are shown, then locks Next for three seconds. The first step reads the account choices from
 * SetupFirstAccountFragmentController and takes one of three paths: a Google login built inside
 * paneGoogleLogin, an Exchange or CalDAV setup that gets listeners holding this controller, or a
 * direct move to the design step. Layout choice goes to chooseDesignController and theme choice to
 * a ThemePicker built on first use. setProgramSettings must run before onNext, because
 * getProgramSettings asserts the context is non-null.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.controller.settings.SetupFirstAccountFragmentController
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.GoogleSyncOptions
import com.prilelia.desktop.foundation.SceneStyler
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.foundation.TimerManager
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.VideoView
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.layout.FlowPane
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.scene.media.Media
import javafx.scene.text.Text
import kotlin.system.exitProcess
import unnamed.PrileLia

/**
 * Assistent zum Einrichten von Konten, Layout und Theme.
 */

class SetupController : ProgramSettingsAware2, Initializable {

    /**
     * Wizard steps in forward order are MACOS_GOOGLE, DESIGN, THEME, INTRODUCTION and
     * INTRODUCTION_EVENTS, with GOOGLE_LOGIN as a detour from the first step. showHeader decides
     * whether the logo header is shown and laid out, so both introduction steps lose the header.
     */
    enum class VisiblePane(val showHeader: Boolean) {
        MACOS_GOOGLE(true),
        GOOGLE_LOGIN(true),
        DESIGN(true),
        THEME(true),
        INTRODUCTION(false),
        INTRODUCTION_EVENTS(false)
    }

    @FXML
    lateinit var paneHeaderWithLogo: Pane

    @FXML
    lateinit var paneMacOS: Pane

    @FXML
    lateinit var labelHeaderMacOS: Label

    @FXML
    lateinit var checkMacCalendars: CheckBox

    @FXML
    lateinit var checkMacReminders: CheckBox

    @FXML
    lateinit var checkMacContacts: CheckBox

    @FXML
    lateinit var paneGoogle: Pane

    @FXML
    lateinit var labelHeaderGoogle: Label

    /**
     * Controller of the included account fragment. onNext reads its radio buttons, check boxes and
     * text fields, and setProgramSettings also passes the context to it.
     */
    @FXML
    lateinit var setupFirstAccountFragmentController: SetupFirstAccountFragmentController

    @FXML
    lateinit var paneGoogleLogin: Pane

    @FXML
    lateinit var paneDesign: Pane

    @FXML
    lateinit var labelHeaderDesign: Label

    @FXML
    lateinit var flowPaneLayouts: FlowPane

    @FXML
    lateinit var paneTheme: Pane

    @FXML
    lateinit var labelHeaderTheme: Label

    @FXML
    lateinit var labelThemeHelp: Label

    @FXML
    lateinit var flowPaneThemes: FlowPane

    @FXML
    lateinit var buttonBack: Button

    @FXML
    lateinit var buttonNext: Button

    @FXML
    lateinit var vBoxMacOSGoogle: VBox

    @FXML
    lateinit var paneIntroduction: Pane

    @FXML
    lateinit var videoView: VideoView

    @FXML
    lateinit var headlineLayout: Text

    @FXML
    lateinit var textLayout: Text

    @FXML
    lateinit var paneIntroductionEvents: Pane

    @FXML
    lateinit var videoViewEvents: VideoView

    @FXML
    lateinit var headlineEvents: Text

    @FXML
    lateinit var textEvents: Text

    /**
     * Proxy input area, shown only when the background check in updateProxyVisibility finds Google
     * unreachable.
     */
    @FXML
    lateinit var proxySetup: Pane

    /**
     * Set by setProgramSettings and read only through getProgramSettings, which throws while it is
     * still null.
     */
    private var programSettings: ViewContext? = null

    /**
     * Built here rather than injected by FXML, so initialize has to give it flowPaneLayouts and
     * resources, and the controller setter keeps it in sync.
     */
    val chooseDesignController = ChooseDesignController()

    lateinit var resources: ResourceBundle

    /**
     * The setter forwards every new value, null included, to chooseDesignController so both refer
     * to the same controller. The DESIGN step uses it to save the modular layout.
     */
    var controller: Controller? = null
        set(value) {
            field = value
            chooseDesignController.setController(value)
        }

    /**
     * Current step. The wizard starts at the account choice.
     */
    private var visiblePane = VisiblePane.MACOS_GOOGLE

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // Asserted non-null because every later button, label and help text is read from this
        // bundle.
        this.resources = resources!!
        updateVisiblePanes()
        // The reachability check runs off the FX thread so a slow network does not hold up
        // initialisation. Its result is posted back in updateProxyVisibility.
        Thread {
            updateProxyVisibility()
        }.start()
        // The pane is assigned before the delegate's initialize runs, since FXML does not inject
        // fields into this manually created controller.
        chooseDesignController.flowPaneLayouts = flowPaneLayouts
        chooseDesignController.initialize(location, resources)
        // If the halt flag is set by the end of initialisation, the process ends at once with exit
        // status 5.
        if (PrileLia.haltRequested) {
            exitProcess(5)
        }
    }

    /**
     * Recomputes every pane and button from visiblePane alone. Calling it twice for the same step
     * gives the same layout, but each call restarts the Next lock.
     */
    private fun updateVisiblePanes() {
        paneHeaderWithLogo.isVisible = visiblePane.showHeader
        // isManaged follows isVisible so the hidden header also gives up its space. Panes without
        // such a line keep their layout space while hidden.
        paneHeaderWithLogo.isManaged = paneHeaderWithLogo.isVisible
        paneMacOS.isVisible = false
        paneGoogle.isVisible = visiblePane == VisiblePane.MACOS_GOOGLE
        paneGoogleLogin.isVisible = visiblePane == VisiblePane.GOOGLE_LOGIN
        // The container is shown when either child pane is shown. With paneMacOS hidden just
        // above, this follows the Google pane.
        vBoxMacOSGoogle.isVisible = paneMacOS.isVisible || paneGoogle.isVisible

        paneDesign.isVisible = visiblePane == VisiblePane.DESIGN
        paneTheme.isVisible = visiblePane == VisiblePane.THEME
        paneIntroduction.isVisible = visiblePane == VisiblePane.INTRODUCTION
        paneIntroduction.isManaged = paneIntroduction.isVisible
        paneIntroductionEvents.isVisible = visiblePane == VisiblePane.INTRODUCTION_EVENTS
        paneIntroductionEvents.isManaged = paneIntroductionEvents.isVisible

        // Back is hidden only on the first step, Next is hidden only during Google login, whose
        // callback moves on by itself, and the last step relabels Next with the "done" text.
        when(visiblePane) {
            VisiblePane.MACOS_GOOGLE -> {
                buttonBack.isVisible = false
                buttonNext.isVisible = true
                buttonNext.text = resources.getString("next")
            }

            VisiblePane.DESIGN -> {
                buttonBack.isVisible = true
                buttonNext.isVisible = true
                buttonNext.text = resources.getString("next")
            }

            VisiblePane.THEME -> {
                buttonBack.isVisible = true
                buttonNext.isVisible = true
                buttonNext.text = resources.getString("next")
                // The theme help text and picker are prepared when the step is entered, not in
                // initialize.
                updateThemeHelp()
            }

            VisiblePane.INTRODUCTION -> {
                buttonBack.isVisible = true
                buttonNext.isVisible = true
                buttonNext.text = resources.getString("next")
                // A new Media is created and configured on every entry to this step, including a
                // return via Back.
                val video = Media("https://www.calendar-app.example/desktop/videos/video_layout.m4v")
                videoView.configure(video, 805, resources)
                headlineLayout.text = resources.getString("setupLayoutHeadline") + " "
                textLayout.text = resources.getString("setupLayoutHelptext")
            }

            VisiblePane.INTRODUCTION_EVENTS -> {
                buttonBack.isVisible = true
                buttonNext.isVisible = true
                buttonNext.text = resources.getString("done")
                val video = Media("https://www.calendar-app.example/desktop/videos/video_createevent.m4v")
                videoViewEvents.configure(video, 805, resources)
                headlineEvents.text = resources.getString("setupEventsHeadline") + " "
                textEvents.text = resources.getString("setupEventsHelptext")
            }

            VisiblePane.GOOGLE_LOGIN -> {
                buttonBack.isVisible = true
                buttonNext.isVisible = false
            }
        }

        // The next button is enabled again only after 3 seconds:
        if (buttonNext.isVisible) {
            // Example: entering THEME at t=0 disables Next, and the timer keyed on buttonNext
            // enables it again at t=3000 ms.
            buttonNext.isDisable = true
            TimerManager.scheduleKeyedDelayed(buttonNext, { buttonNext.isDisable = false }, 3000)
        }
    }

    /**
     * Moves forward one step. Each branch sets visiblePane and refreshes itself, and the refresh
     * at the end runs again for every step, including while an Exchange or CalDAV save leaves the
     * step unchanged.
     */
    fun onNext(actionEvent: ActionEvent) {
        when(visiblePane) {
            VisiblePane.MACOS_GOOGLE -> {
                // Activate macOS Calendars:
                val account = AccountRepository.getInstance(resources).getFirstAccount()
                // With no first account, the calendar visibility choice is skipped and
                // syncContacts below is left untouched.
                if (account != null) {
                    account.isVisible = checkMacCalendars.isSelected
                    AccountRepository.getInstance(resources).saveAccount(account)
                    AccountRepository.getInstance(resources)
                }

                // Activate macOS Reminders:
                val taskManager = getProgramSettings().settings.getTaskManager()
                // Only the first MACOS tasks account gets the reminders choice. notifyUpdated
                // tells the list of the change so its observers see it.
                for (tasksAccount in taskManager.accounts.items) {
                    if (tasksAccount.accountType == TasksAccount.TasksAccountType.MACOS) {
                        tasksAccount.setVisible(checkMacReminders.isSelected)
                        getProgramSettings().settings.getTaskManager().accounts.items.notifyUpdated(tasksAccount)
                        break
                    }
                }

                // macOS Contacts are not synced:
                val syncMacContacts = checkMacContacts.isSelected && false
                account?.syncContacts = syncMacContacts

                // Exactly one provider path runs: Google, then Exchange, otherwise CalDAV.
                if (setupFirstAccountFragmentController.radioGoogle.isSelected) {
                    // This new Google account shadows the first account read above.
                    val account = Account()
                    account.accountType = Account.AccountType.GOOGLE_CALENDAR
                    val options = GoogleSyncOptions(setupFirstAccountFragmentController.checkGoogleCalendars.isSelected,
                        setupFirstAccountFragmentController.checkGoogleTasks.isSelected,
                        setupFirstAccountFragmentController.checkGoogleContacts.isSelected,
                        setupFirstAccountFragmentController.checkGoogleEmails.isSelected,
                        setupFirstAccountFragmentController.checkGoogleAttachments.isSelected)
                    // Login runs only when requiresLogin says so for the chosen option set. The
                    // login UI is then built inside paneGoogleLogin, and its completion callback
                    // moves on to DESIGN.
                    if (options.requiresLogin()) {
                        // Clears whatever an earlier attempt left in the pane before a new login
                        // controller fills it.
                        paneGoogleLogin.children.clear()
                        GoogleMultiLoginController(account, getProgramSettings(), Runnable {
                            visiblePane = VisiblePane.DESIGN
                            updateVisiblePanes()
                        }, buttonNext.scene.window, options, paneGoogleLogin)
                        visiblePane = VisiblePane.GOOGLE_LOGIN
                        updateVisiblePanes()
                    }
                    else {
                        visiblePane = VisiblePane.DESIGN
                        updateVisiblePanes()
                    }
                }
                else if (setupFirstAccountFragmentController.radioExchange.isSelected) {
                    // The Exchange setup gets the fragment's fields and a SetupAccountCreator
                    // holding this controller. onSave(null) starts the save, and the step is not
                    // changed here.
                    ExchangeAccountSetup(this).apply {
                        setProgramSettings(this@SetupController.getProgramSettings())
                        tfUsername = setupFirstAccountFragmentController.tfUsernameExchange
                        tfPassword = setupFirstAccountFragmentController.tfPasswordExchange
                        tfServerURL = setupFirstAccountFragmentController.tfServerURL
                        checkManualServer = setupFirstAccountFragmentController.checkManualServerExchange
                        createAccountListener = SetupAccountCreator(this@SetupController)
                    }.onSave(null)
                }
                else {
                    // The close action is registered before onSave starts the CalDAV save, so it
                    // is in place for whenever the fragment closes and the wizard moves to DESIGN.
                    setupFirstAccountFragmentController.setOnCloseAction {
                        // Continue with the design pane:
                        visiblePane = VisiblePane.DESIGN
                        updateVisiblePanes()
                    }
                    setupFirstAccountFragmentController.setupCalDAVAccountController.apply {
                        setProgramSettings(this@SetupController.getProgramSettings())
                        tfUsername = setupFirstAccountFragmentController.tfUsernameCalDAV
                        tfPassword = setupFirstAccountFragmentController.tfPasswordCalDAV
                        tfCalDAVURL = setupFirstAccountFragmentController.tfCalDAVURL
                        checkIgnoreSSLHostErrors = setupFirstAccountFragmentController.checkIgnoreSSLHostErrors
                        setCreateAccountListener(SetupFirstAccountCreator(this@SetupController))
                    }.onSave(null)
                }
            }

            // Before leaving the layout step, ensures at least one visible calendar account and
            // one visible tasks account exist, creating local ones if needed.
            VisiblePane.DESIGN -> {
                // Wenn es kein sichtbares Konto gibt, lokales Konto anlegen:
                if (getProgramSettings().settings.getAccounts().filter { it.isVisible }.isEmpty()) {
                    val account = Account()
                    account.name = resources.getString("local")
                    account.accountType = Account.AccountType.LOCAL_CALENDAR
                    AccountRepository.getInstance(resources).saveAccount(account)
                    val calendar = Calendar()
                    calendar.name = resources.getString("local")
                    calendar.calendarType = Calendar.CalendarType.LOCAL
                    // pk is read after saveAccount, so the calendar refers to the account as
                    // saved.
                    calendar.fkAccount = account.pk
                    getProgramSettings().settings.saveCalendar(calendar)
                }
                val tasksAccounts = getProgramSettings().settings.getTaskManager().accounts.items
                if (tasksAccounts.filter { it.isVisible() }.isEmpty()) {
                    MailUtils.addLocalTasksAccount(getProgramSettings())
                }

                // Layout speichern:
                controller?.modularLayout?.saveLayoutIntoDatabase()

                // Refresh emails if Google emails were chosen:
                if (setupFirstAccountFragmentController.checkGoogleEmails.isSelected) {
                    // Emails are refreshed whenever the Google emails box is ticked, whichever
                    // provider radio is selected.
                    getProgramSettings().actionsManager.refreshEmails()
                }

                visiblePane = VisiblePane.THEME
                updateVisiblePanes()
            }

            VisiblePane.THEME -> {
                visiblePane = VisiblePane.INTRODUCTION
                updateVisiblePanes()
            }

            VisiblePane.INTRODUCTION -> {
                visiblePane = VisiblePane.INTRODUCTION_EVENTS
                updateVisiblePanes()
            }

            VisiblePane.INTRODUCTION_EVENTS -> {
                // Finishing hides the wizard window, and visiblePane stays at INTRODUCTION_EVENTS.
                buttonNext.scene.window.hide()
            }

            VisiblePane.GOOGLE_LOGIN -> {
                // Next button not visible
            }
        }
        updateVisiblePanes()
    }

    /**
     * Formats setupThemeHelptext with a menu path of four localized keys joined by " > ". For
     * example, the values Settings, Display, General and Theme give "Settings > Display > General
     * > Theme". The picker is created on the first call only, and every call runs
     * createThemeOptions.
     */
    private fun updateThemeHelp() {
        labelThemeHelp.text = StringFormatter.format(resources.getString("setupThemeHelptext"),
            listOf("settings", "displayuse", "general", "theme").joinToString(" > ") { resources.getString(it) })
        if (themeChooser == null) {
            themeChooser = ThemePicker(resources, flowPaneThemes) { themeId ->
                CalendarData.executor.submit {
                    PropertyUtils.setIntProperty("generaltheme", themeId)
                    SceneStyler.refreshScenes()
                    Platform.runLater {
                        getProgramSettings().settings.refresh()
                    }
                }
            }
        }
        themeChooser?.createThemeOptions()
    }

    /**
     * Created lazily by updateThemeHelp and then kept.
     */
    private var themeChooser: ThemePicker? = null

    /**
     * Moves back one step without undoing anything saved on the way forward. GOOGLE_LOGIN returns
     * to the account step, and its pane keeps the login UI until the next attempt clears it.
     */
    fun onPrev(actionEvent: ActionEvent) {
        when(visiblePane) {
            VisiblePane.MACOS_GOOGLE -> {
                // nothing to do, no "Back" button
            }
            VisiblePane.DESIGN -> {
                visiblePane = VisiblePane.MACOS_GOOGLE
            }
            VisiblePane.THEME -> {
                visiblePane = VisiblePane.DESIGN
            }
            VisiblePane.INTRODUCTION -> {
                visiblePane = VisiblePane.THEME
            }
            VisiblePane.INTRODUCTION_EVENTS -> {
                visiblePane = VisiblePane.INTRODUCTION
            }
            VisiblePane.GOOGLE_LOGIN -> {
                visiblePane = VisiblePane.MACOS_GOOGLE
            }
        }

        updateVisiblePanes()
    }


    override fun setProgramSettings(programSettings: ViewContext) {
        this.programSettings = programSettings
        // The account fragment gets the same context.
        setupFirstAccountFragmentController.setProgramSettings(programSettings)
    }

    fun getProgramSettings(): ViewContext {
        // Throws if setProgramSettings has not run yet.
        return programSettings!!
    }

    /**
     * Goes on to the layout step once the first account was created.
     */
    fun showDesignPane() {
        visiblePane = VisiblePane.DESIGN
        updateVisiblePanes()
    }

    fun onConfigureProxy() {
        // Opens the proxy setup FXML in a dialog titled Proxy with the current context.
        DialogUtils.openDialog("Proxy", "/com/prilelia/desktop/controller/proxysetup.fxml", getProgramSettings(), true)
    }

    /**
     * Runs on the thread started in initialize. Only the visibility change is posted to the FX
     * thread, because JavaFX nodes must be changed there.
     */
    private fun updateProxyVisibility() {
        // Show the UI elements for proxy input if the check fails:
        val googleReachable = MailUtils.isGoogleReachable()
        Platform.runLater { proxySetup.isVisible = !googleReachable }
    }
}
