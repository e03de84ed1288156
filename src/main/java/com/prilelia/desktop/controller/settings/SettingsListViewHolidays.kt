/*
 * Shows a tree of public holiday calendars, with group rows and checkable zone rows under them.
 * viewWillAppear clears recorded clicks and starts a background thread. That thread indexes the
 * local calendars by a normalized idurl and fetches a JSON list of groups over HTTP, then one zone
 * list per group. It builds the tree items off the FX thread and hands them over with
 * Platform.runLater. A cell is checked if the user clicked it, or otherwise if its URL is in
 * calendarsByUrl. A toggle records the click and asks actionsManager to add or remove that URL.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.common.http.HttpHelper
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.network.GoogleCredentials
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.scene.control.CheckBox
import javafx.scene.control.CheckBoxTreeItem
import javafx.scene.control.TreeCell
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.control.cell.CheckBoxTreeCell
import javafx.scene.layout.StackPane
import javafx.util.Callback
import org.apache.commons.lang.StringUtils
import java.util.ResourceBundle

class SettingsListViewHolidays(
        private val resourceBundle: ResourceBundle,
        internal val programSettings: ViewContext)
    : StackPane(), ViewAppearListener {
    /**
     * Written by the background thread and read by cells on the FX thread; it stays null until the
     * first load, and cells then show unchecked.
     */
    internal var calendarsByUrl: HashMap<String, Calendar>? = null

    /** Check state the user set on zone rows, by zone URL; it wins over calendarsByUrl. */
    private val checkedByUrl = HashMap<String?, Boolean>()

    private val treeView = TreeView<GoogleCredentials>()

    init {
        treeView.isShowRoot = false
        treeView.root = treeView.root

        treeView.cellFactory = Callback {
            createTreeCell(this, it)
        }
        children.add(treeView)
    }

    override fun viewWillAppear() {
        // The reload reads the calendars again, so earlier clicks no longer override them.
        checkedByUrl.clear()
        // The network fetches run on a new thread so the FX thread stays responsive, and every
        // appearance starts another one.
        Thread {
            loadHolidays(this)
        }.start()
    }

    private fun createTreeCell(holidays: SettingsListViewHolidays, view: TreeView<GoogleCredentials>): TreeCell<GoogleCredentials> {
        // Custom checkbox cell.
        return object : CheckBoxTreeCell<GoogleCredentials>() {
            override fun updateItem(username: GoogleCredentials?, empty: Boolean) {
                super.updateItem(username, empty)
                // A safe cast, so if the graphic is not a CheckBox the enable, select and action
                // steps are skipped.
                val checkBox = graphic as? CheckBox
                if (!empty && username != null) {
                    text = username.label
                    if (checkBox != null) {
                        // Group rows are disabled, so only zone rows can be toggled.
                        DialogUtils.setEnabled(checkBox, !username.isGroup)
                    }
                    // A recorded click wins. Otherwise the row is checked if a local calendar has
                    // this URL, and a null map gives false. For example, a stored calendar the
                    // user just unchecked shows unchecked.
                    checkBox?.isSelected = holidays.checkedByUrl[username.url]
                            ?: holidays.calendarsByUrl?.containsKey(username.url) ?: false
                    // Set again on every update, because cells are reused for other items and must
                    // act on the current one.
                    checkBox?.setOnAction {
                        onCheckChanged(checkBox, holidays, username, it)
                    }
                }
            }

            private fun onCheckChanged(checkBox: CheckBox, holidays: SettingsListViewHolidays, username: GoogleCredentials, it: ActionEvent?) {
                val selected = checkBox.isSelected
                // Recorded before actionsManager is called, so a redraw keeps the clicked state
                // rather than the calendar map's.
                holidays.checkedByUrl[username.url] = selected
                if (selected) {
                    holidays.programSettings.actionsManager.addCalendarUrl(username.url)
                } else {
                    holidays.programSettings.actionsManager.removeCalendarUrl(username.url)
                }
            }
        }
    }

    private fun addChildItem(
            rootLevel1Item: TreeItem<GoogleCredentials>,
            item: TreeItem<GoogleCredentials>) {
        rootLevel1Item.children.add(item)
    }

    private fun setTreeRoot(holidays: SettingsListViewHolidays, rootItem: TreeItem<GoogleCredentials>) {
        holidays.treeView.root = rootItem
    }

    private fun loadHolidays(holidays: SettingsListViewHolidays) {
        holidays.calendarsByUrl = kotlin.run {
            val calendarsByUrl = HashMap<String, Calendar>()
            for (cal in holidays.programSettings.settings.calendars.filter { it.calendarType == Calendar.CalendarType.LOCAL }) {
                var idurl = cal.idurl
                // For holiday-group ids, a short prefix before the first dot is dropped when that
                // dot is within the first five characters. For example, an idurl starting en.usa
                // followed by the suffix becomes usa followed by the suffix. The suffix contains a
                // dot, so indexOf never returns -1 here.
                if (StringUtils.endsWith(idurl, "#holiday@group.v.calendar.google.com")) {
                    // Remove beginning, if any.
                    if (idurl.indexOf(".") < 5) {
                        idurl = idurl.substring(idurl.indexOf(".") + 1)
                    }
                }
                // If two local calendars normalize to the same URL, the later one replaces the
                // earlier.
                calendarsByUrl[idurl] = cal
            }
            calendarsByUrl
        }

        val rootItem = TreeItem<GoogleCredentials>()
        // If parsing yields null, no groups are added, but the empty root is still installed
        // below.
        val holidaysSubjects = MailUtils.parseJson(HttpHelper.fetchPlain("https://www.calendar-app.example/publiccalendars4.json"))
        holidaysSubjects?.get("rows")
                ?.forEach { holidayJson ->
                    val countryLabel = holidayJson["label"]?.textValue
                    val countryUrl = holidayJson["url"]?.textValue
                    val countries = holidayJson["countries"]?.textValue
                    val rootLevel1Item: TreeItem<GoogleCredentials> = TreeItem(GoogleCredentials(countryLabel, countryUrl, true))

                    // Add children now.
                    val holidaysCountries = HttpHelper.fetchPlain(countryUrl)
                    val holidaysCountriesJson = MailUtils.parseJson(holidaysCountries)

                    holidaysCountriesJson?.get("rows")
                            ?.forEach { holidayZone ->
                                // Get details for JSON
                                val holidayZoneLabel = holidayZone["label"].textValue
                                val holidayZoneUrl = holidayZone["url"].textValue
                                rootLevel1Item.children.add(CheckBoxTreeItem(GoogleCredentials(holidayZoneLabel, holidayZoneUrl)))
                            }

                    Platform.runLater {
                        addChildItem(rootItem, rootLevel1Item)
                    }
                }

        // runLater runs tasks in the order they were queued, so every group is attached before
        // this root is put in the tree.
        Platform.runLater {
            setTreeRoot(holidays, rootItem)
        }
    }
}
