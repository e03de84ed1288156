/*
 * Builds an edit pane for an Exchange meeting the user was invited to, covering their response,
 * categories, reminders, privacy and free/busy status. Construction runs buildList from the init
 * block, which reads the event and adds rows to paneRows. The response combo and the categories
 * selector write straight into the event and clear changesSaved. Reminder rows and the segmented
 * buttons are copied into the event only by onSave. onSave and onCancel both mark the view saved
 * and clear the selected event, and canBeClosed defers to the base class only while changesSaved
 * is false.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.FutureResult
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.model.db.SimpleEvent.TransparencyType.OPAQUE
import com.prilelia.desktop.model.db.SimpleEvent.TransparencyType.OUTLOOK_AWAY
import com.prilelia.desktop.model.db.SimpleEvent.TransparencyType.TENTATIVE
import com.prilelia.desktop.model.db.SimpleEvent.TransparencyType.TRANSPARENT
import com.prilelia.desktop.model.db.SimpleEvent.VisibilityType.CONFIDENTIAL
import com.prilelia.desktop.model.db.SimpleEvent.VisibilityType.DEFAULT
import com.prilelia.desktop.model.db.SimpleEvent.VisibilityType.PERSONAL
import com.prilelia.desktop.model.db.SimpleEvent.VisibilityType.PRIVATE
import com.prilelia.desktop.model.db.SimpleEvent.VisibilityType.PUBLIC
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.SegmentedButton
import com.prilelia.desktop.view.ToggleButtonWithItem
import com.prilelia.desktop.view.custom.BasePaneRowsConfirmCancelSidebarView
import com.prilelia.desktop.view.detail.ExchangeCategoriesOfEventOrTask
import com.prilelia.desktop.view.modularlayout.ViewContext

import java.net.URL
import java.util.ResourceBundle

import javafx.beans.value.ObservableValue
import javafx.collections.FXCollections
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.paint.Color
import javafx.scene.text.TextFlow
import javafx.util.StringConverter

import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType

/**
 * Edit view over one Event; programSettings supplies the resource bundle, settings and actions
 * manager used throughout.
 */
class ExchangeMeetingEditView(private val event: Event, private val programSettings: ViewContext, runnable: Runnable?) : BasePaneRowsConfirmCancelSidebarView(programSettings.bundle), Initializable {
    /**
     * Starts true and is cleared only by a response pick or a categories change; canBeClosed
     * consults it.
     */
    private var changesSaved = true

    /**
     * Rows in the order they were added; onSave writes each back into the event, and an empty list
     * is what shows the add-reminder row.
     */
    private val reminderRows = mutableListOf<ReminderRow>()

    @FXML
    var rowAddReminder: HBox? = null

    @FXML
    lateinit var buttonSave: Button

    @FXML
    lateinit var buttonCancel: Button

    @FXML
    lateinit var hBoxTitle: HBox

    @FXML
    lateinit var labelTitle: TextFlow

    override fun initialize(p0: URL?, resources: ResourceBundle) {
    }

    /**
     * Choices offered in the response combo; each pairs an EWS response type with the bundle key
     * used for its label.
     */
    enum class Response(val responseType: MeetingResponseType, val stringResourceId: String) {
        UNKNOWN(MeetingResponseType.NoResponseReceived, "noresponse"),
        YES(MeetingResponseType.Accept, "attend0"),
        MAYBE(MeetingResponseType.Tentative, "attend1"),
        NO(MeetingResponseType.Decline, "attend2");

        companion object
    }

    /**
     * Null unless the matching section is enabled; onSave skips the event field for a null one.
     */
    private var visibilitySegments: SegmentedButton<ToggleButtonWithItem<SimpleEvent.VisibilityType>>? = null
    private var transparencySegments: SegmentedButton<ToggleButtonWithItem<SimpleEvent.TransparencyType>>? = null
    private var categoriesView: ExchangeCategoriesOfEventOrTask? = null

