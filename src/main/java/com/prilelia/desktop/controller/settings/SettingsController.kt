/*
 * Builds the settings window's page list and shows one page at a time. Each page pairs a resource
 * key with a factory. Choosing a page in the list builds it the first time, caches it by key, and
 * puts it in the content pane. setProgramSettings must run after FXML initialize, because page
 * titles are read from the bundle stored there. setHasDetailPane must run before the detail view
 * page is first chosen, because its factory reads the flag only then. FXML pages get the calendar
 * data and context. The task and mail account pages reach the sync options page through
 * selectPage.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.CalendarDataAware
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.FXMLLoader
import javafx.fxml.Initializable
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.ListView
import javafx.scene.layout.StackPane

/**
 * The settings window: the pages are listed on the left; a page is built the first time it is
 * chosen and shown on the right.
 */
class SettingsController : ProgramSettingsAware2, Initializable {

    /** A page: its title key and how it is built. */
    class Page(val key: String, val title: String, val create: () -> Node) {
        /**
         * The list view's default cells show toString, so each row shows the translated title.
         */
        override fun toString() = title
    }

    @FXML lateinit var listViewPages: ListView<Page>
    @FXML lateinit var paneContent: StackPane

    /**
     * Set in initialize. page() reads it, so no Page can be made before FXML loading finishes.
     */
    private lateinit var resources: ResourceBundle
    private lateinit var context: ViewContext
    private var hasDetailPane = false
    /**
     * Built nodes keyed by page key. A page is built at most once and then reused, so its controls
     * keep their state between visits.
     */
    private val builtPages = HashMap<String, Node>()

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        this.resources = resources!!
        // A null selection, as when the selection is cleared, leaves the current page showing.
        listViewPages.selectionModel.selectedItemProperty().addListener { _, _, page -> if (page != null) showPage(page) }
    }

    fun setHasDetailPane(hasDetailPane: Boolean) {
        this.hasDetailPane = hasDetailPane
    }

    override fun setProgramSettings(context: ViewContext) {
        this.context = context
        val bundle = context.bundle
        val pages = listOf(
            page("general") { SettingsListViewDisplayAndUseGeneral(context) },
            page("day") { SettingsListViewDayView(context) },
            page("week") { SettingsListViewWeekViewBoxes(context) },
            page("month") { SettingsListViewMonthView(context) },
            page("agendaview") { SettingsListViewAgendaView(context) },
            // Without a detail pane in the main window the detail view stands alone.
            page("detailview") { SettingsListViewDisplayAndUseDetailView(bundle, !hasDetailPane) },
            page("editview") { SettingsListViewDisplayAndUseEdit(context) },
            page("search") { SettingsListViewDisplayAndUseSearch(context) },
            page("tasks") { SettingsListViewTaskView(bundle, context) },
            page("print") { SettingsListViewPrintView(context) },
            page("emails") { SettingsListViewEmailsView(bundle, context) },
            page("contacts") { SettingsListViewDisplayAndUseContacts(context) },
            page("weather") { SettingsListViewWeather(bundle, context.settings) },
            page("holidays") { SettingsListViewHolidays(bundle, context) },
            page("shortcuts") { loadPage("settingsshortcuts.fxml") },
            page("calendaraccounts") { loadPage("settingsaccounts.fxml") },
            page("contactaccounts") { loadPage("settingscontacts.fxml") },
            page("emailaccounts") { loadPage("settingsmailaccounts.fxml") },
            page("taskaccounts") { loadPage("settingstaskaccounts.fxml") },
            page("sync_options") { SettingsListViewSyncOptions(context) },
            page("system") { SettingsSystem(context) })
        listViewPages.items.setAll(pages)
        // Selecting index 0 fires the selection listener, so the first page is built and shown at
        // once.
        listViewPages.selectionModel.select(0)
    }

    /**
     * ResourceBundle.getString throws MissingResourceException for an unknown key, so every page
     * key needs an entry in the bundle.
     */
    private fun page(key: String, create: () -> Node) = Page(key, resources.getString(key), create)

    /**
     * Loads an FXML page of the settings and hands it the calendar data and the context; the
     * account pages' sync options button leads to the sync options page.
     */
    private fun loadPage(fxml: String): Node {
        // The path is absolute on the class path. For example, "settingsaccounts.fxml" resolves to
        // /com/prilelia/desktop/controller/settingsaccounts.fxml. The bundle serves the FXML's
        // %key lookups.
        val loader = FXMLLoader(SettingsController::class.java.getResource("/com/prilelia/desktop/controller/$fxml"), resources)
        val root: Parent = loader.load()
        // Each cast below uses as?, so a controller that lacks one of these types is skipped, not
        // failed.
        val controller: Any? = loader.getController()
        (controller as? CalendarDataAware)?.setCalendarData(context.settings)
        (controller as? ProgramSettingsAware2)?.setProgramSettings(context)
        // selectPage goes through the list selection, so the sync options page is built or reused
        // just as if it had been clicked.
        val openSyncOptions = Runnable { selectPage("sync_options") }
        (controller as? SettingsTaskAccountsController)?.setOnSyncOptionsClicked(openSyncOptions)
        (controller as? SettingsMailAccountsController)?.setOnSyncOptionsClicked(openSyncOptions)
        return root
    }

    private fun showPage(page: Page) {
        // create runs only when the key has no cached node yet.
        val node = builtPages.getOrPut(page.key) { page.create() }
        // setAll replaces the pane's single child, so only one page is ever attached.
        paneContent.children.setAll(node)
        (node as? ViewAppearListener)?.viewWillAppear()
    }

    fun selectPage(key: String) {
        // A key with no page selects nothing and leaves the current page in place.
        listViewPages.items.firstOrNull { it.key == key }?.let { listViewPages.selectionModel.select(it) }
    }

    /**
     * Shows the page that goes with the type.
     */
    fun openSettings(type: CalendarActionsManager.SettingsType) {
        // The name is lowercased to form the key, so a constant named WEATHER selects the page
        // keyed "weather".
        selectPage(type.name.lowercase())
    }
}
