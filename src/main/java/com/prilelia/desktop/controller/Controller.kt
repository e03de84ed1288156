/*
 * Backs the main window: initialize wires the calendar data, the setting listeners, the modular
 * layout, the view toggle buttons, the license check, the timers and the push and local sync
 * servers, and then handles a URL or file handed over at startup. The central pane holds one
 * calendar view at a time, installed by switchToCalendarView from the onXxxView handlers; each
 * handler also stores its number in "startviewcurrent", which getStartView reads on the next
 * launch. startDate is the shared date that every installed view and floating window is given, and
 * prev, next, today and jump-to move it. Calendar, task, contact and mail sync all report into the
 * one SyncMultiWindow from getSyncWindow, with slow work on background threads and UI changes
 * posted back through Platform.runLater. Detail and edit panes go either into the layout's detail
 * pane or into a popup stage, but only after every ClosableView already there agrees to close.
 */
package com.prilelia.desktop.controller

import app.color.ColorUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.http.HttpClientFactory
import com.prilelia.desktop.controller.settings.SettingsController
import com.prilelia.desktop.foundation.AuthenticationRequiredException
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.CalendarFilterListener
import com.prilelia.desktop.foundation.CalendarFilterListenerWrapper
import com.prilelia.desktop.foundation.CalendarViewTypes
import com.prilelia.desktop.foundation.CompletionCallback
import com.prilelia.desktop.foundation.ClosableView
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.ObservableObjectProperty
import com.prilelia.desktop.foundation.SettingsFile
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.foundation.ThrottledRunner
import com.prilelia.desktop.foundation.TimeZoneMigration
import com.prilelia.desktop.foundation.TimerManager
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.ModelInitializer
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.NotificationsManager
import com.prilelia.desktop.model.TokenRefreshException
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.ModularLayout
import com.prilelia.desktop.model.db.ModularLayoutNode
import com.prilelia.desktop.model.db.ModularLayoutStack
import com.prilelia.desktop.model.db.ModuleProperties
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAlias
import com.prilelia.desktop.model.db.mails.MailDraft
import com.prilelia.desktop.model.db.mails.MailMessageGroup
import com.prilelia.desktop.network.FloatingEventsMover
import com.prilelia.desktop.network.GoogleCredentials
import com.prilelia.desktop.network.OAuth2Utils
import com.prilelia.desktop.network.ProxySettings
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.network.analytics.Analytics
import com.prilelia.desktop.network.calengooserver.LicenseInfo
import com.prilelia.desktop.network.calengooserver.LicenseServerManager
import com.prilelia.desktop.network.calengooserver.ServerClient
import com.prilelia.desktop.network.calengooserver.LocalSyncServer
import com.prilelia.desktop.network.contacts.CardDavContactSync
import com.prilelia.desktop.network.contacts.ContactSyncState
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.network.contacts.CalendarEventDraft
import com.prilelia.desktop.network.contacts.GoogleContactsSync
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.SettingChangeListener
import com.prilelia.desktop.persistency.macos.MacosChangeListener
import com.prilelia.desktop.view.CalendarDataView
import com.prilelia.desktop.view.CalendarView
import com.prilelia.desktop.view.DetailPaneView
import com.prilelia.desktop.view.MainCalendarView
import com.prilelia.desktop.view.NonWeightedSplitPane
import com.prilelia.desktop.view.SingleAgendaFloatingView
import com.prilelia.desktop.view.SingleMonthFloatingView
import com.prilelia.desktop.view.SingleMonthView
import com.prilelia.desktop.view.SyncMultiWindow
import com.prilelia.desktop.view.TrayIconHandler
import com.prilelia.desktop.view.WebviewModule
import com.prilelia.desktop.view.agenda.AgendaView
import com.prilelia.desktop.view.agenda.AgendaViewsSubViewSingleDay
import com.prilelia.desktop.view.calendars.TreeCalendarView
import com.prilelia.desktop.view.calendarselectionbar.CalendarSelectionBar
import com.prilelia.desktop.view.contacts.SyncContactsProgressView
import com.prilelia.desktop.view.day.DayView
import com.prilelia.desktop.view.detail.DetailView
import com.prilelia.desktop.view.edit.EditView
import com.prilelia.desktop.view.evernote.EvernoteListView
import com.prilelia.desktop.view.fxml.ButtonAdaptive
import com.prilelia.desktop.view.fxml.HBoxAdaptive
import com.prilelia.desktop.view.fxml.ToggleButtonAdaptive
import com.prilelia.desktop.view.mails.EmailView
import com.prilelia.desktop.view.mails.EmailViewPane
import com.prilelia.desktop.view.mails.MailComposeLauncher
import com.prilelia.desktop.view.mails.MailFolderTreeView
import com.prilelia.desktop.view.mails.MailListView
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import com.prilelia.desktop.view.modularlayout.ModuleLeaf
import com.prilelia.desktop.view.modularlayout.ModularLayoutView
import com.prilelia.notshared.ProgramSettings
import com.prilelia.desktop.view.month.MonthView
import com.prilelia.desktop.view.monthcolumns.YearMonthColumnsView
import com.prilelia.desktop.view.search.SearchView
import com.prilelia.desktop.view.tasks.ModuleTaskView
import com.prilelia.desktop.view.tasks.SyncTasksProgressView
import com.prilelia.desktop.view.tasks.TaskView
import com.prilelia.desktop.view.templates.TemplatesTreeViewController
import com.prilelia.desktop.view.week.WeekView
import com.prilelia.desktop.view.weekboxes.MultiWeekViewBoxes
import com.prilelia.desktop.view.weekboxes.WeekViewBoxes
import com.prilelia.desktop.view.weekboxes.WeekViewVerticalScrolling
import com.prilelia.desktop.view.year.YearView
import com.prilelia.push.PushClient
import com.prilelia.push.PushListener
import com.prilelia.push.Settings
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.net.URI
import java.net.URL
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.ResourceBundle
import java.util.TimeZone
import java.util.TimerTask
import java.util.logging.Logger
import java.util.stream.Collectors
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.WeakListChangeListener
import javafx.collections.transformation.FilteredList
import javafx.event.ActionEvent
import javafx.fxml.FXMLLoader
import javafx.fxml.Initializable
import javafx.print.PageOrientation
import javafx.print.Paper
import javafx.print.Printer
import javafx.print.PrinterJob
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.Label
import javafx.scene.control.Menu
import javafx.scene.control.MenuItem
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.SplitMenuButton
import javafx.scene.control.TextField
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.control.ToolBar
import javafx.scene.control.Tooltip
import javafx.scene.control.TreeView
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.media.Media
import javafx.scene.media.MediaException
import javafx.scene.media.MediaPlayer
import javafx.stage.FileChooser
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle
import javax.mail.MessagingException
import javax.net.ssl.SSLHandshakeException
import org.apache.commons.lang.StringUtils
import org.apache.http.client.utils.URIBuilder
import org.apache.http.message.BasicNameValuePair
import unnamed.Icon
import unnamed.StageWindow

/**
 * FXML controller of the main window. None of its lateinit controls are assigned in this class, so
 * they have to be injected by the loader before initialize reads them. Any access before that
 * throws UninitializedPropertyAccessException, and so does the programSettings getter, because it
 * reads resourceBundle and calendarData.
 */
class Controller : Initializable {

    /**
     * Built lazily by the first onJumpTo and then kept and shown again, so its refresh listener is
     * attached only once.
     */
    private var jumpToDialog: DatePickerDialog? = null
    /**
     * The date that every installed calendar view, the mini month and the floating windows
     * receive. initialize sets it to the start of today, and its listener, added last in
     * initialize, calls updateViews on every later change.
     */
    var startDate: ObjectProperty<Date> = ObservableObjectProperty<Date>()

    /**
     * Assigned in initialize from CalendarData.getInstance, right after resourceBundle and before
     * anything that builds programSettings.
     */
    lateinit var calendarData: CalendarData

    /**
     * Kept so that onSettings brings an already showing settings window to the front instead of
     * loading a second one.
     */
    private var settingsStage: Stage? = null

    lateinit var resourceBundle: ResourceBundle

    lateinit var tfSearch: TextField

    /**
     * The one toggle group shared by all view buttons. A listener in initialize selects the
     * previous toggle again when a click would leave none selected, unless selectToggleOnChange is
     * false.
     */
    var calendarViewsGroup = ToggleGroup()

    private lateinit var calendarViewFactory: CalendarViewFactory

    /**
     * Set only by the "mainCalendarView" layout factory, so it stays null until the layout places
     * that module. switchToCalendarView repairs the stored layout when it finds it null.
     */
    @JvmField
    var calendarviewpane: AnchorPane? = null

    lateinit var treeCalendars: TreeView<*>

    /**
     * Set by the "detailPane" layout factory. showDetailView uses it only while Utils.isDisplayed
     * reports it as shown, and otherwise falls back to a popup stage.
     */
    var detailPane: DetailPaneView? = null

    /**
     * Holds the pane from the most recent "emailslist" factory call; each new mail list module
     * replaces the reference.
     */
    var emailsListPane: Pane? = null

    /**
     * The popup used for detail views when the layout has no visible detail pane. showDetailView
     * reuses it, replaces its root, or hides it and sets this back to null.
     */
    private var detailPopupStage: Stage? = null

    /**
     * After each switchToCalendarView it holds exactly one view, the one in calendarviewpane.
     * onNewEvent, onNewTask, onPrev and onNext act on index 0, so while it is empty only onPrev
     * and onNext guard against that.
     */
    var currentlyVisibleCalendarViews: MutableList<CalendarView> = ArrayList()

    lateinit var mainsplitpane: NonWeightedSplitPane

    lateinit var progressSync: ProgressIndicator

    lateinit var hBoxCalendarViewButtons: HBoxAdaptive

    /**
     * A list of all calendar view buttons on the top menu bar for synchronization with other components
     */
    var calendarViewButtons: MutableList<ToggleButton> = ArrayList()

    lateinit var buttonSplitSync: SplitMenuButton

    lateinit var buttonSyncTasks: MenuItem

    lateinit var gridpane: GridPane

    /**
     * Pane to show the contacts in.
     */
    lateinit var anchorPaneContacts: AnchorPane

    lateinit var buttonEditLayout: ButtonAdaptive

    lateinit var modularLayout: ModularLayoutView

    lateinit var toolbarEditLayout: ToolBar

    lateinit var toolbarMain: ToolBar

    lateinit var buttonNewEvent: Button

    lateinit var buttonNewTask: Button

    lateinit var buttonQuickAdd: Button

    lateinit var buttonLeft: Button

    lateinit var buttonRight: Button

    lateinit var fileMenu: Menu

    lateinit var buttonConnectedDevices: Button

    lateinit var menuItemDays: MenuItem

    lateinit var menuItemImportLicense: MenuItem

    /**
     * Relabels the X-days button whenever the "landdays" setting changes; setupCalendarViewButtons
     * registers it.
     */
    private val landDaysListener = SettingChangeListener {
        updateDaysButtonLabel()
    }

    lateinit var buttonBuy: Button

    /**
     * The selected mail message group. The email view pane module and the EmailView both receive
     * this same property, so selecting a message in one is seen by the other.
     */
    var selectedMailProperty = SimpleObjectProperty<MailMessageGroup?>()

    var mailListViews: MutableSet<WeakReference<MailListView>> = HashSet()

    /**
     * Built by the license check from the licensee name. setupScene copies it into the window
     * title, and handleLicenseResult also writes it straight into the title once the calendar pane
     * is in a scene.
     */
    @JvmField
    var mainWindowTitle = ""

    /**
     * Built with a reference to this controller while the object is constructed, so views and
     * dialogs can route actions here from the start. initialize hands it to CalendarData and to
     * every installed view.
     */
    var calendarActionsManager: CalendarActionsManager = CalendarActionsManagerImpl(this)

    companion object {

        const val SUPPORT_EMAIL_ADDRESS = "desktop@mailhost.example"

        const val SUPPORT_EMAIL_SUBJECT = "Planner Desktop"

        // Kept as a string and parsed with toLong in handleLicenseResult. A license whose
        // updatedUntil is not larger than this number makes the app refuse to run.
        const val VERSION_DATE = "1796039390071"

        const val BETA_EXPIRATION = 1798804800000L

        const val IS_BETA = false

        // closeApp removes the tray icon only when one was set.
        @JvmField
        var myTrayIcon: TrayIconHandler? = null

        // When true, initialize skips the deferred update check.
        @JvmStatic
        var noUpdates: Boolean = false

        // A URL passed in at startup. checkCommandLineArguments handles it once and then sets this
        // back to null.
        @JvmField
        var openURL: String? = null

        // A file path passed in at startup. It is handled and cleared the same way as openURL.
        @JvmField
        var openFile: String? = null

        // Created near the end of initialize. Its account list follows the calendar accounts
        // through a list listener, and closeApp stops its host.
        @JvmField
        var localSyncServer: LocalSyncServer? = null

        // Created in initialize; closeApp stops its HTTP server when one is running.
        private var activationServer: ActivationServer? = null

        @JvmField
        var controllerWindow: Controller? = null

        @JvmField
        var primaryStage: Stage? = null

        // Reads the 1-based "startview" setting, where 0 means reuse the last opened view stored
        // in "startviewcurrent". Any value outside 1..values().size becomes 1, the first
        // CalendarViewTypes entry. For example startview 0 with startviewcurrent 4 gives
        // values()[3], and startview 0 with startviewcurrent 0 gives values()[0].
        @JvmStatic
        fun getStartView(): CalendarViewTypes {
            var startViewIndex = PropertyUtils.getIntegerProperty("startview", 0)
            if (startViewIndex == 0) {
                startViewIndex = PropertyUtils.getIntegerProperty("startviewcurrent", 0)
            }
            if (startViewIndex <= 0 || startViewIndex > CalendarViewTypes.values().size) {
                startViewIndex = 1
            }
            val startView = CalendarViewTypes.values().get(startViewIndex - 1)
            return startView
        }

        // Shuts the application down. The steps run in this order: the main stage closes, the
        // executors stop, the local sync server stops, the window state is saved, pooled HTTP
        // connections are dropped, the tray icon and activation server are removed, the database
        // closes, and finally the mail side exits on the FX thread. Both localSyncServer and
        // activationServer are dereferenced with !!, so they must have been created.
        @JvmStatic
        fun closeApp() {
            // A fallback scheduled before any shutdown step: if the process is still alive 10000
            // ms later, ForceExitTimerTask runs, even when a later step blocks or throws.
            TimerManager.scheduleDelayed(ForceExitTimerTask(), 10000L)
            primaryStage!!.close()
            ApplicationSupport.stopExecutors()
            localSyncServer!!.serverHost?.stop()
            ApplicationSupport.saveWindowState(primaryStage)
            // Evicts the idle connections held in the shared HTTP client's pool.
            HttpClientFactory.getClient().connectionPool().evictAll()
            if (myTrayIcon != null) {
                myTrayIcon!!.remove()
            }
            // 0 passed to stop means the HTTP server does not wait for open exchanges.
            val server = activationServer!!
            if (server.server != null) {
                Logger.getGlobal().info("Stopping activation HTTP server")
                server.server!!.stop(0)
            }
            DatabaseAccess.getInstance().close2()
            // The final exit is posted to the FX queue, so it runs after the current event has
            // finished.
            Platform.runLater { MailUtils.exitApplication() }
        }

        // Only ClosableView nodes are told to leave; other nodes are ignored.
        private fun leaveViews(list: List<Node>) {
            for (node in list) {
                if (node is ClosableView) {
                    node.leaveView()
                }
            }
        }
    }