    /**
     * Shortcut+R, registered as the reminders shortcut; in JavaFX, SHORTCUT means Ctrl or Command
     * depending on the platform.
     */
    private val keyCombinationReminders = KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN)

    /**
     * The button order in the SegmentedButton built in buildList fixes the indexes passed to
     * setSelected.
     */
    private val showMeAsBusyButton = ToggleButtonWithItem(programSettings.bundle.getString("busy"), OPAQUE)
    private val showMeAsFreeButton = ToggleButtonWithItem(programSettings.bundle.getString("free"), TRANSPARENT)
    private val showMeAsTentativeButton = ToggleButtonWithItem(StringFormatter.formatLabel(programSettings.bundle.getString("tentative")), TENTATIVE)
    private val showMeAsAway = ToggleButtonWithItem(StringFormatter.formatLabel(programSettings.bundle.getString("away")), OUTLOOK_AWAY)

    private val privacyButtonDefault = ToggleButtonWithItem(programSettings.bundle.getString("privacySelectChoices0"), DEFAULT)
    private val privacyButtonPublic = ToggleButtonWithItem(programSettings.bundle.getString("privacySelectChoices1"), PUBLIC)
    private val privacyButtonPrivate = ToggleButtonWithItem(programSettings.bundle.getString("privacySelectChoices2"), PRIVATE)
    private val privacyButtonConfidential = ToggleButtonWithItem(programSettings.bundle.getString("privacySelectChoices3"), CONFIDENTIAL)
    private val privacyButtonPersonal = ToggleButtonWithItem(programSettings.bundle.getString("privacySelectChoices4"), PERSONAL)

    /**
     * Runs after the property initializers declared above it, so the buttons and reminderRows
     * already exist; a field with an initializer placed below this block would be reset after
     * buildList ran.
     */
    init {
        buildList()
    }

    private fun buildList() {
        val b = programSettings.bundle
        val calendar = programSettings.settings.getCalendar(event)

        // Find the current response type.
        var responseTypeIndex = event.exchangeResponseTypeToUpload
        // A pending upload value of 0 or less counts as none, so the response already known for
        // this user is shown instead.
        if (responseTypeIndex <= 0) {
            responseTypeIndex = event.exchangeMyResponseType
        }
        // The stored value is an ordinal, as written by onResponseChanged, so indexing values()
        // gives back the same constant.
        val responseType = MeetingResponseType.values()[responseTypeIndex!!]

        DialogUtils.fillTextFlow(labelTitle, event.getDisplayTitle(programSettings.settings), PropertyUtils.getFontProperty("detailfonttitle", "20:0:Normal:Roboto"), Color.WHITE)
        hBoxTitle!!.nodeOrientation = labelTitle!!.nodeOrientation
        // The event's color fills the title bar and is also set as -fx-calendar-color for
        // stylesheet rules that read it.
        val color = DialogUtils.toHex(EventFormatter.getEventColor(event, true, calendar, false, programSettings.settings))
        hBoxTitle!!.style = "-fx-background-color: #$color;-fx-calendar-color: #$color;" +
                "-fx-padding: 20px 10px 5px 10px;"

        // Build the content.
        paneRows.addSpacer(16)
        // UNKNOWN is offered only while no answer exists; once the user has responded, the combo
        // holds just yes, maybe and no.
        val responseList = arrayOf(Response.YES, Response.MAYBE, Response.NO).toMutableList()
        if (responseType == MeetingResponseType.NoResponseReceived || responseType == MeetingResponseType.Unknown) {
            responseList.add(0, Response.UNKNOWN)
        }
        val responseComboBox = ComboBox<Response>(FXCollections.observableArrayList(responseList))
        responseComboBox.setCellFactory {
            object : ListCell<Response>() {
                override fun updateItem(item: Response?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Empty cells clear their text so reused cells don't keep an old label.
                    text = if (empty || item == null) null else b.getString(item.stringResourceId)
                }
            }
        }
        responseComboBox.converter = object : StringConverter<Response>() {
            override fun toString(response: Response?): String? = response?.let { b.getString(it.stringResourceId) }

            // Typed text never maps back to a response; the converter serves display only.
            override fun fromString(string: String?): Response? = null
        }
        // Example: a Decline response selects NO; any type other than the three mapped ones
        // selects UNKNOWN.
        responseComboBox.selectionModel.select(when (responseType) {
            MeetingResponseType.Accept -> Response.YES
            MeetingResponseType.Tentative -> Response.MAYBE
            MeetingResponseType.Decline -> Response.NO
            else -> Response.UNKNOWN
        })
        // The listener is added after the initial select, so only a response the user picks
        // marks the view unsaved and is stored for upload.
        responseComboBox.selectionModel.selectedItemProperty().addListener { o, old, new -> onResponseChanged(this, o, old, new) }
        val responseRow = HBox(5.0, Label(b.getString("yourresponse")), responseComboBox)
        responseRow.alignment = Pos.BASELINE_LEFT
        paneRows.addNode(responseRow)

        paneRows.addSpacer(8)
        // Built with calendar.fkAccount; a click opens the categories selector.
        categoriesView = ExchangeCategoriesOfEventOrTask(event, calendar.fkAccount, programSettings, true).apply {
            padding = Insets(5.0)
            setOnMouseClicked { onCategoriesClicked(this@ExchangeMeetingEditView) }
        }
        paneRows.addNode(categoriesView)

        // Each section below is shown only if its property is true, which is also the default when
        // unset.
        if (PropertyUtils.getBooleanProperty("editsecrem", true)) {
            val addReminder = b.getString("reminders")
            paneRows.addShortcut(addReminder, keyCombinationReminders)

            // Each existing reminder gets a row whose delete action removes it from both the pane
            // and reminderRows.
            val reminders = event.getReminders(ConvertTranslations(), programSettings.settings)
            for (reminder in reminders) {
                val reminderRow = ReminderRow(reminder, event, programSettings.settings, b)
                reminderRow.setDeletedListener { removeReminderRow(it) }
                reminderRows.add(reminderRow)
                paneRows.addNode(reminderRow)
            }

            rowAddReminder = HBox(5.0)
            rowAddReminder!!.alignment = Pos.BASELINE_LEFT
            rowAddReminder!!.padding = Insets(2.0, 0.0, 0.0, 0.0)
            paneRows.addNode(rowAddReminder)
            rowAddReminder!!.children.add(Label(b.getString("edit_reminder_add")))
            rowAddReminder!!.children.add(DialogUtils.createButton(b.getString("popup"), EventHandler<MouseEvent> { addReminderRow() }))

            // The add row is shown only when there are no reminders: 0 reminders shows it, 1 or
            // more hide it.
            DialogUtils.setVisibleManaged(rowAddReminder, reminders.size <= 0)
        }

        if (PropertyUtils.getBooleanProperty("editsecpriv", true)) {
            visibilitySegments = SegmentedButton(privacyButtonDefault, privacyButtonPublic, privacyButtonPrivate, privacyButtonConfidential, privacyButtonPersonal).apply {
                isSegmentsFillWidth = true
                // Index order matches the buttons passed above; any visibility not listed, DEFAULT
                // included, selects the first button.
                when (event.visibility) {
                    PUBLIC -> setSelected(1)
                    PRIVATE -> setSelected(2)
                    CONFIDENTIAL -> setSelected(3)
                    PERSONAL -> setSelected(4)
                    else -> setSelected(0)
                }
            }


            paneRows.addLabel(b.getString("edit_privacy"))
            paneRows.addNode(visibilitySegments)
        }

        if (PropertyUtils.getBooleanProperty("editsecfreebusy", true)) {
            transparencySegments = SegmentedButton(showMeAsBusyButton, showMeAsFreeButton, showMeAsTentativeButton, showMeAsAway).apply {
                isSegmentsFillWidth = true
                // OPAQUE and any other value fall through to busy at index 0.
                when (event.transparency) {
                    TRANSPARENT -> setSelected(1)
                    TENTATIVE -> setSelected(2)
                    OUTLOOK_AWAY -> setSelected(3)
                    else -> setSelected(0)
                }
            }

            paneRows.addLabel(b.getString("edit_showMeAs"))
            paneRows.addNode(transparencySegments)
        }
    }

    /**
     * Reached only from a row's delete listener, and those rows exist only when the reminders
     * section built rowAddReminder. Removing the last row brings the add row back.
     */
    private fun removeReminderRow(reminderRow: ReminderRow) {
        paneRows.container.getChildren().remove(reminderRow)
        reminderRows.remove(reminderRow)
        DialogUtils.setVisibleManaged(rowAddReminder!!, reminderRows.size <= 0)
    }

    private fun addReminderRow() {
        val reminder = Reminder()
        val reminderRow = ReminderRow(reminder, event, programSettings.settings, programSettings.bundle)
        reminderRow.setDeletedListener { removeReminderRow(it) }
        reminderRows.add(reminderRow)
        // Inserts just before rowAddReminder so new reminders stay above the add row, then hides
        // that row, so another can be added only once all rows are deleted.
        paneRows.container.getChildren().add(paneRows.container.getChildren().indexOf(rowAddReminder), reminderRow)
        DialogUtils.setVisibleManaged(rowAddReminder!!, false)
    }

    /**
     * Copies view state into the event, saves it, refreshes, then clears the selection.
     */
    fun onSave() {
        // A section that was not built leaves its event field as loaded.
        visibilitySegments?.let { event.visibility = it.selectedButton.item }
        transparencySegments?.let { event.transparency = it.selectedButton.item }

        event.useGCReminders = false
        for (reminderRow in reminderRows) {
            reminderRow.saveChangesIntoEvent(event, programSettings.settings)
        }

        // Saving also tells the reminder listeners, which schedule the event's reminders again.
        programSettings.settings.saveEvent(event)

        programSettings.actionsManager.refresh()

        // Set before selectEvent so that canBeClosed, if called while the view closes, finishes
        // true at once.
        changesSaved = true
        programSettings.actionsManager.selectEvent(null as SimpleEvent?)
    }

    /**
     * Nothing on the event is undone here: the response and categories listeners already wrote
     * into it, while segment and reminder choices are simply not copied.
     */
    fun onCancel() {
        changesSaved = true
        programSettings.actionsManager.selectEvent(null as SimpleEvent?)
    }

    /**
     * With nothing unsaved the result finishes true at once; otherwise the base class decides.
     */
    override fun canBeClosed(futureResult: FutureResult<Boolean>) {
        if (changesSaved) {
            futureResult.finished(true)
        } else {
            super.canBeClosed(futureResult)
        }
    }

    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/exchangemeetingeditview.fxml"
    }

    /**
     * Stores the ordinal of the chosen EWS type, which buildList reads back first; e.g. picking
     * MAYBE stores the ordinal of Tentative, so reopening the view selects MAYBE again.
     */
    private fun onResponseChanged(view: ExchangeMeetingEditView, value: ObservableValue<out Response>, oldValue: Response?, newValue: Response) {
        view.changesSaved = false
        view.event.exchangeResponseTypeToUpload = newValue.responseType.ordinal
    }

    /**
     * Passes the selector a getter and a setter over the event's categories; the setter marks the
     * view unsaved, and the last callback redraws categoriesView for the event's account.
     */
    private fun onCategoriesClicked(view: ExchangeMeetingEditView) {
        val accountId = programSettings.settings.getAccount(event).pk
        MailUtils.showExchangeCategoriesSelector(accountId,
                ExchangeCategory.AccountType.CALENDAR, categoriesView!!.scene.window,
                { view.event.exchangeCategories }, { view.changesSaved = false; view.event.exchangeCategories = it },
                { categoriesView!!.refresh(view.event, programSettings.settings.getAccount(event).pk) })
    }

}
