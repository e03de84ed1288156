/*
 * Dialog controller that finds which events of a chosen writable calendar came from an ICS file
 * and deletes them after confirmation. setProgramSettings must run first: it stores the
 * ViewContext that programSettings unwraps, fills the calendar combo box and wires its listener.
 * Choosing a file, toggling the time-and-title check or changing calendar each call
 * loadEventsFromFile. That call rebuilds the shared event list, its duplicate-guard set and the
 * event view box, and updateDeleteButton then enables deletion only when something matched.
 * onDeleteFromCalendar deletes every listed event and closes the window.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.foundation.ICSParts
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.RecurrenceParser
import com.prilelia.desktop.view.SearchAgendaViewTextEventView
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.sun.javafx.collections.ObservableListWrapper
import java.io.File
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.layout.VBox
import javafx.stage.FileChooser

class UndoICSImportController : ProgramSettingsAware2, Initializable {

    @FXML
    lateinit var labelFile: Label

    @FXML
    lateinit var labelXEventsInFile: Label

    @FXML
    lateinit var comboBoxCalendar: ComboBox<Calendar>

    @FXML
    lateinit var buttonDelete: Button

    @FXML
    lateinit var vBoxEvents: VBox

    @FXML
    lateinit var checkSearchTimeTitle: CheckBox

    override fun initialize(location: URL?, resources: ResourceBundle?) {

    }

    private var viewContext: ViewContext? = null

    /**
     * Throws if read before setProgramSettings has stored a context, and every handler below reads
     * it.
     */
    val programSettings: ViewContext
        get() = viewContext!!

    override fun setProgramSettings(programSettings: ViewContext) {
        this.viewContext = programSettings
        // Only visible calendars that are writable are offered, since matched events are deleted
        // from the selection.
        comboBoxCalendar.items = ObservableListWrapper(programSettings.settings.getVisibleCalendars(false).filter { it.isWritable })
        val calCellFactory = Utils.createCalendarCellFactory()
        comboBoxCalendar.cellFactory = calCellFactory
        comboBoxCalendar.buttonCell = calCellFactory.call(null)
        // The listener is registered after this selection, so it does not fire here; the button
        // state is set explicitly at the end instead.
        comboBoxCalendar.selectionModel.select(programSettings.settings.defaultCalendar)
        // Switching calendars reloads the matched list for the newly chosen calendar when a file
        // has been chosen, then re-evaluates the delete button.
        comboBoxCalendar.selectionModel.selectedItemProperty().addListener { _, _, _ ->
            if (labelFile.text.isNotBlank()) {
                loadEventsFromFile()
            }
            updateDeleteButton()
        }

        updateDeleteButton()
    }


    private fun updateDeleteButton() {
        // Delete is enabled only when the last load matched at least one event.
        buttonDelete.isDisable = selectedEvents.isEmpty()
    }

    private var parsedIcs: ICSParts? = null

    fun onSelectFile(e: ActionEvent) {
        val fileChooser = FileChooser()
        fileChooser.title = programSettings.bundle.getString("icsfile")
        fileChooser.extensionFilters.add(FileChooser.ExtensionFilter("${programSettings.bundle.getString("icsfile")} (*.ics)", "*.ics"))
        // A cancelled dialog returns null and leaves the previous file and list in place.
        val selectedFile = fileChooser.showOpenDialog(comboBoxCalendar.scene.window)
        if (selectedFile != null) {
            labelFile.text = selectedFile.absolutePath
            loadEventsFromFile()
            updateDeleteButton()
        }
    }

    fun onCheckSearchTimeTitleChanged(e: ActionEvent) {
        // The file label doubles as the stored path; while it is blank there is nothing to
        // re-match.
        if (labelFile.text.isNotBlank()) {
            loadEventsFromFile()
            updateDeleteButton()
        }
    }

    private fun loadEventsFromFile() {
        // All three are cleared together so the list, the set and the visible rows stay in step,
        // dropping matches from the previous file or calendar.
        selectedEvents.clear()
        selectedEventSet.clear()
        vBoxEvents.children.clear()
        // The file is read again on every reload, so the list reflects its current content.
        parsedIcs = ICSParts(File(labelFile.text).readText())
        // First pass per event block: a stored, non-deleted event in the selected calendar with
        // the same UID is listed.
        parsedIcs?.calendars?.forEach { calendarBlock ->
            calendarBlock.events.forEach { eventBlock ->
                eventBlock.properties["UID"]?.value?.let { eventUid ->
                    val foundEvent = DatabaseAccess.getInstance().findFirst(
                        Event::class.java,
                        "fkCalendar=? AND icaluid=?",
                        listOf((comboBoxCalendar.selectionModel.selectedItem as Calendar).pk, eventUid)
                    )
                    // The set check keeps an event found by several blocks, or by both passes, to
                    // a single entry in the list and the view.
                    if (foundEvent != null && !foundEvent.isDeleted && !selectedEventSet.contains(foundEvent)) {
                        selectedEventSet.add(foundEvent)
                        selectedEvents.add(foundEvent)
                        vBoxEvents.children.add(SearchAgendaViewTextEventView(foundEvent, programSettings.calendarActionsManager, null, null, null, programSettings))
                    }
                }
                // Optional second pass: events whose UID is not stored can still be found by
                // identical start time and exact title.
                if (checkSearchTimeTitle.isSelected) {
                    eventBlock.properties["SUMMARY"]?.value?.let { eventSummary ->
                        val r = RecurrenceParser()
                        val recurrence = ParsedRecurrence()
                        // Only DTSTART is parsed here, to get the start time in the settings' time
                        // zone that the lookup compares against.
                        r.parse(programSettings.settings as CalendarData, recurrence, false, eventBlock.properties["DTSTART"], programSettings.settings.timeZone)
                        val foundEvents = DatabaseAccess.getInstance().findWhere(Event::class.java, "fkCalendar=? AND starttime=?", listOf((comboBoxCalendar.selectionModel.selectedItem as Calendar).pk, recurrence.startDateTime))
                        foundEvents?.forEach { foundEvent ->
                            if (foundEvent.title.equals(eventSummary) && !foundEvent.isDeleted && !selectedEventSet.contains(foundEvent)) {
                                selectedEventSet.add(foundEvent)
                                selectedEvents.add(foundEvent)
                                vBoxEvents.children.add(SearchAgendaViewTextEventView(foundEvent, programSettings.calendarActionsManager, null, null, null, programSettings))
                            }
                        }
                    }
                }
            }
        }
        // The count uses the deduplicated list: a file of 3 events, each found by both UID and
        // title, reports 3, not 6.
        labelXEventsInFile.text = StringFormatter.format(programSettings.bundle.getString("eventswillbedeleted"), selectedEvents.size)
    }

    /**
     * Selecting a calendar fires the listener, which reloads the matches if a file is already
     * chosen.
     */
    fun selectCalendar(cal: Calendar) {
        comboBoxCalendar.selectionModel.select(cal)
    }

    fun onCancel(e: ActionEvent) {
        buttonDelete.scene.window.hide()
    }

    fun onDeleteFromCalendar(e: ActionEvent) {
        val alert = Alert(Alert.AlertType.CONFIRMATION)
        alert.contentText = StringFormatter.format(programSettings.bundle.getString("reallydeletexevents"), selectedEvents.size)
        val result = alert.showAndWait()
        // Any result other than OK, including closing the alert, deletes nothing and keeps the
        // window open.
        if (result.isPresent && result.get() == ButtonType.OK) {
            selectedEvents.forEach {
                programSettings.settings.deleteEvent(it)
            }
            // Each deletion is stored at once; a single change notification follows.
            programSettings.settings.fireDataChanged()
            buttonDelete.scene.window.hide()
        }
    }

    /**
     * The ordered list drives display, count and deletion; the set beside it only answers whether
     * an event is already listed.
     */
    private val selectedEvents = arrayListOf<Event>()
    private val selectedEventSet = hashSetOf<Event>()

}