    /**
     * Handles one pending startup URL and one pending file. Both fields are cleared after they are
     * looked at, whether anything matched or not, so a second call does nothing. Any exception,
     * for example a malformed URL that URI.create rejects, is printed and shown in an error
     * dialog.
     */
    fun checkCommandLineArguments() {
        try {
            Logger.getGlobal().info("checkCommandLineArguments")
            if (openURL != null) {
                val uri = URI.create(openURL)
                Logger.getGlobal().info("checkCommandLineArguments uri " + uri.toString())
                if (uri.scheme == "mailto") {
                    // The composer takes the recipient, subject and body with the first mail
                    // account; without one the link goes to the system's mail program.
                    Platform.runLater({
                        Browser.openURLWithSystemBrowserOrMailComposer(uri, programSettings)
                    })
                } else if (uri.scheme == "prilelia") {
                    Logger.getGlobal().info("Opening uri ${uri.toString()}")
                    val host = uri.host
                    val path = uri.path
                    if (host != null && host == "mail" && path != null && (path == "/view" || path.startsWith("/view/")) || path != null && (path == "/mail/view" || path.startsWith("/mail/view/"))) {
                        // The id comes from the raw query; when it is absent, openMailMessage
                        // receives null and does nothing.
                        val arguments = StringFormatter.parseQuery(uri.rawQuery)
                        val id = arguments.get("id") as String?
                        Logger.getGlobal().info("Message ID ${id}")
                        openMailMessage(id)
                    }
                } else if (uri.scheme == "https") {
                    val host = uri.host
                    val path = uri.path
                    // Only the two listed hosts with exactly this path are treated as mail links;
                    // any other https URL is ignored and simply cleared below.
                    if (host != null && (host == "www.planner.example" || host == "planner.example") && path != null && path == "/desktop/api/view.php") {
                        Logger.getGlobal().info("Opening HTTPS mail link ${uri.toString()}")
                        val arguments = StringFormatter.parseQuery(uri.rawQuery)
                        val id = arguments.get("id") as String?
                        Logger.getGlobal().info("Message ID from HTTPS link: ${id}")
                        openMailMessage(id)
                    }
                }
                openURL = null
            }

            if (openFile != null) {
                // A path that does not exist, or whose name ends in neither ".ics" nor ".eml", is
                // dropped without any message.
                val file = File(openFile)
                if (file.exists()) {
                    if (file.name.endsWith(".ics")) {
                        Platform.runLater {
                            // The ICS import dialog opens with its file label already filled in
                            // with the path.
                            DialogUtils.openDialog(resourceBundle.getString("importics"), "/com/prilelia/desktop/controller/icsimport.fxml", programSettings, { controller: Any ->
                                (controller as ICSImportController).labelFile.text = file.toString()
                            }, true)
                        }
                    }
                    if (file.name.endsWith(".eml")) {
                        Platform.runLater {
                            EmlFileImporter.importEmlFile(file, calendarActionsManager)
                        }
                    }
                }
                openFile = null
            }

        } catch (e: Exception) {
            e.printStackTrace()
            DialogUtils.showError(e)
        }
    }

    /**
     * A null id does nothing. The lookup runs on the FX thread, and a message that is found is
     * shown as a one-message group in which it is also the selected message; a message that is not
     * found is only logged.
     */
    private fun openMailMessage(id: String?) {
        if (id != null) {
            Platform.runLater {
                val mailStore = MailManager.store
                val message = mailStore.messages.findByMessageId(null, id)
                if (message != null) {
                    val messages = FXCollections.singletonObservableList(message)
                    calendarActionsManager.showMail(MailMessageGroup(messages, message))
                } else {
                    Logger.getGlobal().info("Message not found")
                }
            }
        }
    }

    /**
     * Loads everything about the controller.
     */
    override fun initialize(url: URL?, bundle: ResourceBundle?) {
        // The bundle must not be null. Order matters here: resourceBundle and calendarData have to
        // be set before anything reads programSettings, since that getter builds a new
        // ProgramSettings from both on every call.
        resourceBundle = bundle!!
        calendarData = CalendarData.getInstance(resourceBundle, calendarActionsManager)
        ProgramSettingsHolder.initialize(programSettings)
        // The modular layout is handed to CalendarData before the first loadCalendars call.
        calendarData.modularLayout = modularLayout
        calendarData.loadCalendars()

        // MailManager is configured here before the background thread below first touches it to
        // load mail accounts.
        MailManager.resourceBundle = resourceBundle
        MailManager.programSettings = programSettings
        MailNotificationController.layout = programSettings

        val contactsSettings = programSettings
        ContactRepository.initialize(contactsSettings)

        // License import is hidden in the app store build.
        menuItemImportLicense.isVisible = !LicenseServerManager.isAppStoreVersion()

        // Send page view
        Analytics.send(arrayListOf(
                BasicNameValuePair("t", "pageview"),
                BasicNameValuePair("dh", "d.planner.example"),
                BasicNameValuePair("dp", "/controller")
        ))

        // Report memory usage
        val memory = Utils.getUsedMemory().toString()
        // The event reports the current used memory, as text, in the "ev" field under category
        // "system" and action "status".
        val memoryEvent = arrayListOf(
                BasicNameValuePair("t", "event"),
                BasicNameValuePair("ec", "system"),
                BasicNameValuePair("ea", "status")
        )
        memoryEvent.add(BasicNameValuePair("el", "memory"))
        memoryEvent.add(BasicNameValuePair("ev", memory))
        Analytics.send(memoryEvent)

        // Kept in a field, registered for the listed color and font keys and also as a general
        // redraw listener. The first application of the colors is posted so that it runs after
        // initialize returns.
        colorChangeListener = SettingChangeListener { changeColors() }
        PropertyUtils.registerRedrawListener(
                colorChangeListener, "colordaydatetoday", "agendawidgeta5datecolortoday",
                "taskscolorfontoverdue", "taskscolorfontoverduecolored", "colorbackgroundtoday",
                "colorbackgroundweekend", "colorbackgroundnormal", "monthheaderbg", "monthheaderdivcol",
                "colorbackgroundselected", "generalfont"
        )
        PropertyUtils.addRedrawListener(colorChangeListener)
        Platform.runLater { changeColors() }
        // Each refresher reacts only to its listed keys. Tasks refresh the task manager, the
        // calendar keys refresh calendar data, "displayage" also clears the cache, and the year
        // and week keys rebuild those views when they are showing.
        PropertyUtils.registerRedrawListener(tasksRefresher, "tasksmarkduewithoverduecolor", "taskshidecompletedcalendar")
        PropertyUtils.registerRedrawListener(
                calendarRefresher, "gencolint", "colorbackgroundusecalendars",
                "colorbackgroundcalendars", "displaycompletedevents", "overnightbar",
                "overnight1stday", "orderallday", "alldayfontcolorswitchbg",
                "taskshidecompletedcalendar", "agendanumberofday", "agendanumberofdaytimed", "newgcalcols"
        )
        PropertyUtils.registerRedrawListener(dataResetRefresher, "displayage")
        PropertyUtils.registerRedrawListener(yearViewRefresher, "yearviewstyle", "yearviewcols", "yearcolsfont")
        PropertyUtils.registerRedrawListener(weekViewRefresher, "weekcolnumweeks", "weektwocols")

        calendarData.getTaskManager().addCalendarListener(RedrawCalendarDataListener(this))

        // load email accounts in background
        Thread { MailManager }.start()

        calendarData.refresh()
        // The filter listener is wrapped before being registered; the wrapped
        // CalendarFilterListenerImpl instance lives in a field.
        calendarData.filterManager.addListener(CalendarFilterListenerWrapper(calendarFilterListener))

        // Both fall back to the JVM default zone id. The stored database zone records which zone
        // the data was last migrated to.
        val dbTimeZone = PropertyUtils.getPropertyOrDefault("generaldbtimezone", TimeZone.getDefault().id)
        val generalTimeZone = PropertyUtils.getPropertyOrDefault("generaltimezone", TimeZone.getDefault().id)

        // Change the database if the timezone setting has been changed.
        if (!StringUtils.equals(dbTimeZone, generalTimeZone)) {
            TimeZoneMigration.migrate(calendarData, generalTimeZone, null)
            PropertyUtils.setProperty("generaldbtimezone", generalTimeZone)
        } else {
            // Do initialize the database time zone setting.
            if (PropertyUtils.getProperty("generaldbtimezone") == null) {
                PropertyUtils.setProperty("generaldbtimezone", generalTimeZone)
            }
        }
        // syncManager is lateinit and first assigned here, so no onSync or onSyncAll call may run
        // before this line.
        syncManager = AccountSyncController(this.programSettings)
        syncManager.addSyncListener(SyncProgressIndicator(progressSync))

        // Set the date to today
        startDate.value = calendarData.getDayStart(Date())

        // Becomes true only when no layout was stored and the default one had to be built; it
        // decides below whether the first-run setup dialog opens.
        var created = false
        try {
            val provider = programSettings
            modularLayout.setProgramSettings(provider)

            // Register all views that can be registered.
            modularLayout.viewsRegistry.registerFixed("mainCalendarView", resourceBundle.getString("calendarview")) { _, properties -> Logger.getGlobal().info("mainCalendarView layout"); val pane = MainCalendarView(provider, properties); calendarviewpane = pane; pane }
            modularLayout.viewsRegistry.registerFixed("detailPane", resourceBundle.getString("detailview")) { _, properties -> val pane = DetailPaneView(provider, properties); detailPane = pane; pane }
            modularLayout.viewsRegistry.register("calendarList", resourceBundle.getString("calendars")) { id, properties -> TreeCalendarView(provider, properties, id) }
            modularLayout.viewsRegistry.register("contactList", resourceBundle.getString("contacts")) { _, properties -> EventDay.contactsToolbar(provider, properties) }
            modularLayout.viewsRegistry.register("templatesList", resourceBundle.getString("templates")) { _, properties -> TemplatesTreeViewController(provider, properties) }
            modularLayout.viewsRegistry.register("taskList", resourceBundle.getString("tasks")) { id, properties -> ModuleTaskView(provider, properties, id) }
            modularLayout.viewsRegistry.register("miniMonth", resourceBundle.getString("month")) { _, properties -> SingleMonthView(provider, startDate, properties) }
            modularLayout.viewsRegistry.register("miniAgenda", resourceBundle.getString("agendaview")) { id, properties -> EventDay.agendaToolbar(resourceBundle, calendarData, calendarActionsManager, properties, programSettings, id) }
            modularLayout.viewsRegistry.register("evernoteList", resourceBundle.getString("evernote")) { _, properties -> EvernoteListView(provider, properties) }
            modularLayout.viewsRegistry.register("calendarBar", resourceBundle.getString("calendarbar")) { _, properties -> CalendarSelectionBar(provider, properties) }
            modularLayout.viewsRegistry.registerFixed("emailViewPane", resourceBundle.getString("emailview")) { _, properties -> EmailViewPane(provider, properties, selectedMailProperty) }
            // The last created mail list module is kept in emailsListPane.
            modularLayout.viewsRegistry.register("emailslist", resourceBundle.getString("emails")) { id, properties -> val pane = MailListView(provider, properties, id); emailsListPane = pane; pane }
            modularLayout.viewsRegistry.register("emailfolders", resourceBundle.getString("emailfolders")) { id, properties -> MailFolderTreeView(provider, properties, id) }
            modularLayout.viewsRegistry.register("webview", resourceBundle.getString("webview")) { _, properties -> WebviewModule(provider, properties) }
            // The edit toolbar gets a drag-and-drop button for each registered view, followed by a
            // hint label.
            modularLayout.createDragDropButtonsForViewRegistryIn(toolbarEditLayout)
            toolbarEditLayout.items.add(Label(resourceBundle.getString("dragdropthisviewhint")))

            // A false result means no layout is stored. The default modules are then built, shown
            // and saved, so the next start loads them from the database.
            if (!modularLayout.loadLayoutFromDatabase()) {
                // This means setup the default, because there is no database layout.
                addDefaultLayoutModules(modularLayout)
                modularLayout.showHierarchy(false)
                modularLayout.saveLayoutIntoDatabase()
                created = true
            }

            // Split positions are loaded one pulse later, and saving split changes is switched on
            // one further pulse after that.
            Platform.runLater {
                modularLayout.loadSplitPanePositionsFromDatabase()
                Platform.runLater { modularLayout.saveSplitPaneChanges = true }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Calendars load again now that the layout modules exist.
        calendarData.loadCalendars()

        // The main toolbar and the edit toolbar are bound to opposite values of editMode, so
        // exactly one of them is visible.
        toolbarMain.visibleProperty().bind(modularLayout.editMode.not())
        toolbarEditLayout.visibleProperty().bind(modularLayout.editMode)

        // Must run before switchToViewType below, which picks buttons from calendarViewButtons by
        // index.
        setupCalendarViewButtons(resourceBundle)

        val manager = calendarData.getTaskManager()
        // Both lists get weak listeners, so the two listener fields are what keep them alive. Each
        // change in tasks or mail accounts rebuilds the view buttons, which adds or drops the
        // Tasks and Email buttons.
        manager.accounts.items.addListener(WeakListChangeListener(tasksAccountsListener))
        // Register for changes of the mail accounts.
        MailManager.store.accounts.items.addListener(WeakListChangeListener(mailAccountsListener))

        // Only the transition from unfocused to focused matters.
        tfSearch.focusedProperty().addListener { _, oldValue, newValue -> onSearchFocusChanged(oldValue, newValue) }

        // A null new toggle means the user clicked the selected button off. The previous one is
        // selected again on the next pulse, so a view button always stays selected, except after
        // onSearch has cleared selectToggleOnChange.
        calendarViewsGroup.selectedToggleProperty()
                .addListener(ChangeListener { _, old, newToggle ->
                    if (newToggle == null && selectToggleOnChange) {
                        Platform.runLater {
                            calendarViewsGroup.selectToggle(old)
                        }
                    }
                })
        // Opens the view chosen by getStartView from the stored settings.
        switchToViewType(getStartView())

        val tasksManager = calendarData.getTaskManager()
        // The New Task button is shown only while at least one tasks account is visible. Binding
        // managed to visible makes the hidden button take no room in the toolbar.
        val filteredList = FilteredList(tasksManager.accounts.items, { it.isVisible() })
        buttonNewTask.visibleProperty().bind(Bindings.isNotEmpty(filteredList))
        buttonNewTask.managedProperty().bind(buttonNewTask.visibleProperty())
        // The tooltip ends with the platform's text for Shortcut+N.
        buttonQuickAdd.tooltip = Tooltip(resourceBundle.getString("quickaddtooltip") + " " + KeyCodeCombination(KeyCode.N, KeyCombination.SHORTCUT_DOWN).displayText)
        // The icon strings are vector paths handed to StageWindow.createModernIcon; the keys
        // select the tooltip texts.
        setupNavigationButton(buttonLeft, "M15 18l-6-6 6-6", "prevdayweek")
        setupNavigationButton(buttonRight, "M9 18l6-6-6-6", "nextdayweek")

        checkLicense()

        // The reminder refresh task is first scheduled for the start of tomorrow. MinuteTimerTask
        // starts right away and repeats every 60000 ms.
        TimerManager.scheduleAt(reminderTimerTask, calendarData.addDays(1, calendarData.getToday()))
        TimerManager.scheduleRepeating(MinuteTimerTask(this), 0L, 60000L)

        // The today, headline and date colors of week and month are read once here from the stored
        // settings into the actions manager's properties.
        calendarActionsManager.weekTodayColorProperty().value = DialogUtils.toColor(PropertyUtils.getIntColorProperty("colordateweektoday", -65536))
        calendarActionsManager.monthTodayColorProperty().value = DialogUtils.toColor(PropertyUtils.getIntColorProperty("colordatemonthtoday", -65536))
        calendarActionsManager.weekHeadlineColorProperty().value = DialogUtils.toColor(PropertyUtils.getIntegerProperty("weekcolorheadline", PropertyUtils.getBlackColor()))
        calendarActionsManager.monthDateColorProperty().value = DialogUtils.toColor(PropertyUtils.getIntegerProperty("monthcolordate", PropertyUtils.defaultMonthDateColor()))

        DialogUtils.initializeStyles()

        // Any notification change except a leading DISMISS checks reminders again.
        calendarData.notificationsManager.changeNotifier.addListener { onNotificationChange(it) }

        // Reminder setup runs on its own thread because it may wait for the startup sync.
        Thread(Runnable { loadReminderAndNotifications(resourceBundle) }).start()
        // The calendar view factory is built here from programSettings.
        calendarViewFactory = CalendarViewFactory.create(programSettings)

        // A push message carrying an "action" field is never treated as a sync request:
        // "licenseupdated" rechecks the license and any other action is ignored. Any other message
        // syncs only when quick sync and push sync are both on. The sync goes through
        // syncThrottle, which was built with 20000 ms.
        val syncListener = PushListener { action ->
            val actionNode = action.get("action")
            if (actionNode != null) {
                if (StringUtils.equals("licenseupdated", actionNode.textValue)) {
                    checkLicense()
                }
                return@PushListener
            }

            Logger.getGlobal().info("Push sync received")
            if (PropertyUtils.getBooleanProperty("syncquicksync", true) && PropertyUtils.getBooleanProperty("syncquicksyncpush", false)) {
                syncThrottle.submit(Runnable { Platform.runLater { onSync(false, SyncType.SYNC_MANUAL) } }, null)
            }
        }

        try {
            // Follows later changes of syncquicksyncpush. The current value starts or stops the
            // push client right below. The field keeps the property, which PropertyUtils holds weakly.
            pushSyncProperty = PropertyUtils.createBooleanProperty("syncquicksyncpush", false, false)
            // The ToggleChangeListener gets push Settings built around the same syncListener used
            // just below.
            pushSyncProperty!!.addListener(ToggleChangeListener(this, Settings(syncListener)))

            if (PropertyUtils.getBooleanProperty("syncquicksyncpush", false)) {
                PushClient.start(syncListener)
            } else {
                PushClient.stop()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Exchange accounts are prepared off the FX thread.
        Thread {
            reenterAllPasswords()
        }.start()

        // Quit goes through closeApp, the same path as the full shutdown.
        fileMenu.items.add(SeparatorMenuItem())
        val mi = MenuItem(resourceBundle.getString("quit"))
        mi.setOnAction { closeApp() }
        fileMenu.items.add(mi)

        programSettings
        // Dialogs and the model are initialized after the layout and the listeners have been set
        // up.
        DialogUtils.initializeDialogs()
        ModelInitializer.initialize()

        // The setup dialog and the update check open over the main window, the calendar pane's
        // window. Deferred, as primaryStage is set and shown only after initialize has returned.
        if (created) {
            Platform.runLater {
                DialogUtils.openDialog("Setup", "/com/prilelia/desktop/controller/setup.fxml",
                        programSettings, { setup: SetupController ->
                    setup.controller = this
                }, false, primaryStage)
            }
        }

        // Skipped when noUpdates is set. The check is posted so that primaryStage exists when it
        // runs.
        if (!noUpdates) {
            Platform.runLater {
                UpdateChecker.check(programSettings, primaryStage)
            }
        }

        // On by default. The sync window is not shown for this startup sync, since make is false.
        if (PropertyUtils.getBooleanProperty("autosyncstartup", true)) {
            Platform.runLater {
                onSyncAll(false, SyncType.SYNC_ON_STARTUP)
            }
        }

        // Each floating window gets a listener for its settings keys and is shown once now if its
        // setting is on.
        agendaFloatWindowListener = AgendaFloatWindowListener(this)
        PropertyUtils.registerRedrawListener(agendaFloatWindowListener, "agendafloatwindow")
        showFloatingAgendaWindow()
        monthFloatWindowListener = MonthFloatWindowListener(this)
        PropertyUtils.registerRedrawListener(monthFloatWindowListener, "monthfloatwindow", "monthfloatwindowtransp")
        showFloatingMonthWindow()

        // Proxy settings are applied once now and again on every change of "useproxy". The
        // property is kept in a field so the listener stays alive.
        ProxySettings.apply()
        useProxyProperty = PropertyUtils.createBooleanProperty("useproxy", false, false)
        useProxyProperty!!.addListener(ChangeListener { _, _, _ ->
            ProxySettings.apply()
        })

        // Must be assigned before closeApp can run, which dereferences it with !!.
        activationServer = ActivationServer(calendarActionsManager, this.programSettings)
        // Stored drafts reopen after startup, on the FX thread.
        Platform.runLater { openDrafts() }

        // Only when both settings are on (both default to true): 5000 ms later, keyed by the
        // FloatingEventsMover class, a full sync runs. Its completion runnable moves floating
        // events on a new thread, and data listeners are fired on the FX thread only if something
        // moved.
        if (PropertyUtils.getBooleanProperty("eventsfloating", true) && PropertyUtils.getBooleanProperty("eventsmovefloating", true)) {
            TimerManager.scheduleKeyedDelayed(FloatingEventsMover::class.java, Runnable {
                Platform.runLater({
                    syncManager.syncAll(false, SyncType.SYNC_FLOAT, Runnable {
                        Thread {
                            ConvertTranslations()
                            val updated = FloatingEventsMover.moveFloatingEvents(calendarData, null)
                            if (updated) {
                                Platform.runLater { calendarData.fireDataChanged() }
                            }
                        }.start()
                    }, getSyncWindow(false), toolbarMain.scene.window)
                })
            }, 5000L)
        }

        // Starts the chain of re-login dialogs for accounts still on the oldest key version.
        checkGoogleKeyVersions()

        Platform.runLater {
            // Restore is the change of iconified from true to false, which hands over to
            // onWindowRestored.
            primaryStage!!.iconifiedProperty().addListener(ChangeListener { _, old, newValue ->
                if (old && !newValue) {
                    onWindowRestored()
                }
            })
        }

        // The port comes from "genLocSyncPort", 48573 by default. The accounts listener is
        // registered weakly, so the field localSyncAccountsListener keeps it alive. Failures are
        // logged, and startup continues without the server.
        try {
            localSyncServer = LocalSyncServer(programSettings)
            val port = PropertyUtils.getIntegerProperty("genLocSyncPort", 48573)
            localSyncServer!!.port = port
            localSyncAccountsListener = ListChangeListener { localSyncServer!!.setAccounts(programSettings.calendarData.getSyncAccounts()) }
            programSettings.calendarData.getAccounts().addListener(WeakListChangeListener(localSyncAccountsListener))
            localSyncServer!!.setAccounts(programSettings.calendarData.getSyncAccounts())
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.getGlobal().severe(e.localizedMessage)
        }

        // Runs last in the setup, after dialogs, layout and calendarActionsManager are ready.
        checkCommandLineArguments()

        // Added last, so the assignment of today's date above does not trigger updateViews.
        startDate.addListener { _, _, _ ->
            calendarActionsManager.updateViews()
        }
    }

    /**
     * Clears the main module and rebuilds the default set: the calendar list with weight 0.25, the
     * contact list inserted at index 0 ahead of it, the main calendar view, and the detail pane
     * with weight 0.35. Each view comes from the views registry, so the fixed factories set
     * calendarviewpane and detailPane again.
     */
    private fun addDefaultLayoutModules(modularLayout: ModularLayoutView) {
        modularLayout.mainModule.clear()
        val leftLayoutModule = modularLayout.mainModule.addPane(ModuleLeaf<Nothing>(modularLayout, "calendarList",
                modularLayout.viewsRegistry.createView("calendarList", null, ModuleProperties())))
        leftLayoutModule.weight = 0.25f
        modularLayout.mainModule.insertModule(0, ModuleLeaf<Nothing>(modularLayout, "contactList",
                modularLayout.viewsRegistry.createView("contactList", null, ModuleProperties())))
        modularLayout.mainModule.addPane(ModuleLeaf<Nothing>(modularLayout, "mainCalendarView",
                modularLayout.viewsRegistry.createView("mainCalendarView", null, ModuleProperties())))
        val layoutLayoutModule = modularLayout.mainModule.addPane(ModuleLeaf<Nothing>(modularLayout, "detailPane",
                modularLayout.viewsRegistry.createView("detailPane", null, ModuleProperties())))
        layoutLayoutModule.weight = 0.35f
    }

    private fun onSearchFocusChanged(oldValue: Boolean, newValue: Boolean) {
        // The selection is posted to the next pulse.
        if (!oldValue && newValue) {
            Platform.runLater { tfSearch.selectAll() }
        }
    }

    private fun onNotificationChange(changeType: Array<NotificationsManager.ChangeType>) {
        // Only the first change type in the array is checked.
        if (changeType.get(0) !== NotificationsManager.ChangeType.DISMISS) {
            checkReminders(false)
        }
    }

    /**
     * Builds the ReminderManager, loads event and task reminders, shows any active notifications,
     * and registers reminder, notification, task and setting listeners. With "autosyncstartup" on,
     * all of this waits for a SyncFinishedListener, so reminders are computed on synced data;
     * otherwise it runs at once on the calling thread.
     */
    private fun loadReminderAndNotifications(bundle: ResourceBundle) {
        val runnable = Runnable {
            reminderHelper = ReminderManager(bundle, calendarData)
            reminderHelper.updateReminders(calendarData)
            reminderHelper.updateTaskReminders(calendarData)
            if (calendarData.notificationsManager.getActiveNotifications().size > 0) {
                checkReminders(false)
            }
            calendarData.reminderListeners.add(ReminderListener(this))
            calendarData.notificationsManager.changeNotifier.addListener { types ->
                if (types[0] != NotificationsManager.ChangeType.DISMISS) {
                    reminderHelper.updateReminders(calendarData)
                }
            }
            calendarData.getTaskManager().taskChangeNotifier.addListener(TasksChangeListenerImpl(this))
            PropertyUtils.registerRedrawListener(reminderRefresher, "tasksoverduereminders", "remindersallday", "tasksduetimereminders")
        }
        if (PropertyUtils.getBooleanProperty("autosyncstartup", true)) {
            syncManager.addSyncListener(SyncFinishedListener(this, runnable))
            return
        }
        runnable.run()
    }

    /**
     * Only visible accounts of type EXCHANGE_EWS_CALENDAR are passed on. A failure on one account
     * is printed and does not stop the loop.
     */
    private fun reenterAllPasswords() {
        for (account in calendarData.getAccounts()) {
            if (account.isVisible && account.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR) {
                try {
                    syncAccount(account)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun onWindowRestored() {
        // Jumps to today on restore only when "todayonresume" is set; it is off by default.
        if (PropertyUtils.getBooleanProperty("todayonresume", false)) {
            onToday(null)
        }
    }

    /**
     * For Exchange accounts this gets the calendar sync manager from syncManager. A contact sync
     * manager is then created or reused for the account whatever its type.
     */
    private fun syncAccount(account: Account) {
        try {
            if (account.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR) {
                syncManager.getExchangeSync(account)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        getContactSyncManager(account, null)
    }

    /**
     * Keyboard shortcuts: Page Up goes back, Page Down goes forward, Escape clears the selected
     * event, and Shift+Meta+S focuses the search field. They are set one pulse later together with
     * the window title.
     */
    fun setupScene(scene: Scene) {
        Platform.runLater {
            scene.accelerators[KeyCodeCombination(KeyCode.PAGE_UP)] = Runnable { onPrev(null) }
            scene.accelerators[KeyCodeCombination(KeyCode.PAGE_DOWN)] = Runnable { onNext(null) }
            scene.accelerators[KeyCodeCombination(KeyCode.ESCAPE)] = Runnable { calendarActionsManager.selectEvent(null) }
            scene.accelerators[KeyCodeCombination(KeyCode.S, KeyCombination.SHIFT_DOWN, KeyCombination.META_DOWN)] = Runnable { tfSearch.requestFocus() }
            if (mainWindowTitle != null) {
                (scene.window as Stage).title = mainWindowTitle
            }
        }
    }

    /**
     * This should ask for password for calendars that need a new login.
     */
    private fun checkGoogleKeyVersions() {
        // The stored oauth2keyversion is an ordinal into GoogleCredentials.KeyVersion, and only
        // accounts still on V0 are collected.
        val withNewKey: MutableList<Account> = ArrayList()
        for (account in AccountRepository.getInstance(resourceBundle).accounts) {
            if (account.accountType == Account.AccountType.GOOGLE_CALENDAR) {
                val keyVersion = GoogleCredentials.KeyVersion.values().get(account.oauth2keyversion)
                if (keyVersion == GoogleCredentials.KeyVersion.V0) {
                    withNewKey.add(account)
                }
            }
        }
        reenterGoogleCalendarPasswords(withNewKey)
    }

    /**
     * Works through the list one account at a time. The next account's dialog opens only from the
     * login callback, after the account has been removed from the list. Once the list is empty,
     * the same check runs for Google tasks accounts, then for mail accounts.
     */
    private fun reenterGoogleCalendarPasswords(toEnter: MutableList<Account>) {
        if (toEnter.size > 0) {
            val account = toEnter.get(0)
            Logger.getGlobal().info("Reentering password for account ${account.name}")
            DialogUtils.showConfirmation(StringFormatter.format(resourceBundle.getString("signinagainidchange"), account.displayName), "information", resourceBundle, null, Runnable {
                GoogleMultiEditExistingLoginController(account, programSettings, {
                    toEnter.remove(account)
                    reenterGoogleCalendarPasswords(toEnter)
                }, null, null)
            })
        } else {
            val withNewKey: MutableList<TasksAccount> = ArrayList()
            for (account in calendarData.getTaskManager().accounts.items) {
                if (account.accountType == TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW) {
                    val keyVersion = GoogleCredentials.KeyVersion.values().get(account.oauth2keyversion)
                    if (keyVersion == GoogleCredentials.KeyVersion.V0) {
                        withNewKey.add(account)
                    }
                }
            }
            reenterGoogleTasksPasswords(withNewKey)
        }
    }

    /**
     * Same one-at-a-time chain for tasks accounts of type GOOGLE_TASKS_NEW. An IOException from
     * the login controller is printed, and the chain stops there.
     */
    private fun reenterGoogleTasksPasswords(toEnter: MutableList<TasksAccount>) {
        if (toEnter.size > 0) {
            val account = toEnter.get(0)
            Logger.getGlobal().info("Reentering password for task account ${account.getDisplayName(ConvertTranslations())}")
            DialogUtils.showConfirmation(StringFormatter.format(resourceBundle.getString("signinagainidchange"), account.getDisplayName(ConvertTranslations())), "information", resourceBundle, null, Runnable {
                try {
                    GoogleTasksLoginController(account, programSettings, null) {
                        toEnter.remove(account)
                        reenterGoogleTasksPasswords(toEnter)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            })
        } else {
            val withNewKey: MutableList<MailAccount> = ArrayList()
            for (account in MailManager.store.accounts.items) {
                if (account.accountType == MailAccount.MailAccountType.GOOGLE || account.accountType == MailAccount.MailAccountType.GOOGLE_IMAP) {
                    val keyVersion = GoogleCredentials.KeyVersion.values().get(account.oauth2keyversion)
                    if (keyVersion == GoogleCredentials.KeyVersion.V0) {
                        withNewKey.add(account)
                    }
                }
            }
            reenterMailPasswords(withNewKey)
        }
    }

    /**
     * Last link of the chain, for GOOGLE and GOOGLE_IMAP mail accounts; an empty list ends it.
     */
    private fun reenterMailPasswords(toEnter: MutableList<MailAccount>) {
        if (toEnter.size > 0) {
            val account = toEnter.get(0)
            Logger.getGlobal().info("Reentering password for mail account ${account.name}")
            DialogUtils.showConfirmation(StringFormatter.format(resourceBundle.getString("signinagainidchange"), account.name), "information", resourceBundle, null, Runnable {
                try {
                    GoogleMailLoginController(account, programSettings, null) {
                        toEnter.remove(account)
                        reenterMailPasswords(toEnter)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            })
        }
    }

    /**
     * The license is fetched on the io scheduler and the result is handled on the FX thread. The
     * CompositeDisposable is passed in so the handler can dispose of the finished subscription.
     */
    fun checkLicense() {
        val disposable = CompositeDisposable()
        disposable.add(Single.fromCallable { LicenseServerManager.fetchLicense() }
                .subscribeOn(Schedulers.io()).observeOn(JavaFxScheduler.platform())
                .subscribe({ result, e -> handleLicenseResult(disposable, result, e) }))
    }

    /**
     * Started once, by the first license result without a known license.
     */
    private var licenseExpiryTimerTask: TimerTask? = null

    private fun handleLicenseResult(disposable: CompositeDisposable, result: LicenseInfo?, _e: Throwable?) {
        disposable.dispose()
        // Defaults apply when result is null: the !! below throws, the exception is printed, and
        // the state stays LICENSE_UNKNOWN.
        var state = LicenseServerManager.LicenseState.LICENSE_UNKNOWN
        var updatedUntil: Long? = null
        var licenseFirstName: String? = null
        var licenseLastName: String? = null

        try {
            state = result!!.licenseState
            updatedUntil = result.updatedUntil
            licenseFirstName = result.firstName
            licenseLastName = result.lastName
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A fetch error or an unknown state falls back to the values stored by the last successful
        // check. "lstat" is an ordinal into LicenseState, and "lupdunt" defaults to 0.
        if (_e != null || state === LicenseServerManager.LicenseState.LICENSE_UNKNOWN) {
            _e?.printStackTrace()
            // Fall back to the stored license state when the server could not be asked.
            state = LicenseServerManager.LicenseState.values().get(PropertyUtils.getIntegerProperty("lstat", PropertyUtils.DEFAULT_LICENSE_STATE))
            updatedUntil = PropertyUtils.getLongProperty("lupdunt", 0L)
            licenseFirstName = PropertyUtils.getProperty("lfirst")
            licenseLastName = PropertyUtils.getProperty("llast")

        } else {
            // A known answer is stored, so it can serve as the fallback when the next check fails.
            PropertyUtils.setIntProperty("lstat", state.ordinal)
            PropertyUtils.setLongProperty("lupdunt", updatedUntil ?: 0L)
            PropertyUtils.setProperty("lfirst", result!!.firstName)
            PropertyUtils.setProperty("llast", result.lastName)
        }

        // States other than the four listed change nothing.
        when (state) {
            LicenseServerManager.LicenseState.NO_LICENSE, LicenseServerManager.LicenseState.LICENSE_UNKNOWN -> {
                // The repeating task, every 300000 ms, is created only once for the life of the
                // controller, even when this branch runs many times.
                if (licenseExpiryTimerTask == null) {
                    val task = LicenseExpiryTimerTask(this)
                    licenseExpiryTimerTask = task
                    TimerManager.scheduleRepeating(task, 0L, 300000L)
                }
                DialogUtils.setVisibleManaged(buttonBuy, true)
            }
            LicenseServerManager.LicenseState.LICENSE_WITH_UPDATES, LicenseServerManager.LicenseState.LICENSE_BUT_UPDATES_EXPIRED -> {
                // A licensed user may run this build only when updatedUntil is larger than
                // VERSION_DATE. Example: if updatedUntil is 1 below VERSION_DATE, the
                // "versiontoonew" dialog opens and the app closes.
                if (updatedUntil != null && updatedUntil > VERSION_DATE.toLong()) {
                    var name: String
                    if (StringUtils.isBlank(licenseFirstName) && StringUtils.isBlank(licenseLastName)) {
                        name = "Licensed"
                    } else {
                        name = resourceBundle.getString("licensedfor") + " " + StringUtils.trim(StringUtils.defaultString(licenseFirstName) + " " + StringUtils.defaultString(licenseLastName))
                    }
                    // The title is built on the next pulse. "lupdunt" is read again there, so a
                    // past update date adds the expired note even when the license still allows
                    // this build.
                    Platform.runLater {
                        val updated = PropertyUtils.getLongProperty("lupdunt", 0L)
                        if (Date(updated).before(Date())) {
                            name += " (Update period expired)"
                        }
                        this.mainWindowTitle = DialogUtils.formatTitle(name)
                        if (calendarviewpane!!.scene != null)
                            (calendarviewpane!!.scene.window as Stage).title = this.mainWindowTitle
                    }
                } else {
                    // Modal error dialog. Whatever the user picks, or if the dialog is closed
                    // without a choice, closeApp runs afterwards.
                    val dialog = Alert(Alert.AlertType.ERROR)
                    dialog.contentText = resourceBundle.getString("versiontoonew")

                    val exit = ButtonType(resourceBundle.getString("exit"))
                    val newLicense = ButtonType(resourceBundle.getString("extendlicense"))
                    val support = ButtonType(resourceBundle.getString("support"))

                    dialog.buttonTypes.setAll(exit, support, newLicense)
                    val choice = dialog.showAndWait()
                    if (choice.isPresent()) {
                        if (choice.get() == newLicense) {
                            ServerClient.openAccountPageAsync(resourceBundle)
                        }
                        if (choice.get() === support) {
                            // The support mail link gets the subject parameter and an empty body
                            // parameter from URIBuilder.
                            val builder = URIBuilder()
                            Browser.openURLWithSystemBrowser(URI.create("mailto:" + SUPPORT_EMAIL_ADDRESS + builder
                                    .addParameter("subject", StringUtils.defaultString(SUPPORT_EMAIL_SUBJECT))
                                    .addParameter("body", StringUtils.defaultString("")).build()))
                        }
                    }
                    closeApp()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Open all draft emails that are stored in the database.
     */
    private fun openDrafts() {
        // The "1=1" condition selects every stored draft, and each one opens in its own composer.
        val persistentData = DatabaseAccess.getInstance()
        for (draft in persistentData.findWhere(MailDraft::class.java, "1=1", null)) {
            MailComposeLauncher.composeDraft(draft, programSettings)
        }
    }

    /**
     * Add a graphic to a button.
     */
    private fun setupNavigationButton(button: Button, icon: String, tooltipKey: String) {
        // The icon is drawn at size 16. The tooltip text also becomes the accessible text, since
        // the button carries no label.
        button.graphic = StageWindow.createModernIcon(icon, 16.0)
        button.styleClass.add("nav-icon-button")

        val tooltipText = resourceBundle.getString(tooltipKey)
        button.tooltip = Tooltip(tooltipText)
        button.accessibleText = tooltipText
    }

    /**
     * Created again by each setupCalendarViewButtons call; its label is filled in by
     * updateDaysButtonLabel.
     */
    lateinit var xDaysViewButton: ToggleButtonAdaptive

    lateinit var dayViewButton: ToggleButton

    lateinit var weekViewBoxesButton: ToggleButton

    lateinit var monthViewButton: ToggleButton

    lateinit var agendaViewButton: ToggleButton

    private lateinit var yearViewButton: ToggleButton

    /**
     * Created only while a tasks account is visible; switchToViewType skips the Tasks view while
     * it is null.
     */
    var tasksViewButton: ToggleButton? = null

    /**
     * Reset to null by every rebuild and created only when the email view pane is not in the
     * layout and mail accounts exist.
     */
    var emailViewButton: ToggleButton? = null

    /**
     * lateinit. It is set by the reminder runnable, which may wait for the startup sync, so
     * reminderRefresher must not fire before then.
     */
    lateinit var reminderHelper: ReminderManager

    /**
     * Must be set before showReminderWindow, which dereferences it with !!.
     */
    var reminderStage: Stage? = null

    lateinit var notificationListController: NotificationListController

    /**
     * While true, the view toggle group never stays without a selection. onSearch sets it to false
     * so that clearing all buttons is kept, and every onXxxView handler sets it back to true.
     */
    private var selectToggleOnChange: Boolean = true

    /**
     * Rebuilds the view buttons from scratch in a fixed order: day, X-days, week, month, agenda,
     * year, then the optional tasks and email buttons. switchToViewType relies on indices 0 to 5
     * of this order. Each short title is the first character of the long one, so those texts must
     * not be empty.
     */
    fun setupCalendarViewButtons(bundle: ResourceBundle) {
        // Create the day view button
        calendarViewButtons.clear()
        hBoxCalendarViewButtons.children.clear()
        dayViewButton = addCalendarViewButton(bundle.getString("day"), CalendarViewButtonHandler { onDayView(it) }, bundle.getString("day").substring(0, 1))

        // Created with empty titles; updateDaysButtonLabel fills in the long and short labels.
        xDaysViewButton = addCalendarViewButton("", CalendarViewButtonHandler { onWeekView(it) }, "")
        updateDaysButtonLabel()
        PropertyUtils.registerRedrawListener(landDaysListener, "landdays")

        weekViewBoxesButton = addCalendarViewButton(bundle.getString("week"), CalendarViewButtonHandler { onWeekViewBoxes(it) }, bundle.getString("week").substring(0, 1))
        monthViewButton = addCalendarViewButton(bundle.getString("month"), CalendarViewButtonHandler { onMonthView(it) }, bundle.getString("month").substring(0, 1))
        agendaViewButton = addCalendarViewButton(bundle.getString("agenda"), CalendarViewButtonHandler { onAgendaView(it) }, bundle.getString("agenda").substring(0, 1))
        yearViewButton = addCalendarViewButton(bundle.getString("year"), CalendarViewButtonHandler { onYearView(it) }, bundle.getString("year").substring(0, 1))
        if (calendarData.getTaskManager().hasVisibleAccount()) {
            tasksViewButton = addCalendarViewButton(bundle.getString("tasks"), CalendarViewButtonHandler { onTasksView(it) }, bundle.getString("tasks").substring(0, 1))
        }
        emailViewButton = null
        // When the layout already holds the email view pane there is no Email button, since mail
        // is shown in that pane.
        if (!modularLayout.usedUniqueViews.contains("emailViewPane")) {
            // We'll check if there is an email account, if not, then we don't display the buttons.
            if (MailManager.store.hasAccounts()) {
                emailViewButton = addCalendarViewButton(bundle.getString("email"), CalendarViewButtonHandler { onEmailView(it) }, bundle.getString("email").substring(0, 1))
            }
        }
        // The current narrow mode is set again over the rebuilt children.
        hBoxCalendarViewButtons.setNarrowMode(hBoxCalendarViewButtons.getNarrowMode())
    }

    private fun updateDaysButtonLabel() {
        // The long label comes from Utils.getReminderDaysText. The short one is the "landdays"
        // count (7 by default) followed by the first letter of "day", so 7 days with "Day" gives
        // "7D".
        val shortLabel = Utils.getReminderDaysText(resourceBundle)
        xDaysViewButton.text = shortLabel
        xDaysViewButton.setLabel(shortLabel)
        xDaysViewButton.setShortLabel(StringFormatter.format("{0}" + resourceBundle.getString("day").substring(0, 1), PropertyUtils.getIntegerProperty("landdays", 7)))
        menuItemDays.text = shortLabel
    }

    /**
     * Maps a view type to its button by index in calendarViewButtons, so YEAR uses index 5 and
     * AGENDA index 4, matching the order in which setupCalendarViewButtons adds them. EMAILS
     * without an Email button falls back to DAY; TASKS without a Tasks button does nothing.
     */
    protected fun switchToViewType(view: CalendarViewTypes) {
        when (view) {
            CalendarViewTypes.DAY -> onDayView(calendarViewButtons.get(0))
            CalendarViewTypes.XDAYS -> onWeekView(calendarViewButtons.get(1))
            CalendarViewTypes.WEEK -> onWeekViewBoxes(calendarViewButtons.get(2))
            CalendarViewTypes.MONTH -> onMonthView(calendarViewButtons.get(3))
            CalendarViewTypes.YEAR -> onYearView(calendarViewButtons.get(5))
            CalendarViewTypes.AGENDA -> onAgendaView(calendarViewButtons.get(4))
            CalendarViewTypes.TASKS -> if (tasksViewButton != null) {
                onTasksView(tasksViewButton)
            }
            CalendarViewTypes.EMAILS -> if (emailViewButton != null) {
                onEmailView(emailViewButton)
            } else {
                switchToViewType(CalendarViewTypes.DAY)
            }
            else -> onDayView(calendarViewButtons.get(0))
        }
    }

    /**
     * Each read builds a new ProgramSettings from the current bundle, calendar data and actions
     * manager, so callers do not share one instance.
     */
    protected val programSettings: ProgramSettings
        get() {
            return ProgramSettings(resourceBundle, calendarData, calendarActionsManager)
        }

    private val macosAccountListener: MacosChangeListener = MacCalendarDataListener(this)

    /**
     * Kept as fields because they are registered through WeakListChangeListener.
     */
    private val mailAccountsListener = ListChangeListener<MailAccount> { setupCalendarViewButtons(resourceBundle) }
    private val tasksAccountsListener = ListChangeListener<TasksAccount> { setupCalendarViewButtons(resourceBundle) }

    private val calendarFilterListener: CalendarFilterListener = CalendarFilterListenerImpl(this)

    private var monthFloatWindowListener: SettingChangeListener? = null
    private var agendaFloatWindowListener: SettingChangeListener? = null

    /**
     * Used by the push listener, so bursts of push messages lead to throttled sync runs.
     */
    private val syncThrottle = ThrottledRunner(20000L, true)

    /** The "syncquicksyncpush" setting, whose listener starts and stops the push client. */
    private var pushSyncProperty: javafx.beans.property.BooleanProperty? = null

    /** The "useproxy" setting, kept here because PropertyUtils holds it weakly. */
    private var useProxyProperty: javafx.beans.property.BooleanProperty? = null

    /**
     * Assigned in initialize; it is registered weakly, so this field is what keeps it alive.
     */
    private lateinit var localSyncAccountsListener: ListChangeListener<Account>

    /**
     * Scheduled in initialize for the start of the next day.
     */
    @JvmField
    var reminderTimerTask: TimerTask = RefreshTimerTask(this)

    /**
     * Maps the intent key of an event to its popup stage, so opening the same event again brings
     * its window to the front. Entries are removed when the stage is hidden.
     */
    private val detailStages: MutableMap<String, Stage> = HashMap()

    /**
     * Builds one inline style string of looked-up CSS color variables and sets it on gridpane,
     * from where descendants can resolve them. The four text colors are always written; the font
     * and the background entries only when their setting exists. Each entry has the form "name:
     * #hex;".
     */
    private fun changeColors() {
        val builder = StringBuilder()
        builder.append("text-color-day-today: #")
                .append(DialogUtils.toHex(PropertyUtils.getIntColorProperty("colordaydatetoday", PropertyUtils.DEFAULT_COLOR_DAY_TODAY))).append(";")
        builder.append("text-color-agenda-today: #")
                .append(DialogUtils.toHex(PropertyUtils.getIntColorProperty("agendawidgeta5datecolortoday", PropertyUtils.DEFAULT_COLOR_AGENDA_TODAY))).append(";")
        builder.append("text-color-overdue-task-date: #")
                .append(DialogUtils.toHex(PropertyUtils.getIntColorProperty("taskscolorfontoverdue", PropertyUtils.DEFAULT_COLOR_OVERDUE_TASK))).append(";")
        builder.append("text-color-overdue-text-task: #")
                .append(DialogUtils.toHex(PropertyUtils.getIntColorProperty("taskscolorfontoverduecolored", -65536))).append(";")

        // A font entry is written only when the setting exists and is not blank.
        if (PropertyUtils.hasProperty("generalfont")) {
            if (!StringUtils.isBlank(PropertyUtils.getProperty("generalfont"))) {
                val font = PropertyUtils.getFontProperty("generalfont", "")
                builder.append("-fx-font-family: \"").append(font.family).append("\";")
            }
        }

        if (PropertyUtils.hasProperty("colorbackgroundtoday")) {
            builder
                    .append("background-color-calendarview-today: #")
                    .append(
                            DialogUtils.toHex(
                                    PropertyUtils.getIntColorProperty(
                                            "colorbackgroundtoday", PropertyUtils.defaultTodayBackgroundColor()
                                    )
                            )
                    )
                    .append(";")
        }
        if (PropertyUtils.hasProperty("colorbackgroundweekend")) {
            builder
                    .append("background-color-calendarview-weekend: #")
                    .append(
                            DialogUtils.toHex(
                                    PropertyUtils.getIntColorProperty(
                                            "colorbackgroundweekend", PropertyUtils.DEFAULT_COLOR_WEEKEND
                                    )
                            )
                    )
                    .append(";")
        }
        if (PropertyUtils.hasProperty("colorbackgroundnormal")) {
            builder
                    .append("background-color-calendarview: #")
                    .append(
                            DialogUtils.toHex(
                                    PropertyUtils.getIntColorProperty(
                                            "colorbackgroundnormal", PropertyUtils.getWhiteColor()
                                    )
                            )
                    )
                    .append(";")
        }
        if (PropertyUtils.hasProperty("monthheaderbg")) {
            builder
                    .append("background-color-month-header: #")
                    .append(
                            DialogUtils.toHex(
                                    PropertyUtils.getIntColorProperty(
                                            "monthheaderbg", -16777216
                                    )
                            )
                    )
                    .append(";")
        }
        if (PropertyUtils.hasProperty("monthheaderdivcol")) {
            builder
                    .append("month-divider-color: #")
                    .append(
                            DialogUtils.toHex(
                                    PropertyUtils.getIntColorProperty(
                                            "monthheaderdivcol", -7829368
                                    )
                            )
                    )
                    .append(";")
        }
        if (PropertyUtils.hasProperty("colorbackgroundselected")) {
            builder
                    .append("background-color-month-selected: #")
                    .append(
                            DialogUtils.toHex(
                                    PropertyUtils.getIntColorProperty(
                                            "colorbackgroundselected", PropertyUtils.DEFAULT_COLOR_SELECTED
                                    )
                            )
                    )
                    .append(";")
        }
        gridpane.style = builder.toString()
    }

    /**
     * Runs the reminder check on its own thread; showAlways is passed through unchanged.
     */
    private fun checkReminders(showAlways: Boolean) {
        Thread(ReminderCheckRunnable(this, showAlways)).start()
    }

    /**
     * Toggles layout edit mode. Leaving it is refused with a warning while the main calendar view
     * is not in the layout. After leaving, calendars reload, the buttons are rebuilt, and a view
     * is installed again when the previous one is gone.
     */
    fun onEditLayout(event: ActionEvent?) {
        if (modularLayout.editMode.get()) {
            if (!modularLayout.usedUniqueViews.contains("mainCalendarView")) {
                DialogUtils.showWarning(resourceBundle.getString("layoutCalendarViewPaneWarning"), resourceBundle, null)
                return
            }
            modularLayout.editMode.set(false)
            buttonEditLayout.setLabel(resourceBundle.getString("layout"))
            calendarData.loadCalendars()
            // Read before the rebuild, because setupCalendarViewButtons replaces emailViewButton.
            val emailViewSelected = emailViewButton != null && emailViewButton!!.isSelected
            setupCalendarViewButtons(resourceBundle)
            // The email view moved into the layout, so its button no longer exists and the day
            // view is shown instead.
            if (emailViewSelected && modularLayout.usedUniqueViews.contains("emailViewPane")) {
                switchToViewType(CalendarViewTypes.DAY)
            }
            calendarData.refresh()
            // Either no view was ever installed, or the calendar pane was rebuilt by the layout
            // and no longer contains the current view.
            if (currentlyVisibleCalendarViews.size == 0
                    || !calendarviewpane!!.children.contains(currentlyVisibleCalendarViews.get(0) as Node)) {
                onDayView(dayViewButton)
            }
            return
        }
        modularLayout.editMode.set(true)
        buttonEditLayout.text = resourceBundle.getString("savelayout")
    }

    /**
     * Remove the old content and add the new [region].
     */
    private fun <T> switchToCalendarView(region: T) where T : Region, T : CalendarView {
        // Runs when no calendar pane exists. If a stored "root" layout exists, a stack holding one
        // "mainCalendarView" node (tab size 0.25) is added and the layout reloads; otherwise the
        // default layout is built, saved and loaded. Either way, reloading runs the factory that
        // sets calendarviewpane.
        if (calendarviewpane == null) {
            // Add the missing calendar pane
            val modularLayout = DatabaseAccess.getInstance().findFirst(ModularLayout::class.java, "name=?", Collections.singletonList<Any>("root"))
            if (modularLayout !== null && modularLayout._rootNode != null) {
                Logger.getGlobal().warning("switchToCalendarView adding missing calendarpane")
                val modularLayoutStack = ModularLayoutStack()
                modularLayoutStack._nodes = ArrayList<ModularLayoutNode>()
                modularLayoutStack.tabSize = 0.25
                val modularLayoutNode = ModularLayoutNode()
                modularLayoutNode.leafNodeId = "mainCalendarView"
                modularLayoutStack._nodes.add(modularLayoutNode)
                modularLayout._rootNode._stackList.add(modularLayoutStack)

                DatabaseAccess.getInstance().save(modularLayout)
                this.modularLayout.loadLayoutFromDatabase()
            } else {
                Logger.getGlobal().severe("switchToCalendarView no root layout")
                try {
                    addDefaultLayoutModules(this.modularLayout)
                    this.modularLayout.showHierarchy(false)
                    this.modularLayout.saveLayoutIntoDatabase()
                    this.modularLayout.loadLayoutFromDatabase()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Switch to the day view as default view.
            switchToViewType(CalendarViewTypes.DAY)
        }

        // Old views are told to leave before the list is cleared, and the new region is anchored
        // to all four edges so it fills the pane.
        if (calendarviewpane != null) {
            this.calendarviewpane!!.children.clear()
            for (calendarView in currentlyVisibleCalendarViews) {
                calendarView.leaveView()
            }
            currentlyVisibleCalendarViews.clear()
            currentlyVisibleCalendarViews.add(region)
            AnchorPane.setTopAnchor(region, 0.0)
            AnchorPane.setLeftAnchor(region, 0.0)
            AnchorPane.setRightAnchor(region, 0.0)
            AnchorPane.setBottomAnchor(region, 0.0)
            this.calendarviewpane!!.children.add(region)

            (region as CalendarDataView).setCalendarActionsManager(calendarActionsManager)
            (region as CalendarDataView).setCalendarData(calendarData)
            (region as CalendarDataView).setSelectedDayProperty(calendarActionsManager.selectedDayProperty())
            (region as CalendarDataView).setStartDate(startDate)
        }
        // Runs even when no pane could be found.
        calendarActionsManager.updateViews()
    }

    private val tasksRefresher = SettingChangeListener { calendarData.getTaskManager().refresh() }

    @JvmField
    val calendarRefresher = SettingChangeListener { calendarData.refresh() }

    private val dataResetRefresher = SettingChangeListener {
        calendarData.clearCache()
        calendarData.refresh()
    }

    /**
     * Switching views rewrites currentlyVisibleCalendarViews, so the rebuild is posted and not run
     * while the loop iterates the list.
     */
    private val yearViewRefresher = SettingChangeListener {
        for (calendarView in currentlyVisibleCalendarViews) {
            if (calendarView is YearView || calendarView is YearMonthColumnsView) {
                Platform.runLater { onYearView(yearViewButton) }
            }
        }
    }

    private val weekViewRefresher = SettingChangeListener {
        // Iterates over a copy, because onWeekViewBoxes clears and refills
        // currentlyVisibleCalendarViews during the loop.
        val calendarViews = ArrayList<CalendarView>(currentlyVisibleCalendarViews)
        for (calendarView in calendarViews) {
            if (calendarView is WeekViewBoxes || calendarView is WeekViewVerticalScrolling || calendarView is MultiWeekViewBoxes) {
                onWeekViewBoxes(weekViewBoxesButton)
            }
        }
    }

    private val reminderRefresher = SettingChangeListener { reminderHelper.updateReminders(calendarData) }

    /**
     * One manager per account, kept under pk plus username, for example pk 5 and username "u" give
     * "5u". The first call creates it and starts a watcher thread for it; later calls only replace
     * its progress view. The synchronized block keeps two threads from creating two managers for
     * one key.
     */
    private fun getContactSyncManager(account: Account, view: SyncContactsProgressView?): ExchangeContactsSync {
        synchronized(contactSyncManagers) {
            val key = account.pk.toString() + account.username
            var syncManager = contactSyncManagers[key]
            if (syncManager == null) {
                val newManager = ExchangeContactsSync(account, view, programSettings)
                Thread(Runnable {
                    val provider = programSettings
                    ExchangeContactWatcher(newManager, ExchangeContactWatcherCallback(newManager, provider))
                }).start()
                syncManager = newManager
                contactSyncManagers[key] = syncManager
            } else {
                syncManager.progressView = view
            }
            return syncManager
        }
    }

    private var colorChangeListener: SettingChangeListener? = null

    /**
     * Starts an upload-only calendar sync, then syncs the task list on a new thread and stops the
     * sync on the FX thread once that is done.
     */
    fun runUploadTasks() {
        syncManager.sync(SyncType.SYNC_UPLOAD_ONLY)

        Thread {
            calendarData.getTaskManager().syncTaskList(ColorUtils(), ConvertTranslations(), null)
            Platform.runLater { syncManager.stopSync() }
        }.start()
    }

    fun onHelpLayout(event: ActionEvent?) {
        DialogUtils.showVideoHelp("video_layout.m4v", resourceBundle.getString("layouthelptext"), buttonEditLayout.scene.window, programSettings)
    }

    /**
     * A refresh from the dialog copies startDate into the selected day and passes it to any
     * visible search view.
     */
    fun onJumpTo(event: ActionEvent?) {
        if (jumpToDialog == null) {
            jumpToDialog = DatePickerDialog(calendarData, resourceBundle, startDate)
            jumpToDialog!!.refreshNotifier.addListener {
                (calendarActionsManager.selectedDayProperty() as ObjectProperty<Date>).set(startDate.get())
                currentlyVisibleCalendarViews.filter { it is SearchView }
                        .forEach { (it as SearchView).onJumpToClicked(startDate.get()) }
            }
        }
        jumpToDialog!!.show(hBoxCalendarViewButtons.scene.window)
    }

    fun onShowReminders(event: ActionEvent?) = checkReminders(true)

    fun onEmailToSupport(event: ActionEvent?) {
        // Open an email composer for the support address
        val email = SUPPORT_EMAIL_ADDRESS
        val subject = SUPPORT_EMAIL_SUBJECT
        val emailManager = MailManager.store
        // The built-in composer is used only when a mail account exists and at least one sender
        // address is known; otherwise Browser.createEmail gets the address and subject.
        if (emailManager.hasAccounts()) {
            if (emailManager.senderAddresses.senderAddresses.size > 0) {
                MailComposeLauncher.composeNew(null, programSettings, email, subject, null)
                return
            }
        }
        Browser.createEmail(email, subject, "", programSettings)
    }

    fun onSuggestAFeature(event: ActionEvent?) {
        Browser.openURLWithSystemBrowser(URI.create("https://planner.example/features/plannerdesktop"))
    }

    fun onSupportForum(event: ActionEvent?) {
        Browser.openURLWithSystemBrowser(URI.create("https://groups.google.com/group/planner-desktop-support"))
    }

    fun onPrivacyPolicy(event: ActionEvent?) {
        Browser.openURLWithSystemBrowser(URI.create("https://www.planner.example/desktop/privacypolicy.html"))
    }

    fun onImportSettings(event: ActionEvent?) {
        val fileChooser = FileChooser()
        fileChooser.title = resourceBundle.getString("importsettings")
        fileChooser.extensionFilters.add(FileChooser.ExtensionFilter("Settings file (*.ini)", "*.ini"))
        val dialog = fileChooser.showOpenDialog(calendarviewpane!!.scene.window)
        if (dialog != null) {
            try {
                // The file is read as UTF-8; a missing file is only printed.
                SettingsFile.importSettings(InputStreamReader(FileInputStream(dialog), Charset.forName("utf-8")), calendarData, resourceBundle)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    fun onExportSettings(event: ActionEvent?) {
        val fileChooser = FileChooser()
        fileChooser.title = resourceBundle.getString("exportsettings")
        fileChooser.extensionFilters.add(FileChooser.ExtensionFilter("Settings file (*.ini)", "*.ini"))
        fileChooser.initialFileName = "plannersettings.ini"
        val dialog = fileChooser.showSaveDialog(calendarviewpane!!.scene.window)
        if (dialog != null) {
            try {
                // Written as UTF-8. The writer is closed only when export succeeds; an IOException
                // is printed.
                val stream = OutputStreamWriter(FileOutputStream(dialog), Charset.forName("utf-8"))
                SettingsFile.exportSettings(calendarData, stream)
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun onExport(event: ActionEvent?) {
        DialogUtils.openDialog(resourceBundle.getString("export"), "/com/prilelia/desktop/controller/export.fxml", programSettings, true)
    }

    fun onPrint(event: ActionEvent?) {
        DialogUtils.openDialog(resourceBundle.getString("print"), "/com/prilelia/desktop/controller/print.fxml", programSettings, true)
    }

    /**
     * Prints today's agenda directly: a single-day agenda view gets today's prepared events and is
     * sized to the printable area of a portrait letter page. Without a default printer a message
     * is shown, and the job ends only if the page printed.
     */
    fun onPrint2(event: ActionEvent?) {
        val agendaView = AgendaViewsSubViewSingleDay(programSettings, null, PrintAgendaCallback(this), false)
        agendaView.setEvents(calendarData.getToday(), calendarData.prepareItems(calendarData.getEvents(calendarData.getToday()), true))

        val printer = Printer.getDefaultPrinter()
        if (printer == null) {
            DialogUtils.showMessage(resourceBundle.getString("noprintererror"))
            return
        }
        val pageLayout = printer.createPageLayout(Paper.NA_LETTER, PageOrientation.PORTRAIT, Printer.MarginType.DEFAULT)
        agendaView.resize(pageLayout.printableWidth, pageLayout.printableHeight)

        val job = PrinterJob.createPrinterJob()
        if (job != null) {
            with(job) {
                if (printPage(agendaView)) {
                    endJob()
                }
            }
        }
    }

    fun onAccount(event: ActionEvent?) {
        ServerClient.openAccountPageAsync(resourceBundle)
    }

    fun onAbout(event: ActionEvent?) {
        val aboutDialog = AboutDialog(programSettings)
        aboutDialog.alert.show()
    }

    fun onQuickAdd(event: ActionEvent?) {
        DialogUtils.showFxmlDialogAt(resourceBundle.getString("newevent"), "/com/prilelia/desktop/controller/quickadd.fxml", programSettings, null, true, hBoxCalendarViewButtons.scene.window, hBoxCalendarViewButtons.scene.window)
    }

    fun onImportCalendar(event: ActionEvent?) {
        DialogUtils.openDialog(resourceBundle.getString("importics"), "/com/prilelia/desktop/controller/icsimport.fxml", programSettings, true)
    }

    fun onConnectedDevices(event: ActionEvent?) {
        DialogUtils.openDialog(resourceBundle.getString("connecteddevices"), "/com/prilelia/desktop/controller/connecteddevicesviewcontroller.fxml", programSettings, true)
    }

    fun onBuy(event: ActionEvent?) = onAccount(event)

    fun onImportLicense(event: ActionEvent?) {
        // The empty callback leaves the dialog's controller unchanged.
        DialogUtils.openDialog(resourceBundle.getString("importlicense"), "/com/prilelia/desktop/controller/importlicense.fxml", programSettings, { _: Any -> }, true)
    }

    fun onResetLayout(event: ActionEvent?) {
        // After confirmation the default layout replaces the current one and is saved, and the
        // X-days view is shown, since the null ActionEvent overload uses xDaysViewButton.
        DialogUtils.showConfirmation(resourceBundle.getString("reallyresetlayout"), null, resourceBundle, { }, Runnable {
            val modularLayout = modularLayout
            try {
                addDefaultLayoutModules(modularLayout)
                modularLayout.showHierarchy(false)
                modularLayout.saveLayoutIntoDatabase()

                onWeekView(null as ActionEvent?)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Each screen adjusts the window in turn, and then the window is centered on the primary
     * screen.
     */
    fun onCenterWindow(event: ActionEvent?) {
        val screens = ArrayList(Screen.getScreens())
        val window = toolbarMain.scene.window
        val primaryScreen = Screen.getPrimary()
        if (screens.size > 0) {
            screens.forEach({ screen -> DialogUtils.adjustWindowForScreen(screen, window, resourceBundle) })
        }
        DialogUtils.centerOnScreen(window, primaryScreen)
    }

    fun onCalendars(event: ActionEvent?) {
        // A standalone calendar tree with fresh module properties and no id, shown in a dialog
        // owned by the main window.
        val treeViewController = TreeCalendarView(programSettings, ModuleProperties(), null)
        DialogUtils.showNodeDialog(resourceBundle.getString("calendars"), treeViewController, true, toolbarMain.scene.window)
    }

    fun onOpenEML(event: ActionEvent?) {
        val fileChooser = FileChooser()
        fileChooser.title = resourceBundle.getString("emlfile")
        fileChooser.extensionFilters.add(FileChooser.ExtensionFilter("${resourceBundle.getString("emlfile")} (*.eml)", "*.eml"))
        val dialog = fileChooser.showOpenDialog(buttonEditLayout.scene.window)
        if (dialog != null) {
            EmlFileImporter.importEmlFile(dialog, calendarActionsManager)
        }
    }

    fun onNewsChanges(event: ActionEvent?) {
        try {
            Browser.openURL(resourceBundle.getString("newschanges"), "https://www.planner.example/desktop/download/newsplain.html")
        } catch (e: IOException) {
            e.printStackTrace()
            DialogUtils.showError(e)
        }
    }

    /**
     * Add a calendar view button to the calendar view button list.
     */
    private fun addCalendarViewButton(title: String, handler: CalendarViewButtonHandler, shortTitle: String): ToggleButtonAdaptive {
        // The handler receives the button itself, and the new button joins the shared toggle
        // group. Style classes: the first button gets "first", and once at least two buttons are
        // in the list, "last" moves from the previous button to the new one.
        val button = ToggleButtonAdaptive(title, shortTitle)
        button.setOnAction { handler.onButtonClicked(button) }
        button.toggleGroup = this.calendarViewsGroup

        // Add the "first" style class to the first button and move the "last" style class to the newly added button.
        if (calendarViewButtons.size == 0) {
            button.styleClass.add("first")
        } else if (calendarViewButtons.size > 1) {
            calendarViewButtons[calendarViewButtons.size - 1].styleClass.remove("last")

            button.styleClass.add("last")
        }
        calendarViewButtons.add(button)

        hBoxCalendarViewButtons.children.add(button)
        return button
    }

    /**
     * Opens settings with no specific section.
     */
    fun onSettings(event: ActionEvent?) = this.onSettings(null as CalendarActionsManager.SettingsType?)

    /**
     * A showing settings window is brought to the front. Otherwise settings.fxml is loaded next to
     * this class, shown at 800 by 600 owned by the main window, and the given section is opened
     * when event is not null. A load failure is only printed.
     */
    fun onSettings(event: CalendarActionsManager.SettingsType?) {
        if (settingsStage != null && settingsStage!!.isShowing) {
            settingsStage!!.toFront()
        } else {
            /**
             * Show the settings screen.
             */
            try {
                val loader = FXMLLoader(javaClass.getResource("settings.fxml"), resourceBundle)
                val controller: Parent = loader.load()
                val settingsController = loader.getController<SettingsController>()
                // The settings screen is told whether the layout currently shows a detail pane.
                settingsController.setHasDetailPane(
                        Utils.isDisplayed(this.detailPane))
                settingsController.setProgramSettings(programSettings)

                settingsStage = Stage()
                settingsStage!!.title = resourceBundle.getString("settings")
                settingsStage!!.initOwner(toolbarMain.scene.window)
                val scene = Scene(controller, 800.0, 600.0)
                DialogUtils.styleScene(scene)
                settingsStage!!.scene = scene
                DialogUtils.positionOver(hBoxCalendarViewButtons.scene.window, settingsStage)
                settingsStage!!.show()
                DialogUtils.ensureOnScreen(settingsStage)
                if (event != null) {
                    settingsController.openSettings(event)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Starts from createNewEventDefaults and lets the current view adjust the start date.
     * "editdefallday" can then force all-day, or turn an all-day event into a timed one with
     * default time and duration. Example: with a duration of 60, the end is start + 60·60·1000 =
     * 3600000 ms.
     */
    fun onNewEvent(event: ActionEvent?) {
        val eventParameters = createNewEventDefaults()
        val newEvent = CalendarEventDraft().setStart(eventParameters.start).setEnd(eventParameters.end)
        val mode = PropertyUtils.getEnumProperty(PropertyUtils.EditListDefaultAlldayList.values(), "editdefallday", 0)
        currentlyVisibleCalendarViews[0].modifyStartDateOfNewEvent(newEvent)
        if (mode == PropertyUtils.EditListDefaultAlldayList.ALWAYS_ALL_DAY) {
            newEvent.setAllDay(true)
        } else if (mode == PropertyUtils.EditListDefaultAlldayList.ALWAYS_TIMED && newEvent.allDay) {
            newEvent.setAllDay(false)
            newEvent.setStart(this.calendarData.toDefaultTime(newEvent.start))
            newEvent.setEnd(Date(newEvent.start.time + PropertyUtils.getIntegerProperty("editdefaultduration", 60) * 60 * 1000L))
        }
        calendarActionsManager.newEvent(null, newEvent)
    }

    /**
     * Rounds the current time up to the next full hour and adds the default duration. Example:
     * 14:20 with 60 minutes gives 15:00 to 16:00; 14:00:30 keeps 14:00 because the minutes are 0,
     * and only the seconds are cleared.
     */
    private fun createNewEventDefaults(): NewEventDefaults {
        val eventParameters = NewEventDefaults(this)
        val calendar = this.calendarData.createCalendar()
        // If the minutes of the calendar are set on a date, set a new calendar to the next hour.
        if (calendar.get(Calendar.MINUTE) > 0) {
            calendar.add(Calendar.HOUR_OF_DAY, 1)
        }
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        eventParameters.start = calendar.time
        calendar.add(Calendar.MINUTE, PropertyUtils.getIntegerProperty("editdefaultduration", 60))
        eventParameters.end = calendar.time
        return eventParameters
    }

    /**
     * Same defaults and view adjustment as onNewEvent, but only the start date is passed on for
     * the new task.
     */
    fun onNewTask(event: ActionEvent?) {
        val eventParameters = createNewEventDefaults()

        val newEvent = CalendarEventDraft().setStart(eventParameters.start).setEnd(eventParameters.end)
        currentlyVisibleCalendarViews[0].modifyStartDateOfNewEvent(newEvent)
        calendarActionsManager.newTask(null, newEvent.start)
    }

    /**
     * Each ActionEvent overload calls the button overload with the matching button field. The
     * button overloads select the button, allow the toggle guard again, install a new view and
     * store their number in "startviewcurrent" for getStartView.
     */
    fun onDayView(event: ActionEvent?) = onDayView(dayViewButton)
    fun onDayView(button: ToggleButton?) {
        button!!.isSelected = true
        selectToggleOnChange = true
        switchToCalendarView(DayView(resourceBundle, programSettings))
        PropertyUtils.setIntProperty("startviewcurrent", 1)
    }

    fun onWeekView(event: ActionEvent?) = onWeekView(xDaysViewButton)
    fun onWeekView(button: ToggleButton?) {
        button!!.isSelected = true
        selectToggleOnChange = true
        switchToCalendarView(WeekView(calendarData, startDate, resourceBundle, programSettings))
        PropertyUtils.setIntProperty("startviewcurrent", 2)
    }

    fun onWeekViewBoxes(event: ActionEvent?) = onWeekViewBoxes(weekViewBoxesButton)
    /**
     * With "weektwocols" (default true) and "weekverticalscrollable", the scrolling view is used.
     * Otherwise more than one week without two columns gives the multi-week view, for example 3
     * weeks gives MultiWeekViewBoxes set up for 3, and anything else gives the single-week boxes.
     */
    fun onWeekViewBoxes(button: ToggleButton?) {
        button!!.isSelected = true
        selectToggleOnChange = true

        if (PropertyUtils.getBooleanProperty("weektwocols", true) && PropertyUtils.getBooleanProperty("weekverticalscrollable", false)) {
            switchToCalendarView(WeekViewVerticalScrolling(programSettings, startDate))
        } else {
            val numberOfWeeks = PropertyUtils.getIntegerProperty("weekcolnumweeks", 1)
            if (numberOfWeeks > 1 && !PropertyUtils.getBooleanProperty("weektwocols", true)) {
                val multiWeeks = MultiWeekViewBoxes(programSettings, startDate, false)
                multiWeeks.setProgramSettings(programSettings, numberOfWeeks)

                switchToCalendarView(multiWeeks)
            } else {
                switchToCalendarView(WeekViewBoxes(programSettings, startDate, false, true))
            }
        }
        PropertyUtils.setIntProperty("startviewcurrent", 3)
    }

    fun onMonthView(event: ActionEvent?) = onMonthView(monthViewButton)
    fun onMonthView(button: ToggleButton?) {
        button!!.isSelected = true
        selectToggleOnChange = true

        switchToCalendarView(MonthView(startDate, programSettings))
        PropertyUtils.setIntProperty("startviewcurrent", 4)
    }

    fun onAgendaView(event: ActionEvent?) = onAgendaView(agendaViewButton)
    fun onAgendaView(button: ToggleButton?) {
        button!!.isSelected = true
        selectToggleOnChange = true

        switchToCalendarView(AgendaView(startDate, programSettings))
        PropertyUtils.setIntProperty("startviewcurrent", 5)
    }

    fun onYearView(event: ActionEvent?) = onYearView(yearViewButton)
    fun onYearView(button: ToggleButton?) {
        button!!.isSelected = true
        selectToggleOnChange = true

        // Style 1 gives the month-columns view with "yearviewcols" columns (6 by default); any
        // other value gives the plain year view.
        when (PropertyUtils.getIntegerProperty("yearviewstyle", 0)) {
            1 -> switchToCalendarView(YearMonthColumnsView(startDate, programSettings, PropertyUtils.getIntegerProperty("yearviewcols", 6)))
            else -> switchToCalendarView(YearView(programSettings, startDate))
        }
        PropertyUtils.setIntProperty("startviewcurrent", 6)
    }

    fun onTasksView(button: ToggleButton?) {
        button!!.isSelected = true
        selectToggleOnChange = true

        switchToCalendarView(TaskView(programSettings))
        PropertyUtils.setIntProperty("startviewcurrent", 7)
    }

    fun onEmailView(button: ToggleButton?) {
        button!!.isSelected = true
        selectToggleOnChange = true

        switchToCalendarView(EmailView(programSettings, selectedMailProperty, EmailView.DisplayMode.DEFAULT, false))
        PropertyUtils.setIntProperty("startviewcurrent", 8)
    }

    fun onSearch(event: ActionEvent?) {
        // Each call installs a new SearchView for the current field text.
        switchToCalendarView(SearchView(tfSearch.text, programSettings))
        // Cleared after the switch, so the group listener does not select a button again while the
        // loop below deselects all of them.
        selectToggleOnChange = false

        // Deselect all toggle buttons
        for (toggleButton in calendarViewButtons) {
            toggleButton.isSelected = false
        }
    }

    private lateinit var syncStage: Stage
    private var syncWindow: SyncMultiWindow? = null

    /**
     * A new window and stage are built when there is no window, when it has no scene, or when its
     * window is not showing. make controls whether it is positioned over the main window, shown
     * and raised; otherwise only an existing window is raised.
     */
    private fun getSyncWindow(make: Boolean): SyncMultiWindow {
        if (syncWindow == null || syncWindow!!.scene == null || !syncWindow!!.scene.window.isShowing()) {
            syncWindow = SyncMultiWindow(programSettings)
            syncStage = Stage()
            syncStage.title = resourceBundle.getString("sync")
            syncStage.initOwner(toolbarMain.scene.window)
            val scene = Scene(syncWindow, 800.0, 400.0)
            DialogUtils.styleScene(scene)
            syncStage.scene = scene
            if (make) {
                DialogUtils.positionOver(toolbarMain.scene.window, syncStage)
                syncStage.show()
                syncStage.toFront()
            }
        } else {
            if (make) {
                syncStage.toFront()
            }
        }
        return syncWindow!!
    }

    fun onSyncAll(view: ActionEvent?) {
        onSyncAll(true, SyncType.SYNC_MANUAL)
    }

    /**
     * While a sync runs, the call only raises the window when make is set. Otherwise calendars,
     * tasks, contacts and mail each start their sync into the same window. A mail sync exception
     * is printed and shown only when make is set.
     */
    fun onSyncAll(make: Boolean, syncType: SyncType) {
        val existingWindow = getSyncWindow(make)
        if (existingWindow.isSyncRunning()) {
            if (make) {
                getSyncWindow(make).toFront()
            }
        } else {
            onSync(make, syncType)
            onSyncTasks(make, syncType)
            onSyncContacts(make)

            try {
                onSyncEmails(make)
            } catch (e: Exception) {
                e.printStackTrace()
                if (make) {
                    DialogUtils.showException("Sync All", e)
                }
            }
        }
    }

    lateinit var syncManager: AccountSyncController

    fun onSync(view: ActionEvent?) {
        onSync(true, SyncType.SYNC_MANUAL)
    }

    /**
     * The calendar sync manager reports into the shared sync window, whose owner is the main
     * toolbar's window.
     */
    fun onSync(make: Boolean, syncType: SyncType) {
        syncManager.syncAll(make, syncType, null, getSyncWindow(make), toolbarMain.scene.window)
    }

    fun onPrev(view: ActionEvent?) {
        // Moves startDate back through the visible view; nothing happens while no view is
        // installed.
        if (currentlyVisibleCalendarViews.size > 0) {
            currentlyVisibleCalendarViews.get(0).prevNextDay(startDate, CalendarView.Direction.PREV)
        }
    }

    fun onToday(view: ActionEvent?) {
        // Search views are told first, then startDate and the selected day become today, and a
        // today event is fired.
        currentlyVisibleCalendarViews.filter { it is SearchView }
                .forEach { (it as SearchView).onTodayClicked() }
        startDate.value = calendarData.getToday()
        (calendarActionsManager.selectedDayProperty() as ObjectProperty<Date>).value = startDate.value
        calendarActionsManager.todayRequested().fire()
    }

    fun onNext(view: ActionEvent?) {
        if (currentlyVisibleCalendarViews.size > 0) {
            currentlyVisibleCalendarViews.get(0).prevNextDay(startDate, CalendarView.Direction.NEXT)
        }
    }

    /**
     * Without a visible detail pane, a popup stage is used. With "detailindwin" the remembered
     * popup is dropped; a node already in a scene lends its window; with no stage left, a new
     * popup is opened for pane, or an existing one for the same event is raised. An existing
     * stage, or the detail pane when it is visible, first asks its ClosableView content to close
     * and is only then replaced, hidden or cleared.
     */
    fun <T> showDetailView(pane: T?, node: Node?) where T : Pane, T : ClosableView {
        if (!Utils.isDisplayed(detailPane)) {
            val separateWindow = PropertyUtils.getBooleanProperty("detailindwin", false)
            if (separateWindow) {
                detailPopupStage = null
            }
            if (node != null && node.scene != null) {
                detailPopupStage = node.scene.window as Stage
            }
            if (detailPopupStage == null) {
                if (pane != null) {
                    // The intent key comes from the event of a detail or edit pane, together with
                    // its calendar and account; other panes get no key and always open a new
                    // stage.
                    var intentPk: String? = null
                    if (pane is DetailView) {
                        val event = pane.event
                        if (event != null) {
                            intentPk = event.getIntentPk(calendarData.getCalendar(event), calendarData.getAccount(event))
                        }
                    }
                    if (pane is EditView) {
                        val event = pane.getEvent()
                        if (event != null) {
                            intentPk = event.getIntentPk(calendarData.getCalendar(event), calendarData.getAccount(event))
                        }
                    }
                    if (intentPk != null && detailStages.containsKey(intentPk)) {
                        val stage = detailStages[intentPk]!!
                        if (stage.isShowing) {
                            stage.toFront()
                            return
                        }
                    }
                    pane.setIsInPopUpWindow(true)
                    // The stored size defaults to 500 by 800 and is never smaller than 500 by 400.
                    // It is bound back to the setting, so resizes are remembered.
                    val size = PropertyUtils.getIntArrayProperty("detailstagesize", "500;800", 2)
                    detailPopupStage = DialogUtils.showInStage(resourceBundle.getString("editview"), pane, Math.max(size[0], 500),
                            Math.max(size[1], 400), true, toolbarMain.scene.window, toolbarMain.scene.window)
                    PropertyUtils.bindStageSize(detailPopupStage, "detailstagesize", "500;800")
                    if (intentPk != null) {
                        detailStages[intentPk] = detailPopupStage!!
                    }
                    // Closing is routed through closeDetailView and the window request is
                    // consumed, so the window does not close directly.
                    detailPopupStage!!.scene.window.setOnCloseRequest { event ->
                        calendarActionsManager.closeDetailView(null, false, true, (event.target as Stage).scene.root)
                        event.consume()
                    }
                    val stageKey = intentPk
                    // The key is copied into a local, so the hidden handler removes the entry for
                    // this stage even after detailPopupStage has changed.
                    detailPopupStage!!.scene.window.setOnHidden {
                        if (stageKey != null) {
                            detailStages.remove(stageKey)
                        }
                    }
                }
                return
            }
            // The popup is changed only after its root agrees to close: a null pane hides it and
            // clears the field, and any other pane becomes the new root.
            checkCanBeClosed(Collections.singletonList(detailPopupStage!!.scene.root).iterator(), CompletionCallback<Boolean> { closable ->
                if (closable) {
                    leaveViews(Collections.singletonList(detailPopupStage!!.scene.root))
                    if (pane == null) {
                        detailPopupStage!!.hide()
                        detailPopupStage = null
                        return@CompletionCallback
                    }
                    pane.setIsInPopUpWindow(false)
                    detailPopupStage!!.scene.root = pane
                    DialogUtils.ensureOnScreen(detailPopupStage)
                    detailPopupStage!!.toFront()
                }
            })
        } else {
            // Same consent check against every child of the detail pane.
            checkCanBeClosed(detailPane!!.children.iterator(), CompletionCallback<Boolean> { closable ->
                if (closable) {
                    leaveViews(detailPane!!.children)
                    // Children present before the post are remembered. Any child added until the
                    // post runs is also told to leave, and then all are removed before the new
                    // pane is anchored in.
                    val previousChildren = ArrayList(detailPane!!.children)
                    Platform.runLater {
                        val addedChildren = ArrayList(detailPane!!.children)
                        addedChildren.removeAll(previousChildren)
                        leaveViews(addedChildren)
                        detailPane!!.children.clear()
                        if (pane != null) {
                            Logger.getGlobal().info("add detail view: " + pane.javaClass.name)
                            Utils.addAnchoredChild(detailPane, pane)
                        }
                    }
                    DialogUtils.revealNode(detailPane)
                }
            })
        }
    }

    /**
     * Same as showDetailView without a source node, so the window is not taken from a node.
     */
    fun <T> openDetailView(pane: T?) where T : Pane, T : ClosableView {
        showDetailView(pane, null)
    }

    /**
     * Asks the detail views one after another whether they can be closed and reports true when all agreed.
     */
    private fun checkCanBeClosed(iterator: Iterator<Node>, callback: CompletionCallback<Boolean>) {
        // Walks the nodes asynchronously. It stops at the first ClosableView and asks it.
        // It resumes with the same iterator only from that component's callback, and only when the
        // answer was true. A refusal ends the walk and the callback is never invoked, so callers
        // act only on full consent. Nodes that are not ClosableView are skipped. An empty
        // or component-free iterator reports true at once.
        var allClosable = true
        while (iterator.hasNext()) {
            val node = iterator.next()
            if (node is ClosableView) {
                node.canBeClosed { closable ->
                    if (closable) {
                        checkCanBeClosed(iterator, callback)
                    }
                }
                // Stops at the first ClosableView; its own callback continues the walk.
                allClosable = false
                break
            }
        }
        if (allClosable) {
            callback.finished(true)
        }
    }

    /**
     * Data refreshes first; passing startDate to each view is posted to the FX queue.
     */
    protected fun refreshViews() {
        calendarData.refresh()
        for (calendarView in currentlyVisibleCalendarViews) {
            Platform.runLater { calendarView.setStartDate(startDate) }
        }
    }

    fun hasDetailPane(): Boolean {
        return Utils.isDisplayed(detailPane)
    }

    /**
     * Shows a non-blocking error alert with the exception's localized message.
     */
    fun showErrorAlert(e: Throwable) {
        val alert = Alert(Alert.AlertType.ERROR)
        alert.title = "Error"
        alert.headerText = "Unfortunately an error has occurred."
        alert.contentText = e.localizedMessage
        alert.show()
    }

    /**
     * With "reminderssound" on and an existing file, the sound plays once; a format that the media
     * stack rejects shows a message with the path. The reminder stage is then bound to the stored
     * "rempopupstage" bounds and shown in front.
     */
    fun showReminderWindow() {
        if (PropertyUtils.getBooleanProperty("reminderssound", false)) {
            val file = File(PropertyUtils.getPropertyOrDefault("remindersoundfile", ""))
            try {
                if (file.exists()) {
                    val media = Media(file.toURI().toString())
                    val player = MediaPlayer(media)
                    player.play()
                }
            } catch (e: MediaException) {
                e.printStackTrace()
                DialogUtils.showMessage(resourceBundle.getString("mediaunsupportedsound") + " " + file.absolutePath)
            }
        }
        PropertyUtils.bindStageBounds(reminderStage, "rempopupstage", "-1;-1;600;400", 50, 50, false)
        reminderStage!!.show()
        reminderStage!!.toFront()
    }

    /**
     * Synchronized, and also locked as a whole inside getContactSyncManager.
     */
    private val contactSyncManagers = Collections.synchronizedMap(HashMap<String, ExchangeContactsSync>())

    /**
     * Synchronize the contacts.
     */
    fun onSyncContacts(view: ActionEvent?) {
        onSyncContacts(true)
    }

    /**
     * Adds a contacts progress view to the sync window and syncs on a new thread, account by
     * account, for accounts with contact sync on. Each one first uploads changes, and downloads
     * only when "contactssyncuploadonly" is off. A failing account adds its error to the progress
     * view and the loop moves on.
     */
    fun onSyncContacts(make: Boolean) {
        val window = getSyncWindow(make)
        val progressView = SyncContactsProgressView(programSettings, window, toolbarMain.scene.window)
        window.addSyncProgressView(progressView)
        Thread(Runnable {
            // One state object is shared by all accounts in this run and is later used to update
            // the contact lookup index.
            val program = ContactSyncState()
            // Copied so that account changes during the sync do not affect the loop.
            val accounts = ArrayList(AccountRepository.getInstance(resourceBundle).accounts)
            for (account in accounts) {
                if (account.isSyncContacts) {
                    try {
                        val uploadOnly = PropertyUtils.getBooleanProperty("contactssyncuploadonly", false)
                        // Google accounts are synced only when they carry the contacts scope.
                        if (account.accountType == Account.AccountType.GOOGLE_CALENDAR && account._isHasContactsScope()) {
                            progressView.syncAccount(account)
                            val googleContactSync = GoogleContactsSync(account, progressView)
                            // Refresh the access token when it has expired.
                            if (googleContactSync.account.oauth2expireson == null || !Date().before(googleContactSync.account.oauth2expireson)) {
                                val refreshtoken = googleContactSync.account.getOauth2refreshtoken(ColorUtils())
                                val keyVersion = GoogleCredentials.KeyVersion.values().get(googleContactSync.account.oauth2keyversion)
                                val tokenResponse = OAuth2Utils.refreshGoogleToken(null, refreshtoken, null, keyVersion)
                                if (tokenResponse == null) {
                                    throw TokenRefreshException()
                                }
                                googleContactSync.account.setOauth2accesstoken(tokenResponse.accessToken, ColorUtils())
                                // The new expiry is 10 s before the server's value, for example
                                // expiresIn 3600 gives now plus 3590000 ms. The account is saved
                                // with the new token.
                                googleContactSync.account.oauth2expireson = Date(Date().time + (tokenResponse.expiresIn - 10) * 1000L)
                                DatabaseAccess.getInstance().save(googleContactSync.account)
                            }

                            googleContactSync.uploadChangedContacts(resourceBundle, program)
                            if (!uploadOnly) {
                                googleContactSync.syncContacts(resourceBundle, program)
                            }
                        } else if (account.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR) {
                            progressView.syncAccount(account)
                            // Exchange accounts reuse their cached manager, which now reports to
                            // this progress view.
                            val exchangeSyncManager = getContactSyncManager(account, progressView)
                            exchangeSyncManager.uploadContacts(program)

                            if (!uploadOnly) {
                                exchangeSyncManager.syncContacts(ExchangeFolderRef(), program)
                            }
                        } else if (account.accountType == Account.AccountType.CARDDAV_CALENDAR) {
                            progressView.syncAccount(account)
                            val carddavSync = CardDavContactSync(account.username,
                                    account.getPassword(ColorUtils()),
                                    account.url,
                                    account.isIgnoreSSLHostProblems, programSettings, account)
                            carddavSync.upload(program)
                            if (!uploadOnly) {
                                carddavSync.download(program)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        progressView.addMessage(account.displayName + ": " + e.localizedMessage)
                    }
                }
            }
            // After all accounts, contact listeners and the lookup index are updated on the FX
            // thread; calendar data refreshes on this thread.
            Icon.showNotification("Contacts", "Sync finished")
            Platform.runLater {
                ContactRepository.getInstance().lock.notifyListeners()
                ContactRepository.getInstance().lookupIndex.update(program)
            }
            progressView.addMessage(resourceBundle.getString("finished"))
            progressView.syncFinished()
            calendarData.refresh()
        }).start()
    }

    /**
     * Mail sync from the menu with the window shown. A MessagingException caused by an SSL
     * handshake failure gets a dedicated message; other errors get the generic exception dialog.
     */
    fun onSyncEmails(view: ActionEvent?) {
        try {
            onSyncEmails(true)
        } catch (e: MessagingException) {
            e.printStackTrace()
            val cause = e.cause
            if (cause is SSLHandshakeException) {
                DialogUtils.showMessage("SSL handshake error. It wasn't possible to create an encrypted connection to the mail server. Have you maybe installed Avast or another virus scanner that infiltrates SSL connections?")
            } else {
                DialogUtils.showException("Sync Emails", e)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            DialogUtils.showException("Sync Emails", e)
        }
    }

    /**
     * Does nothing without mail accounts. Before syncing, sender addresses and stored aliases
     * whose account pk is no longer among the accounts are removed.
     */
    fun onSyncEmails(make: Boolean) {
        if (MailManager.store.accounts.items.size == 0) {
            return
        }

        val accountSet = MailManager.store.accounts.items.stream().map { a ->
            a.pk
        }.collect(Collectors.toSet())
        MailManager.store.senderAddresses.senderAddresses.removeIf {
            !accountSet.contains(it.fkMailAccount)
        }

        val pd = DatabaseAccess.getInstance()
        // "1=1" loads every stored alias so each one can be checked against the account set.
        pd.findWhere(MailAlias::class.java, "1=1", null).forEach {
            if (!accountSet.contains(it.fkMailAccount)) {
                DatabaseAccess.getInstance().delete(it)
            }
        }

        val existingWindow = getSyncWindow(make)

        val emailProgress = SyncMailsProgressView(programSettings, existingWindow)
        existingWindow.addSyncProgressView(emailProgress)
        Thread {
            try {
                // The folder tree is synced too when the layout contains a mail folder tree
                // module.
                MailManager.syncAll(emailProgress, MailSyncOptions(false, modularLayout.containsModuleType(MailFolderTreeView::class.java)))
                emailProgress.addMessage(resourceBundle.getString("finished"))
            } catch (e: AuthenticationRequiredException) {
                // A missing login opens the authentication error for that mail account, owned by
                // the calendar pane's window.
                AccountErrorController.showAuthenticationError(e.mailAccount, programSettings, calendarviewpane!!.scene.window)
            } catch (e: Exception) {
                DialogUtils.showException("Sync Emails", e)
            } finally {
                // The progress view is marked finished whether the sync succeeded or failed.
                emailProgress.syncFinished()
            }
        }.start()
    }

    fun onSyncTasks(view: ActionEvent?) {
        onSyncTasks(true, SyncType.SYNC_MANUAL)
    }

    /**
     * A progress view is added only when at least one visible account is neither LOCAL nor MACOS.
     * The task sync is submitted to the tasks executor either way, in which case progress is null.
     */
    fun onSyncTasks(make: Boolean, syncType: SyncType) {
        var emailProgress: SyncTasksProgressView? = null
        var syncAccounts = false
        // Iterates a copy of the account list, so changes during the check do not disturb it.
        for (account in ArrayList(calendarData.getTaskManager().accounts.items)) {
            if (account.accountType != TasksAccount.TasksAccountType.LOCAL && account.isVisible() && account.accountType != TasksAccount.TasksAccountType.MACOS) {
                syncAccounts = true
                break
            }
        }

        if (syncAccounts) {
            val existingWindow = getSyncWindow(make)

            emailProgress = SyncTasksProgressView(programSettings, existingWindow)

            existingWindow.addSyncProgressView(emailProgress)
        }
        val progress = emailProgress
        CalendarData.tasksExecutor.submit(Runnable {
            try {
                calendarData.getTaskManager().syncAccounts(
                        ColorUtils(),
                        false,
                        ConvertTranslations(),
                        progress,
                        programSettings,
                        syncType
                )
                // The finished message is skipped when there is no progress view.
                progress?.syncProgressMsg(resourceBundle.getString("finished"))
            } catch (e: Exception) {
                e.printStackTrace()
                progress!!.syncProgressMsg(e.localizedMessage)
            } finally {
                // The sync window closes once every progress view in it has finished.
                progress?.syncFinished(true, null, false, null, false, null)
            }
        })
    }

    /**
     * Show the floating month window.
     */
    fun showFloatingMonthWindow() {
        // With "monthfloatwindow" on, any open floating month stage is hidden and a new one is
        // shown on the next pulse. It is bound to the shared startDate, and its style is
        // transparent or utility depending on "monthfloatpopupstagetransp".
        if (PropertyUtils.getBooleanProperty("monthfloatwindow", false)) {
            Platform.runLater {
                if (SingleMonthFloatingView.floatMonthStage != null) {
                    SingleMonthFloatingView.floatMonthStage.hide()
                }
                SingleMonthFloatingView.showFloatingMonthStage(calendarData, calendarActionsManager, startDate, ModuleProperties(), programSettings,
                        if (PropertyUtils.getBooleanProperty("monthfloatpopupstagetransp", false)) StageStyle.TRANSPARENT else StageStyle.UTILITY)
            }
        }
    }

    /**
     * Show the floating agenda window.
     */
    fun showFloatingAgendaWindow() {
        // Same flow for the agenda window under "agendafloatwindow". The stage style comes from
        // the same transparency setting that the month window reads.
        if (PropertyUtils.getBooleanProperty("agendafloatwindow", false)) {
            Platform.runLater {
                if (SingleAgendaFloatingView.floatAgendaStage != null) {
                    SingleAgendaFloatingView.floatAgendaStage.hide()
                }
                SingleAgendaFloatingView.showFloatingAgendaStage(calendarData, calendarActionsManager, startDate, ModuleProperties(), programSettings,
                        if (PropertyUtils.getBooleanProperty("monthfloatpopupstagetransp", false)) StageStyle.TRANSPARENT else StageStyle.UTILITY)
            }
        }
    }
}
