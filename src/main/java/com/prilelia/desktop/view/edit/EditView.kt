/*
 * Provides the editor pane for one calendar event. It builds a form from the event, keeps the
 * start, end, duration and time-zone controls consistent with each other, and writes the form back
 * into the event on save. The constructor clones the event as an unchanged baseline and calls
 * buildRows, which fills the rows and attaches listeners; applyTemplate calls buildRows again.
 * Field changes pass through updateDuration and updateCalendarColors, which apply the form to a
 * clone to refresh the color selector and the calendar preview. Saving runs confirmAndSave,
 * prepareAndSave, saveEvent, saveNoConflicts and saveAll in turn, and any step can stop with
 * finishPendingClose(false); canBeClosed uses the baseline to decide whether to close, save a
 * draft or ask.
 */
package com.prilelia.desktop.view.edit

import app.color.ColorUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.AttachmentExporter
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.controller.NoteHelper
import com.prilelia.desktop.controller.drive.GoogleDriveClient
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.ChoiceCallback
import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.foundation.DragItemGroup
import com.prilelia.desktop.foundation.DragItemList
import com.prilelia.desktop.foundation.FutureResult
import com.prilelia.desktop.foundation.NodeCallback
import com.prilelia.desktop.foundation.SceneStyler
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.links.LinkedContactsView
import com.prilelia.desktop.foundation.links.LinkedEmailList
import com.prilelia.desktop.foundation.links.LinkedItemList
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.EventTask
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.BaseReminder
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.Note
import com.prilelia.desktop.model.db.NoteQuery
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.model.db.TemplateEvent
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.CalendarDefaults
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.DateFormats
import com.prilelia.desktop.persistency.EventPreview
import com.prilelia.desktop.persistency.PropertyListener
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.view.AddableRow
import com.prilelia.desktop.view.AttachmentRow
import com.prilelia.desktop.view.ButtonPopup
import com.prilelia.desktop.view.ComboBoxQuickSelect
import com.prilelia.desktop.view.ContactQuery
import com.prilelia.desktop.view.ContactSearchSinkBuilder
import com.prilelia.desktop.view.DateTimePicker
import com.prilelia.desktop.view.DropTargetView
import com.prilelia.desktop.view.EmailRow
import com.prilelia.desktop.view.IconsView
import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.SegmentedButton
import com.prilelia.desktop.view.SuggestionSelection
import com.prilelia.desktop.view.SwitchableTextInput
import com.prilelia.desktop.view.ToggleButtonWithItem
import com.prilelia.desktop.view.VBoxWithBottomPadding
import com.prilelia.desktop.view.VBoxWithTopPadding
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.contacts.SearchGALController
import com.prilelia.desktop.view.custom.BasePaneRowsConfirmCancelSidebarView
import com.prilelia.desktop.view.custom.DurationTextField
import com.prilelia.desktop.view.custom.FormBuilder
import com.prilelia.desktop.view.detail.EventDetailActions
import com.prilelia.desktop.view.detail.ExchangeCategoriesOfEventOrTask
import com.prilelia.desktop.view.evernote.EvernoteListView
import com.prilelia.desktop.view.evernote.EvernoteNoteView
import com.prilelia.desktop.view.mails.MailChooserController
import com.prilelia.desktop.view.mails.MailSelectionListener
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.desktop.view.templates.TemplatesTreeViewSelectController
import com.drew.lang.annotations.NotNull
import com.sun.javafx.collections.ObservableListWrapper

import java.io.File
import java.net.URLConnection
import java.text.MessageFormat
import java.text.ParseException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.ResourceBundle
import java.util.TimeZone
import java.util.TreeSet
import java.util.logging.Logger

import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.ReadOnlyListWrapper
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.ListChangeListener
import javafx.collections.WeakListChangeListener
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ColorPicker
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.Separator
import javafx.scene.control.TextField
import javafx.scene.control.ToolBar
import javafx.scene.control.Tooltip
import javafx.scene.input.DragEvent
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.FileChooser
import javafx.stage.Stage
import javafx.util.Callback
import javafx.util.StringConverter

import org.apache.commons.lang.StringUtils
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.FileEntity
import org.apache.http.impl.client.HttpClients

/**
 * The constructor takes the event to edit, the shared view context (bundle, data manager, actions
 * manager) and an optional callback that saveAll runs after a successful save.
 */
open class EditView(editedEvent: Event, context: ViewContext, onSaved: Runnable?)
  : BasePaneRowsConfirmCancelSidebarView(context.bundle), CalendarModel {

    /**
     * The calendar the event belonged to when the view opened. saveAll uses it to send the old
     * copy back after a cross-account move and to move recurrence exceptions between calendars.
     */
    private val originalCalendar: Calendar?
    private val originalStartTime: Date?
    private val originalEndTime: Date?
    var layoutContext: ViewContext
    private val dropContactTarget: DropTargetView
    private val dropAttachmentTarget: DropTargetView
    /**
     * Listeners are kept in fields so buildRows can remove them before it sets values and add them
     * again afterwards. A second buildRows run after a template is applied therefore does not
     * stack duplicate handlers.
     */
    private val endDateTimeListener = ChangeListener<LocalDateTime> { v, o, n -> onEndDateTimeChanged(v, o, n) }
    /**
     * Fires whenever the data manager's calendar list changes and refills the calendar combo on
     * the FX thread, because the change can come from another thread.
     */
    private val calendarsChangeListener = ListChangeListener<Calendar> { DialogUtils.runOnFxThread(Runnable { resolveCalendar() }) }
    /**
     * The weak wrapper is what gets registered with the data manager, so that list does not keep
     * this view alive. The strong field above keeps the listener itself alive for as long as the
     * view exists; removeListeners unregisters it.
     */
    private val weakCalendarsChangeListener = WeakListChangeListener(calendarsChangeListener)
    private val calendarChangeListener = ChangeListener<Calendar> { v, o, n -> onCalendarChanged(v, o, n) }
    /**
     * Shared by the title editor, the location field and the description; onFocusChanged refreshes
     * the colors only when focus is lost.
     */
    private var focusChangeListener = ChangeListener<Boolean> { v, o, n -> onFocusChanged(v, o, n) }
    private var attachmentsBox: VBox? = null
    private var recurrencePane: RecurrencePane? = null
    /**
     * Search function built from the context; searchContacts calls it only while contact search is
     * switched on.
     */
    private val contactSearchCallback: Callback<ContactQuery<ContactEntry>, Collection<ContactEntry>>
    /**
     * Registered in buildRows against the editautosearchcontact property, so a change of that
     * setting rebuilds the title suggestion sink.
     */
    private val contactSearchListener = PropertyListener { initTitleSearch() }
    private var contactsControl: MultiContactSelectionControl<ContactEntry, ContactEntry>? = null
    private val dropHandler = EventHandler<DragEvent> { e -> onDragDropped(e) }
    private var additionalCalendarsBox: VBox? = null
    private var iconsBox: VBox? = null
    private var categoriesView: ExchangeCategoriesOfEventOrTask? = null
    private val dragOverHandler = EventHandler<DragEvent> { e -> onDragOver(e) }
    private var colorPicker: ColorPicker? = null
    @JvmField
    protected var event: Event
    /**
     * Clone taken at construction and used by canBeClosed as the unchanged state. buildRows
     * rewrites its recurrence with the string the recurrence pane produces, so both sides of that
     * comparison are built the same way.
     */
    private var originalEvent: Event? = null
    private val dataManager: CalendarData
    protected var saveCallback: Runnable? = null
    /**
     * Set only by canBeClosed when closing has to wait for a save. finishPendingClose reports the
     * outcome once and clears it.
     */
    private var pendingCloseCallback: FutureResult<Boolean>? = null
    lateinit var vBoxMain: VBox
    lateinit var labelTitle: Label
    lateinit var textFieldTitle: TextField
    private lateinit var titleEditor: SwitchableTextInput
    lateinit var labelLocation: Label
    lateinit var textFieldLocation: TextField
    @JvmField
    var textFieldDescription: TextAreaWithHTML? = null
    lateinit var dateTimePickerFrom: DateTimePicker
    lateinit var dateTimePickerTo: DateTimePicker
    lateinit var timePickerFrom: ComboBox<String>
    lateinit var timePickerTo: ComboBox<String>
    lateinit var comboTzStart: ComboBox<String>
    lateinit var comboTzEnd: ComboBox<String>
    lateinit var labelDuration: Label
    lateinit var dateTimePickerDuration: DurationTextField
    lateinit var buttonSave: Button
    lateinit var buttonSaveDraft: Button
    lateinit var buttonCancel: Button
    lateinit var buttonInsertTemplate: Button
    protected var toolBar: ToolBar? = null
    lateinit var buttonDelete: Button
    lateinit var labelCalendar: Label
    lateinit var comboBoxCalendar: ComboBox<Calendar>
    private var visibilityButtons: SegmentedButton<ToggleButtonWithItem<SimpleEvent.VisibilityType>>? = null
    private var transparencyButtons: SegmentedButton<ToggleButtonWithItem<SimpleEvent.TransparencyType>>? = null
    /**
     * One row per reminder shown; confirmAndSave and saveReminders write each row into an event.
     */
    var reminderRows: MutableList<ReminderRow> = ArrayList()
    var notificationRows: MutableList<RemoveableRow<CustomerNotificationRow>> = ArrayList()
    /**
     * The tasks shown as rows. Each task row edits its EventTask in place, and
     * applyDescriptionAndLinks writes this list into the comment.
     */
    private var eventTasks: MutableList<EventTask> = ArrayList()
    private var attendeeOptionsBox: VBox? = null
    private val contactsSection: LinkedContactsView = LinkedContactsView()
    private val emailsSection: LinkedEmailList = LinkedEmailList()
    /**
     * Both sections parse their items from the comment in buildRows and append them to it again in
     * applyDescriptionAndLinks.
     */
    private var commentSections: List<LinkedItemList> = Arrays.asList<LinkedItemList>(contactsSection, emailsSection)
    private var individualColorCheckBox: CheckBox? = null
    var attendeesControl: MultiContactSelectionControl<Attendee, ContactEmail>? = null
    private var addTaskButton: Button? = null
    private var addTaskBox: HBox? = null
    private var sendNotificationsCheckBox: CheckBox? = null
    private var guestsModifyCheckBox: CheckBox? = null
    private var guestsInviteCheckBox: CheckBox? = null
    private var guestsListCheckBox: CheckBox? = null
    private var emailsBox: VBox? = null
    private var notesBox: VBox? = null
    private var reminderAddBox: HBox? = null
    private var smsBox: HBox? = null
    private val titleShortcut: KeyCodeCombination
    private val calendarShortcut: KeyCodeCombination
    private val locationShortcut: KeyCodeCombination
    private val descriptionShortcut: KeyCodeCombination
    private val reminderShortcut: KeyCodeCombination
    lateinit var gridPaneTime: Node
    /**
     * Cleared while the recurrence pane is rebuilt in buildRows and set again once the pane is in
     * place.
     */
    var updatingRecurrence = false
    private val actionsManager: CalendarActionsManager
    private val dateFormatter: DateTimeFormatter = MailUtils.createDateTimeFormatter(DateUtils.getDatePattern(), true)
    private val timeFormatter: DateTimeFormatter = DateUtils.getTimeFormatter()
    /**
     * Once a template has been applied, buildRows takes the floating flag from the title's tag
     * instead of the calendar default.
     */
    private var templateApplied = false
    private val fromDateTimeListener = ChangeListener<LocalDateTime> { v, o, n -> onFromDateTimeChanged(v, o, n) }
    private val timeStringListener = ChangeListener<String> { v, o, n -> onTimeStringChanged(v, o, n) }
    private val alldayListener = ChangeListener<Boolean> { v, o, n -> onAlldayChanged(v, o, n) }
    lateinit var checkBoxTitle: CheckBox
    lateinit var checkBoxAllday: CheckBox
    lateinit var checkBoxFloating: CheckBox
    lateinit var checkBoxCompletable: CheckBox
    lateinit var checkBoxCountdown: CheckBox
    lateinit var hBoxColors: HBoxCalendarEventColors
    private val busyToggle: ToggleButtonWithItem<SimpleEvent.TransparencyType>
    private val freeToggle: ToggleButtonWithItem<SimpleEvent.TransparencyType>
    private val tentativeToggle: ToggleButtonWithItem<SimpleEvent.TransparencyType>
    private val awayToggle: ToggleButtonWithItem<SimpleEvent.TransparencyType>
    private val defaultPrivacyToggle: ToggleButtonWithItem<SimpleEvent.VisibilityType>
    private val publicPrivacyToggle: ToggleButtonWithItem<SimpleEvent.VisibilityType>
    private val privatePrivacyToggle: ToggleButtonWithItem<SimpleEvent.VisibilityType>
    private val confidentialPrivacyToggle: ToggleButtonWithItem<SimpleEvent.VisibilityType>
    private val personalPrivacyToggle: ToggleButtonWithItem<SimpleEvent.VisibilityType>
    /**
     * Set by updateCalendarSettings per calendar type: true for Exchange EWS and CalDAV calendars,
     * false otherwise.
     */
    var ownColorsAllowed = SimpleBooleanProperty()
    /**
     * onTitleChanged shifts these on each title change, so searchText holds the title as it was
     * one change earlier. When a suggestion is picked, the latest change is the suggestion's own
     * label, so searchText still holds what was typed.
     */
    private var previousSearchText: String? = null
    private var searchText: String? = null
    private val titleChangeListener = ChangeListener<String> { v, o, n -> onTitleChanged(v, o, n) }
    private var layoutInitialized = false
    /**
     * Raised while updateEndFromDuration writes the end pickers, so that updateDuration ignores
     * the listener calls this causes instead of recomputing the duration from half-updated values.
     */
    private var updatingEndTime = false
    private val contactConverter: StringConverter<ContactEntry> = ContactItemConverter()
    private val emailConverter: StringConverter<ContactEmail> = StringFormatter.emailConverter()
    /**
     * Set after saving, cancelling or deleting; canBeClosed then closes at once without comparing
     * the form.
     */
    private var dismissed: Boolean = false

    /** Set by the opener when the view closes after saving instead of showing the event's details. */
    var skipDetailView = false

    /**
     * The lateinit controls must already be injected when this block runs, since it reads them
     * before assigning any. The baseline clone is taken before anything in the form can change the
     * event.
     */
    init {
        contactSearchCallback = StringFormatter.createContactSearch(context)
        DropTargetView.makeDropTargetOverlay(this, dropHandler, context)
        event = editedEvent
        layoutContext = context
        try {
            originalEvent = editedEvent.clone() as Event
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
        }

        val bundle = context.bundle
        dataManager = context.dataManager
        actionsManager = context.actionsManager

        saveCallback = onSaved

        // Read before editing starts, so it is the calendar the event was stored in, not one
        // chosen in the form.
        originalCalendar = dataManager.getCalendar(editedEvent)

        originalStartTime = editedEvent.startTime
        originalEndTime = editedEvent.endTime

        dropAttachmentTarget = DropTargetView(bundle.getString("dropattachmentshere"))
        dropContactTarget = DropTargetView(bundle.getString("dropcontactshere"))

        // The toggles are created once and reused. updateCalendarSettings hands a subset to the
        // segmented buttons for each calendar type, and buildRows maps the event's values to their
        // positions.
        busyToggle = ToggleButtonWithItem(bundle.getString("busy"), SimpleEvent.TransparencyType.OPAQUE)
        freeToggle = ToggleButtonWithItem(bundle.getString("free"), SimpleEvent.TransparencyType.TRANSPARENT)
        tentativeToggle = ToggleButtonWithItem(StringFormatter.formatLabel(bundle.getString("tentative")), SimpleEvent.TransparencyType.TENTATIVE)
        awayToggle = ToggleButtonWithItem(StringFormatter.formatLabel(bundle.getString("away")), SimpleEvent.TransparencyType.OUTLOOK_AWAY)

        defaultPrivacyToggle = ToggleButtonWithItem(bundle.getString("privacySelectChoices0"), SimpleEvent.VisibilityType.DEFAULT)
        publicPrivacyToggle = ToggleButtonWithItem(bundle.getString("privacySelectChoices1"), SimpleEvent.VisibilityType.PUBLIC)
        privatePrivacyToggle = ToggleButtonWithItem(bundle.getString("privacySelectChoices2"), SimpleEvent.VisibilityType.PRIVATE)
        confidentialPrivacyToggle = ToggleButtonWithItem(bundle.getString("privacySelectChoices3"), SimpleEvent.VisibilityType.CONFIDENTIAL)
        personalPrivacyToggle = ToggleButtonWithItem(bundle.getString("privacySelectChoices4"), SimpleEvent.VisibilityType.PERSONAL)

        // SHORTCUT_DOWN is the platform shortcut modifier in JavaFX (Ctrl, or Command on macOS);
        // displayText is appended to the labels and tooltips.
        titleShortcut = KeyCodeCombination(KeyCode.O, KeyCombination.SHORTCUT_DOWN)
        calendarShortcut = KeyCodeCombination(KeyCode.K, KeyCombination.SHORTCUT_DOWN)
        locationShortcut = KeyCodeCombination(KeyCode.L, KeyCombination.SHORTCUT_DOWN)
        descriptionShortcut = KeyCodeCombination(KeyCode.D, KeyCombination.SHORTCUT_DOWN)
        reminderShortcut = KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN)

        // Read from the raw title before buildRows strips the bracket markers from it.
        checkBoxTitle.isSelected = EventFormatter.hasCompletedTag(editedEvent.title)
        labelTitle.text = labelTitle.text + " " + titleShortcut.displayText

        timePickerFrom.skin = TimePickerSkin(timePickerFrom)
        MailUtils.configureTimePicker(timePickerFrom)

        timePickerTo.skin = TimePickerSkin(timePickerTo)
        MailUtils.configureTimePicker(timePickerTo)

        // History slot 2 is the one saveAll fills with saved titles; the location field uses slot
        // 3 in the same way.
        AutocompleteField(textFieldTitle, 2, bundle)

        // The title input can switch between single-line and multi-line editing according to the
        // edittitlefullscreen property.
        titleEditor = SwitchableTextInput(textFieldTitle, PropertyUtils.createBooleanProperty("edittitlefullscreen", false, false))
        DialogUtils.bindTitle(titleEditor, context)

        // Visibility follows managed, and managed follows whether the template list is non-empty,
        // so with no templates the button is hidden and takes no space.
        buttonInsertTemplate.visibleProperty().bind(buttonInsertTemplate.managedProperty())
        buttonInsertTemplate.managedProperty().bind(ReadOnlyListWrapper(TemplatesManager.getInstance().templates).emptyProperty().not())

        //Detail view on top:
        if (PropertyUtils.getBooleanProperty("detailskipdetailview", false) && event.pk != 0 && buttonInsertTemplate.parent is HBox) {
            val calendar = dataManager.getCalendar(event)
            if (calendar != null) {
                val eventDetailActions = EventDetailActions(event, layoutContext) { scene.window }
                val items = ArrayList<Node>()
                items.add(Separator(Orientation.VERTICAL))
                items.addAll(eventDetailActions.buildActions(calendar, null))
                toolBar = ToolBar()

                toolBar!!.items.setAll(items)

                toolBar!!.styleClass.add("detail-footer")
                toolBar!!.style = "-fx-background-color: transparent; -fx-padding: 0 0 0 4;"
                HBox.setHgrow(toolBar, Priority.ALWAYS)
                // A preferred width of 0 with ALWAYS grow lets the toolbar fill only the space
                // left in the row instead of pushing the buttons out.
                toolBar!!.prefWidth = 0.0
                val parent = buttonInsertTemplate.parent as HBox
                val templatesIndex = parent.children.indexOf(buttonInsertTemplate)
                // A spacer Pane directly before the template button is replaced by the toolbar;
                // without one, the toolbar is inserted in front of the button.
                if (templatesIndex > 0 && parent.children[templatesIndex - 1] is Pane) {
                    parent.children[templatesIndex - 1] = toolBar
                } else {
                    parent.children.add(templatesIndex, toolBar)
                }
            }
        }

        // Visible and managed are bound to the same setting, so a hidden delete or draft button
        // also leaves no gap.
        buttonDelete.visibleProperty().bind(PropertyUtils.createBooleanProperty("editshowdelete", false, false))
        buttonDelete.managedProperty().bind(PropertyUtils.createBooleanProperty("editshowdelete", false, false))

        buttonSaveDraft.visibleProperty().bind(PropertyUtils.createBooleanProperty("editautosavedraft", false, false))
        buttonSaveDraft.managedProperty().bind(PropertyUtils.createBooleanProperty("editautosavedraft", false, false))

        dateTimePickerDuration.resourceBundle = context.bundle

        // buildRows must run before the lines below, because it creates textFieldDescription and
        // the location field that the font bindings and focus listener use.
        buildRows()

        titleEditor.multiLineFocused.addListener(focusChangeListener)

        // All three inputs share one font setting, stored as "13:0" by default.
        textFieldTitle.fontProperty().bind(PropertyUtils.createFontProperty("editfullscreenfont", "13:0"))
        textFieldLocation.fontProperty().bind(PropertyUtils.createFontProperty("editfullscreenfont", "13:0"))

        if (textFieldDescription != null) {
            textFieldDescription!!.bindFontProperty(PropertyUtils.createFontProperty("editfullscreenfont", "13:0"))
        }
        titleEditor.bindFont(PropertyUtils.createFontProperty("editfullscreenfont", "13:0"))
    }

    /**
     * A mail can be linked only when it has a Message-ID, since the email row is built from that
     * ID; otherwise the user is told and nothing is added.
     */
    private fun addMailMessage(message: MailMessage) {
        if (message.messageId != null) {
            emailsBox!!.children.add(RemoveableRow(EmailRow(message.messageId, layoutContext)))
        } else {
            DialogUtils.showMessage("This email has no Message-ID!")
        }
    }

    private fun setLocationText(loc: String) {
        textFieldLocation.text = loc
    }

    /**
     * With no addresses at all an error is shown. Exactly one usable address is filled straight
     * into the location, several open a selection popup, and when every address formats to blank a
     * second error explains that none is usable.
     */
    private fun setLocationFromContact(c: Contact) {
        val allAddresses = ContactRepository.getInstance()!!.getAddressesForContact(c)

        if (allAddresses.size == 0) {
            val alert = Alert(Alert.AlertType.ERROR)
            alert.title = "No address"
            alert.contentText = "This contact has no address."
            alert.show()
            return
        }

        val labels = ArrayList<Label>()
        for (address in allAddresses) {
            val addressText = formatPostalAddress(address)
            if (StringUtils.isNotBlank(addressText)) {
                labels.add(Label(addressText))
            }
        }

        if (labels.size == 1) {
            textFieldLocation.text = labels[0].text
        } else if (labels.size > 1) {
            DialogUtils.showSelectionPopup(labels, NodeCallback<Label> { label -> textFieldLocation.text = label.text }, null)
        } else {
            val alert = Alert(Alert.AlertType.ERROR)
            alert.title = "No address"
            alert.contentText = "This contact has no usable address."
            alert.show()
        }
    }

    /**
     * The contact's preformatted address is preferred. When it is blank, the non-blank parts are
     * joined with newlines, and all newlines then become ", ". Example: street "A", postcode
     * blank, city "B" gives "A\nB" and then "A, B". A null or all-blank address returns null.
     */
    private fun formatPostalAddress(address: ContactStructuredPostalAddress?): String? {
        if (address == null) {
            return null
        }
        var text = StringUtils.trimToNull(address.formattedAddress)
        if (text == null) {
            val parts = StringBuilder()
            appendAddressPart(parts, address.street)
            appendAddressPart(parts, address.postcode)
            appendAddressPart(parts, address.city)
            appendAddressPart(parts, address.region)
            appendAddressPart(parts, address.country)
            text = StringUtils.trimToNull(parts.toString())
        }
        if (text == null) {
            return null
        }
        return StringUtils.replace(text, "\n", ", ")
    }

    /**
     * Blank parts are skipped, and the newline separator is written only between parts, never
     * before the first one.
     */
    private fun appendAddressPart(parts: StringBuilder, value: String?) {
        if (StringUtils.isBlank(value)) {
            return
        }
        if (parts.length > 0) {
            parts.append("\n")
        }
        parts.append(StringUtils.trim(value))
    }

    /**
     * The existing description is trimmed, and a newline is added only when something remains, so
     * notes on an empty description start at the top. Nothing happens when the description section
     * is off.
     */
    private fun appendContactNotes(c: Contact) {
        if (textFieldDescription == null) {
            return
        }
        val description = StringBuilder()
        description.append(StringUtils.defaultString(textFieldDescription!!.text).trim())
        if (description.length > 0) {
            description.append("\n")
        }
        description.append(StringUtils.defaultString(c.content))
        textFieldDescription!!.text = description.toString()
    }

    /**
     * Builds the dialog rows.
     */
    private fun buildRows() {
        // Runs from the constructor and again after applyTemplate. It first removes every row
        // after the time grid, so a rebuild starts from the rows the layout file provides instead
        // of adding a second copy of each section.
        val bundle = layoutContext.bundle
        val rows = paneRows
        val timeNode = gridPaneTime
        var afterTime = false
        val iterator = rows.container.children.iterator()
        // The explicit iterator allows removal while walking the children. Rows before and
        // including gridPaneTime are kept.
        while (iterator.hasNext()) {
            val node = iterator.next()
            if (afterTime) {
                iterator.remove()
                continue
            }
            if (node === timeNode) {
                afterTime = true
            }
        }
        // The location field is always created, because saving and the shortcuts read it; it gets
        // a label and a row only when the location section is enabled.
        textFieldLocation = TextField()
        val showLocation = PropertyUtils.getBooleanProperty("editsecloc", true)
        if (showLocation) {
            labelLocation = paneRows.addLabel(bundle.getString("edit_location") + " " + locationShortcut.displayText)
            paneRows.addNode(textFieldLocation)
        }

        for (commentItems in commentSections) {
            commentItems.setItemsFromText(event.comment)
        }

        // The draft prefix and the bracket markers are removed before display. Example: "[F] [D]
        // Lunch" becomes "  Lunch" and then "Lunch" after trim.
        val title = EventFormatter.stripDraftPrefix(event.title, layoutContext.bundle)

        //removes the markers from the title
        val trimmedTitle = StringUtils.defaultString(title)
            .replace("[F]", "")
            .replace("[C]", "")
            .replace("[D]", "")
            .replace("[ ]", "").trim()
        titleEditor.setText(trimmedTitle)

        // The redraw listener and initTitleSearch together keep the title suggestions in step with
        // the contact-search setting.
        PropertyUtils.registerRedrawListener(contactSearchListener, *arrayOf("editautosearchcontact"))
        initTitleSearch()

        if (PropertyUtils.getBooleanProperty("editautosearchhistorylocation", true)) {
            DialogUtils.addHistoryAutocomplete(textFieldLocation, 3)
        }

        // The location helpers nest: the link handler wraps the autocomplete container and the
        // search button wraps the link handler's container; both write a chosen place back through
        // setLocationText.
        if (showLocation) {
            val autocomplete = AutocompleteField(textFieldLocation, 3, bundle)
            val linkHandler = LocationLinkHandler(autocomplete.container, layoutContext, this::setLocationText)
            LocationSearchButton(linkHandler.container, layoutContext, this::setLocationText)
        }

        textFieldLocation.text = StringUtils.defaultString(event.location)

        dateTimePickerFrom.setFormatter(dateFormatter)
        dateTimePickerTo.setFormatter(dateFormatter)

        dateTimePickerFrom.setKeepTimeWhenParsingDate(true)
        dateTimePickerTo.setKeepTimeWhenParsingDate(true)

        // The listeners are removed before the initial values are set, so loading the event does
        // not shift the end or recompute the duration. They are added again below, which also
        // prevents duplicates on a rebuild.
        dateTimePickerFrom.dateTimeValueProperty().removeListener(fromDateTimeListener)
        dateTimePickerTo.dateTimeValueProperty().removeListener(endDateTimeListener)
        timePickerFrom.valueProperty().removeListener(timeStringListener)
        timePickerTo.valueProperty().removeListener(timeStringListener)
        checkBoxAllday.selectedProperty().removeListener(alldayListener)
        // The zone combos show only when time zones are enabled and the event is not all-day, and
        // managed follows visible. getZone checks visibility, so a hidden combo never affects the
        // times.
        comboTzStart.visibleProperty().bind(Bindings.and(PropertyUtils.createBooleanProperty("edittimezones", false, false), Bindings.not(checkBoxAllday.selectedProperty())))
        comboTzEnd.visibleProperty().bind(Bindings.and(PropertyUtils.createBooleanProperty("edittimezones", false, false), Bindings.not(checkBoxAllday.selectedProperty())))
        comboTzStart.managedProperty().bind(comboTzStart.visibleProperty())
        comboTzEnd.managedProperty().bind(comboTzEnd.visibleProperty())

        comboTzStart.skin = ZoneSkin(comboTzStart)
        comboTzEnd.skin = ZoneSkin(comboTzEnd)
        comboTzStart.value = event.startTimeZone
        comboTzEnd.value = event.endTimeZone
        comboTzStart.valueProperty().addListener(ChangeListener<String> { v, o, n -> onStartZoneChanged(v, o, n) })
        comboTzEnd.valueProperty().addListener(ChangeListener<String> { v, o, n -> onEndZoneChanged(v, o, n) })

        // The start is shown as local time in the start zone; the time combo gets the same instant
        // as text.
        if (event.startTime != null) {
            dateTimePickerFrom.setDateTimeValue(LocalDateTime.ofInstant(event.startTime!!.toInstant(), startZone()))
            timePickerFrom.value = DateFormats.getTimeFormat(TimeZone.getTimeZone(startZone())).format(event.startTime)
        }
        if (event.endTime != null) {
            // The stored all-day end is exclusive (the next midnight), so one day is taken off for
            // display. Example: an event on day 10 stores its end as day 11 00:00 and shows day
            // 10. A zero-length all-day event would show day 9, so the end is clamped to the
            // start.
            if (event.isAllday) {
                var fixedDate = LocalDateTime.ofInstant(event.endTime!!.toInstant().minus(1, ChronoUnit.DAYS), ZoneId.systemDefault())

                //end time must be at least same as start time
                if (event.startTime != null) {
                    val tmpStartDate = LocalDateTime.ofInstant(event.startTime!!.toInstant(), ZoneId.systemDefault())
                    if (fixedDate.isBefore(tmpStartDate)) {
                        fixedDate = tmpStartDate
                    }
                }

                dateTimePickerTo.setDateTimeValue(fixedDate)
            } else {
                dateTimePickerTo.setDateTimeValue(LocalDateTime.ofInstant(event.endTime!!.toInstant(), endZone()))
            }
            timePickerTo.value = DateFormats.getTimeFormat(TimeZone.getTimeZone(endZone())).format(event.endTime)
        }
        // Set before the all-day listener is added below, so loading does not trigger
        // onAlldayChanged.
        checkBoxAllday.isSelected = event.isAllday

        dateTimePickerFrom.dateTimeValueProperty().addListener(fromDateTimeListener)
        dateTimePickerTo.dateTimeValueProperty().addListener(endDateTimeListener)
        dateTimePickerDuration.durationInMinutesProperty().addListener(ChangeListener<Number> { v, o, n -> onDurationChanged(v, o, n) })
        updateDurationColumn(checkBoxAllday.isSelected)
        checkBoxAllday.selectedProperty().addListener(alldayListener)
        timePickerFrom.valueProperty().addListener(timeStringListener)
        timePickerTo.valueProperty().addListener(timeStringListener)
        timePickerFrom.visibleProperty().bind(checkBoxAllday.selectedProperty().not())
        timePickerTo.visibleProperty().bind(checkBoxAllday.selectedProperty().not())

        // Computes the initial duration once the listeners are attached. Setting the duration
        // fires onDurationChanged, which rewrites the end from the same value.
        updateDuration()

        // In all-day mode the duration field works in days; buildRows binds it to the checkbox
        // instead of setting it.
        dateTimePickerDuration.alldayProperty().bind(checkBoxAllday.selectedProperty())

        checkBoxFloating.selectedProperty().addListener(ChangeListener<Boolean> { v, o, n -> onFloatingChanged(v, o, n) })
        // A new event without an applied template takes the calendar's floating default; otherwise
        // the floating tag in the title decides. A new event whose title already carries the tag
        // is always floating.
        var f = if (event.isNew && !templateApplied)
            CalendarDefaults.isFloatingByDefault(dataManager.getCalendar(event))
        else
            EventFormatter.hasFloatingTag(event.title)

        if (event.isNew && EventFormatter.hasFloatingTag(event.title)) {
            f = true
        }

        checkBoxFloating.isSelected = f
        DialogUtils.setVisibleManaged(checkBoxFloating, PropertyUtils.getBooleanProperty("eventsfloating", true))
        // Called after the floating state is set, because the completed-title checkbox depends on
        // it.
        updateCheckBoxVisibility()

        checkBoxCompletable.isSelected = event.isCompletable
        updateCompletableVisibility(event)
        checkBoxCompletable.selectedProperty().addListener(ChangeListener<Boolean> { v, o, n -> onCompletableChanged(v, o, n) })

        checkBoxCountdown.isSelected = event.is_countdownevent()
        DialogUtils.setVisibleManaged(checkBoxCountdown, PropertyUtils.getBooleanProperty("gencountdownev", false))

        labelCalendar = paneRows.addLabel(bundle.getString("calendar") + " " + calendarShortcut.displayText)
        val callback: Callback<ListView<Calendar>, ListCell<Calendar>> = Utils.createCalendarCellFactory()
        comboBoxCalendar = ComboBox()
        val calendarRow = AddableRow(comboBoxCalendar, EventHandler<MouseEvent> { e -> addCalendarRow(callback, e) }, AddableRow.Position.RIGHT)
        paneRows.addNode(calendarRow)
        // resolveCalendar fills the items and returns the calendar to select. The list listener is
        // added only afterwards, and the value listener after the selection, so the initial
        // selection does not fire onCalendarChanged.
        val currentCalendar = resolveCalendar()
        dataManager.getCalendars().addListener(weakCalendarsChangeListener)
        comboBoxCalendar.cellFactory = callback
        comboBoxCalendar.buttonCell = callback.call(null)
        comboBoxCalendar.selectionModel.select(currentCalendar)
        comboBoxCalendar.valueProperty().addListener(calendarChangeListener)
        comboBoxCalendar.isDisable = false

        // Each row added here holds a combo for another calendar; addOrUpdate saves a copy of the
        // event into every selected one.
        additionalCalendarsBox = VBoxWithTopPadding(8.0, 5.0)
        paneRows.addNode(additionalCalendarsBox)
        // Exchange categories are loaded for the account of the current calendar; clicking the
        // view opens the category selector.
        categoriesView = ExchangeCategoriesOfEventOrTask(event, currentCalendar.fkAccount, layoutContext, true, false)
        categoriesView!!.padding = Insets(5.0)
        categoriesView!!.onMouseClicked = EventHandler<MouseEvent> { e -> onCategoriesClicked(e) }
        paneRows.addNode(categoriesView)
        hBoxColors = HBoxCalendarEventColors({ b: Boolean -> onColorsChanged(b) }, currentCalendar, event, bundle)
        paneRows.addNodeWithSpacing(hBoxColors, 8)

        // Individual colors: the picker starts at the computed event color, switches to the stored
        // individual color if there is one, and shows only while the checkbox is selected.
        if (PropertyUtils.getBooleanProperty("proprietarycolors", false)) {
            val hbox = HBox(5.0)
            individualColorCheckBox = CheckBox(bundle.getString("color"))
            individualColorCheckBox!!.isSelected = event.individualColor() != null
            individualColorCheckBox!!.onAction = EventHandler<ActionEvent> { e -> onIndividualColorToggled(e) }
            hbox.children.add(individualColorCheckBox)
            hbox.alignment = Pos.CENTER_LEFT
            colorPicker = ColorPicker(DialogUtils.toColor(EventFormatter.getEventColor(event, true,
                currentCalendar, false, dataManager)))
            if (event.individualColor() != null) {
                colorPicker!!.value = DialogUtils.toColor(event.individualColor()!!.toInt())
            }
            colorPicker!!.visibleProperty().bind(individualColorCheckBox!!.selectedProperty())
            colorPicker!!.onAction = EventHandler<ActionEvent> { e -> onColorPicked(e) }
            hbox.children.add(colorPicker)
            paneRows.addNodeWithSpacing(hbox, 5)
        }

        // At most five reminders are offered. With fewer than five an add row with one button per
        // method appears; with five, reminderAddBox stays null and the reminder shortcut gets null
        // as well.
        if (PropertyUtils.getBooleanProperty("editsecrem", true)) {
            paneRows.addShortcut(bundle.getString("reminders"), reminderShortcut)
            val reminders = event.getReminders(ConvertTranslations(), dataManager)
            for (r in reminders) {
                val rr = ReminderRow(r, event, dataManager, bundle)
                reminderRows.add(rr)
                paneRows.addNode(rr)
            }
            reminderAddBox = null
            if (reminders.size < 5) {
                reminderAddBox = HBox(5.0)
                reminderAddBox!!.alignment = Pos.BASELINE_LEFT
                reminderAddBox!!.padding = Insets(2.0, 0.0, 0.0, 0.0)
                paneRows.addNode(reminderAddBox)

                reminderAddBox!!.children.add(Label(bundle.getString("edit_reminder_add")))
                reminderAddBox!!.children.add(DialogUtils.createButton(bundle.getString("popup"),
                    AddReminderHandler(this, event, dataManager, bundle, reminderAddBox, BaseReminder.ReminderMethod.POPUP)))
                reminderAddBox!!.children.add(DialogUtils.createButton(bundle.getString("email"),
                    AddReminderHandler(this, event, dataManager, bundle, reminderAddBox, BaseReminder.ReminderMethod.EMAIL)))
                reminderAddBox!!.children.add(DialogUtils.createButton(bundle.getString("sms"),
                    AddReminderHandler(this, event, dataManager, bundle, reminderAddBox, BaseReminder.ReminderMethod.SMS)))
            }
        }

        // The create-for-attendees button is captured with also, so that its visibility can be
        // bound to the attendee list near the end, once attendeesControl exists.
        var createSmsButton: Button? = null
        if (PropertyUtils.getBooleanProperty("editswsms", false)) {
            smsBox = HBox()
            paneRows.addHeader(bundle.getString("sms"))
            for (n in event.customerNotifications) {
                val cnr = CustomerNotificationRow(n, event, dataManager, bundle, layoutContext)
                val rn = RemoveableRow(cnr)
                notificationRows.add(rn)
                paneRows.addNode(rn)
            }
            paneRows.addNode(smsBox)
            smsBox!!.children.add(HBox(5.0,
                DialogUtils.createButton(bundle.getString("edit_reminder_add"), AddSmsNotificationHandler(this, event, dataManager, bundle, smsBox)),
                DialogUtils.createButton(bundle.getString("edit_createsmsforattendees"), CreateSmsForAttendeesHandler(this, event, dataManager, bundle, smsBox)).also { createSmsButton = it }
            ))
        }

        // A rebuild detaches the old pane's listeners before a new pane is created. Recurrence
        // exceptions get no pane row. For recurring events the baseline's rule is rewritten with
        // the pane's output, so an untouched rule compares equal in canBeClosed.
        if (PropertyUtils.getBooleanProperty("editsecrecur", true)) {
            updatingRecurrence = false
            recurrencePane?.clearRecurrenceChangedListeners()
            recurrencePane = RecurrencePane(bundle.getString("edit_recurrence_recurrence"), bundle, dataManager, event.isRecurring, RecurrenceChangeListener(this))
            if (!event.isRecurrenceException) {
                paneRows.addNode(recurrencePane)
            }
            if (event.isRecurring) {
                originalEvent!!.setRecurrence(recurrencePane!!.createParseRecurrence().createRecurrenceString(event, dataManager))
            }
            updatingRecurrence = true
        }

        //Linked notes
        val textAreaBuilder = StringBuilder(StringUtils.defaultString(event.getCommentWithoutEventTasks(event.comment)))
        notesBox = VBoxWithBottomPadding(5.0)
        notesBox!!.padding = Insets(5.0, 0.0, 0.0, 0.0)
        notesBox!!.onDragOver = dragOverHandler
        notesBox!!.onDragDropped = dropHandler
        NoteHelper.getInstance().extractNotes(textAreaBuilder, layoutContext, notesBox, true)

        if (PropertyUtils.getBooleanProperty("editsecdesc", true)) {
            paneRows.addLabel(bundle.getString("edit_description") + " " + descriptionShortcut.displayText)

            textFieldDescription = TextAreaWithHTML(layoutContext)
            paneRows.addNode(textFieldDescription)

            // Each comment section's lookupItem result replaces the whole builder, one section
            // after the other.
            for (commentItems in commentSections) {
                textAreaBuilder.replace(0, textAreaBuilder.length, commentItems.lookupItem(textAreaBuilder.toString()))
            }

            val comment = textAreaBuilder.toString()
            textFieldDescription!!.text = comment

            // A comment that contains HTML opens on the HTML tab.
            if (MailUtils.containsHtml(comment)) {
                textFieldDescription!!.selectionModel.select(textFieldDescription!!.htmlTab)
            }
        }

        // The box is always created, because it also holds the timestamp button; task rows and the
        // add-task button appear only when tasks in events are enabled.
        addTaskButton = Button(bundle.getString("edit_task_add"))
        addTaskBox = HBox(5.0)

        //Tasks in events:
        if (PropertyUtils.getBooleanProperty("tasksinevents", true)) {
            if (event.isHasTasksInEvents) {
                eventTasks = event.get_eventTasks()
                for (t in eventTasks) {
                    val itemView = createTaskRow(t, false)
                    paneRows.addNodeWithSpacing(itemView, 5)
                }
            }

            addTaskButton!!.onAction = EventHandler<ActionEvent> { e -> addTaskRowFromButton(e) }
            addTaskBox!!.children.add(addTaskButton)
        }

        val insertTimestampButton = Button(bundle.getString("inserttimestamp"))
        insertTimestampButton.onAction = EventHandler<ActionEvent> { e -> insertTimestamp(e) }
        addTaskBox!!.children.add(insertTimestampButton)
        paneRows.addNodeWithSpacing(addTaskBox, 5)

        // The last argument is a placeholder entry labelled with the directory-search text,
        // offered among the suggestions.
        val attendeeModel = ContactEmailConverter()
        attendeesControl = MultiContactSelectionControl(layoutContext,
            attendeeModel,
            EmailSuggestionProvider(this, attendeeModel, bundle),
            null,
            AttendeeChangeHandler(this),
            ContactEmail(bundle.getString("searchexchangegal")))

        // Only attendees with the ATTENDEE relation are loaded into the control.
        val onlyAttendees = ArrayList<Attendee>()
        for (attendee in event.getAttendees(ConvertTranslations(), dataManager)) {
            if (attendee.relation == Attendee.RelationType.ATTENDEE) {
                onlyAttendees.add(attendee)
            }
        }

        attendeesControl!!.items = onlyAttendees

        // The notification default comes from a setting.
        sendNotificationsCheckBox = CheckBox(bundle.getString("sendnotifications"))
        sendNotificationsCheckBox!!.padding = Insets(2.0, 0.0, 0.0, 0.0)
        sendNotificationsCheckBox!!.isSelected = PropertyUtils.getBooleanProperty("editattendeedefnoti", true)

        guestsModifyCheckBox = CheckBox(bundle.getString("guestsmodifyevent"))
        guestsModifyCheckBox!!.padding = Insets(2.0, 0.0, 0.0, 0.0)
        guestsInviteCheckBox = CheckBox(bundle.getString("guestsinviteothers"))
        guestsInviteCheckBox!!.padding = Insets(2.0, 0.0, 0.0, 0.0)
        guestsListCheckBox = CheckBox(bundle.getString("guestsseeguestlist"))
        guestsListCheckBox!!.padding = Insets(2.0, 0.0, 0.0, 0.0)

        // The option checkboxes are visible and managed only while the attendee control has
        // entries.
        if (PropertyUtils.getBooleanProperty("editsecattendees", true)) {
            val attendeesTextNode = paneRows.addHeader(bundle.getString("edit_attendees"))
            // Some styles need 12 extra pixels above the attendees header; any existing margin is
            // kept and only the top is raised.
            if (SceneStyler.needsExtraLabelMargin()) {
                val margin = VBox.getMargin(attendeesTextNode) ?: Insets.EMPTY
                VBox.setMargin(attendeesTextNode, Insets(margin.top + 12.0, margin.right, margin.bottom, margin.left))
            }
            paneRows.addNode(attendeesControl)
            attendeeOptionsBox = VBox()
            attendeeOptionsBox!!.visibleProperty().bind(attendeesControl!!.hasEntriesProperty)
            attendeeOptionsBox!!.managedProperty().bind(attendeesControl!!.hasEntriesProperty)

            paneRows.addNodeWithSpacing(attendeeOptionsBox, 2)
            attendeeOptionsBox!!.children.add(sendNotificationsCheckBox)
            attendeeOptionsBox!!.children.add(guestsModifyCheckBox)
            attendeeOptionsBox!!.children.add(guestsInviteCheckBox)
            attendeeOptionsBox!!.children.add(guestsListCheckBox)
        }

        // Picking a contact can copy its address into the location and its notes into the
        // description, each controlled by its own setting.
        val contactModel = ContactItemConverter()
        contactsControl = MultiContactSelectionControl(layoutContext,
            contactModel, ContactSuggestionProvider(this, contactModel), { entry: ContactEntry ->
                if (PropertyUtils.getBooleanProperty("editcopycontacttolocation", false)) {
                    setLocationFromContact(entry.contact)
                }
                if (PropertyUtils.getBooleanProperty("editcopycontactnotes", false)) {
                    appendContactNotes(entry.contact)
                }
            }, null,
            ContactEntry(Contact(bundle.getString("searchexchangegal"))))
        if (PropertyUtils.getBooleanProperty("editseccontacts", true)) {
            paneRows.addHeader(bundle.getString("contacts"))
            paneRows.addNode(contactsControl)
        }

        // The items are set even when the contacts section is hidden, so applyDescriptionAndLinks
        // still writes the linked contacts back into the comment.
        contactsControl!!.items = contactsSection.getContactEntries()

        // The positions passed to setSelected follow the toggle order used here; any other
        // visibility selects the first toggle.
        if (PropertyUtils.getBooleanProperty("editsecpriv", true)) {
            visibilityButtons = SegmentedButton(
                defaultPrivacyToggle, publicPrivacyToggle, privatePrivacyToggle, confidentialPrivacyToggle, personalPrivacyToggle)
            visibilityButtons!!.setSegmentsFillWidth(true)
            when (event.visibility) {
                SimpleEvent.VisibilityType.PUBLIC -> visibilityButtons!!.setSelected(1)
                SimpleEvent.VisibilityType.PRIVATE -> visibilityButtons!!.setSelected(2)
                SimpleEvent.VisibilityType.CONFIDENTIAL -> visibilityButtons!!.setSelected(3)
                SimpleEvent.VisibilityType.PERSONAL -> visibilityButtons!!.setSelected(4)
                else -> visibilityButtons!!.setSelected(0)
            }

            paneRows.addLabel(bundle.getString("edit_privacy"))
            paneRows.addNode(visibilityButtons)
        }
        if (PropertyUtils.getBooleanProperty("editsecfreebusy", true)) {
            transparencyButtons = SegmentedButton(busyToggle, freeToggle, tentativeToggle, awayToggle)
            transparencyButtons!!.setSegmentsFillWidth(true)
            // Same mapping for free/busy: TRANSPARENT, TENTATIVE and OUTLOOK_AWAY pick positions 1
            // to 3, and anything else selects busy.
            when (event.transparency) {
                SimpleEvent.TransparencyType.TRANSPARENT -> transparencyButtons!!.setSelected(1)
                SimpleEvent.TransparencyType.TENTATIVE -> transparencyButtons!!.setSelected(2)
                SimpleEvent.TransparencyType.OUTLOOK_AWAY -> transparencyButtons!!.setSelected(3)
                else -> transparencyButtons!!.setSelected(0)
            }

            paneRows.addLabel(bundle.getString("edit_showMeAs"))
            paneRows.addNode(transparencyButtons)
        }

        // The wrapper w is shown only when the account of the selected calendar supports
        // attachments, and its listener re-checks this on every calendar change. Managed follows
        // visible, so a hidden wrapper takes no space.
        if (PropertyUtils.getBooleanProperty("editsecattachments", true)) {
            val w = VBox(5.0)
            w.padding = Insets(16.0, 0.0, 0.0, 0.0)
            w.managedProperty().bind(w.visibleProperty())
            comboBoxCalendar.selectionModel.selectedItemProperty().addListener(ChangeListener<Calendar> { v, o, n -> onAttachmentCalendarChanged(w, v, o, n) })

            updateAttachmentsVisibility(w, currentCalendar)

            paneRows.addNode(w)

            attachmentsBox = VBox(5.0)

            val extendedPaneRows = FormBuilder(w)
            extendedPaneRows.addHeader(bundle.getString("attachments"))
            extendedPaneRows.addNode(attachmentsBox)
            attachmentsBox!!.onDragOver = dragOverHandler
            attachmentsBox!!.onDragDropped = dropHandler
            val innerRows = FormBuilder(attachmentsBox)
            // Existing attachments are shown as removable rows; rows marked deleted are removed
            // from the event in saveAll.
            if (event.attachments.size > 0) {
                for (attachment in event.attachments) {
                    innerRows.addNode(RemoveableRow(AttachmentRow(attachment, resourceBundle)))
                }
            }

            dropAttachmentTarget.onMouseClicked = EventHandler<MouseEvent> { e -> onAttachmentAreaClicked(comboBoxCalendar.value, bundle, e) }
            paneRows.addNodeAt(dropAttachmentTarget, null, 5)

            emailsBox = VBox(5.0)
            paneRows.addNode(emailsBox)
            for (m in emailsSection.createRows(layoutContext)) {
                emailsBox!!.children.add(RemoveableRow(m))
            }

            val attachmentsButtonBox = HBox(5.0)

            // The email button appears only when at least one mail account is configured.
            if (!MailManager.store.accounts.items.isEmpty()) {
                val emailButton = Button(bundle.getString("attachemail"))
                emailButton.onAction = EventHandler<ActionEvent> { e -> attachEmail(e) }
                attachmentsButtonBox.children.add(emailButton)
            }

            paneRows.addNode(notesBox)

            if (dataManager.isEvernoteEnabled()) {
                val evernoteButton = Button(bundle.getString("attachevernotenote"))
                evernoteButton.onAction = EventHandler<ActionEvent> { e -> attachEvernoteNote(e) }
                evernoteButton.onDragOver = dragOverHandler
                evernoteButton.onDragDropped = dropHandler
                attachmentsButtonBox.children.add(evernoteButton)
            }

            // The button row is added only when at least one of the email or note buttons exists.
            if (attachmentsButtonBox.children.size > 0) {
                paneRows.addNodeWithSpacing(attachmentsButtonBox, 5)
            }
        }

        //Icons
        if (PropertyUtils.getBooleanProperty("editsecicons", true)) {
            iconsBox = VBox(5.0)

            val iconsLabel = Label(bundle.getString("icon"))
            iconsLabel.padding = Insets(16.0, 0.0, 0.0, 0.0)
            iconsBox!!.children.add(iconsLabel)
            // Selecting an icon deselects all others. Choosing no image clears both the link and
            // its type; an image stores its URL with the type "image/gif".
            iconsBox!!.children.add(IconsView({ view, image, iconsViews ->
                for (v in iconsViews) {
                    v.setSelected(false)
                }
                view.setSelected(true)

                if (image == null) {
                    event.setWeblink(null)
                    event.setWebtype(null)
                } else {
                    event.setWeblink(image.url)
                    event.setWebtype("image/gif")
                }
            }, event.weblink))

            paneRows.addNode(iconsBox)
        }

        // Ctrl or Command+Enter fires the save button, so it runs the same action as a click;
        // Escape goes to onCancelClicked. The shortcuts are bound to the scene property, so they
        // attach once the pane is in a scene.
        val keyHandlers = HashMap<KeyCodeCombination, Runnable>()
        val saveShortcut = KeyCodeCombination(KeyCode.ENTER, KeyCombination.SHORTCUT_DOWN)
        keyHandlers.put(saveShortcut, Runnable { buttonSave.fire() })
        buttonSave.tooltip = Tooltip(buttonSave.text + " " + saveShortcut.displayText)
        val cancelShortcut = KeyCodeCombination(KeyCode.ESCAPE)
        keyHandlers.put(cancelShortcut, Runnable { onCancelClicked() })
        buttonCancel.tooltip = Tooltip(buttonCancel.text + " " + cancelShortcut.displayText)
        val context = layoutContext
        ButtonPopup(buttonInsertTemplate) { createTemplateSelector(context) }
        keyHandlers.put(titleShortcut, Runnable { titleEditor.focusActive() })
        keyHandlers.put(locationShortcut, Runnable { textFieldLocation.requestFocus() })
        keyHandlers.put(descriptionShortcut, Runnable { textFieldDescription?.requestFocus() })
        keyHandlers.put(calendarShortcut, Runnable { showCalendarSelector() })
        // The event and reminder box are captured as they are now; a later rebuild registers new
        // handlers with the new values.
        val editedEvent = event
        val reminderBox = reminderAddBox
        keyHandlers.put(reminderShortcut, Runnable { showReminderMenu(editedEvent, bundle, reminderBox) })
        Utils.registerShortcuts(vBoxEntries.sceneProperty(), keyHandlers)

        textFieldLocation.focusedProperty().addListener(focusChangeListener)
        if (textFieldDescription != null) {
            textFieldDescription!!.focusedProperty().addListener(focusChangeListener)
        }

        if (createSmsButton != null) {
            createSmsButton!!.visibleProperty().bind(attendeesControl!!.hasEntriesProperty)
        }

        // Runs last, because both calls depend on rows built above, such as the toggles, the
        // colors row and the description field.
        updateCalendarSettings()

        updateCalendarColors()
    }

    /**
     * In all-day mode the time pickers are hidden, so the duration field moves into their column
     * 1; otherwise it sits in column 2. A null argument throws.
     */
    private fun updateDurationColumn(b: Boolean?) {
        if (b!!) {
            GridPane.setColumnIndex(dateTimePickerDuration, 1)
        } else {
            GridPane.setColumnIndex(dateTimePickerDuration, 2)
        }
    }

    /**
     * Adds a row for selecting another calendar.
     */
    private fun addCalendarRow(callback: Callback<ListView<Calendar>, ListCell<Calendar>>, e: MouseEvent) {
        // Each extra calendar row gets a combo with the visible calendars and a remove control;
        // addOrUpdate later skips rows that were removed or have no selection.
        val outerRows = FormBuilder(additionalCalendarsBox)
        val newComboBox = ComboBox<Calendar>()
        newComboBox.cellFactory = callback
        newComboBox.buttonCell = callback.call(null)

        newComboBox.items = ObservableListWrapper<Calendar>(dataManager.getVisibleCalendars(true))
        outerRows.addNode(RemoveableRow(newComboBox, RemoveableRow.Position.RIGHT))
    }

    /**
     * Opens a quick-select popup on the calendar combo that matches calendars by their display
     * titles.
     */
    private fun showCalendarSelector() {
        ComboBoxQuickSelect(comboBoxCalendar, { calendar: Calendar -> calendarLabel(calendar).text }, comboBoxCalendar.scene.window)
    }

    private fun calendarLabel(calendar: Calendar): Label {
        val label = Label(calendar.displayTitle)
        label.textFill = DialogUtils.toColor(calendar.colorInt)
        return label
    }

    private fun createTemplateSelector(context: ViewContext): Node {
        return TemplatesTreeViewSelectController(context, this::applyTemplate, this)
    }

    /**
     * Uses the same limit of five reminders as buildRows. The choice index follows the order of
     * the labels passed in: 0 popup, 1 email, 2 SMS.
     */
    private fun showReminderMenu(event: Event, bundle: ResourceBundle, reminderAddBox: HBox?) {
        if (event.getReminders(ConvertTranslations(), dataManager).size < 5) {
            DialogUtils.showChoiceDialog(ChoiceCallback { which ->
                when (which) {
                    0 -> AddReminderHandler(this, event, dataManager, bundle, reminderAddBox, BaseReminder.ReminderMethod.POPUP).addReminder()
                    1 -> AddReminderHandler(this, event, dataManager, bundle, reminderAddBox, BaseReminder.ReminderMethod.EMAIL).addReminder()
                    2 -> AddReminderHandler(this, event, dataManager, bundle, reminderAddBox, BaseReminder.ReminderMethod.SMS).addReminder()
                }
            }, arrayOf<String>(bundle.getString("popup"), bundle.getString("email"), bundle.getString("sms")))
        }
    }

    /**
     * Exchange EWS calendars get all four free/busy and five privacy options, own colors and
     * categories. CalDAV accounts get three of each and own colors; Google accounts get three of
     * each and the colors row; any other account gets three of each with neither. Exchange is
     * detected by calendar type, the others by account type.
     */
    private fun updateCalendarSettings() {
        val e = comboBoxCalendar.value
        val a = dataManager.getAccount(e)
        if (e != null) {
            if (e.calendarType == Calendar.CalendarType.EXCHANGEEWS) {
                transparencyButtons?.setButtons(busyToggle, freeToggle, tentativeToggle, awayToggle)
                visibilityButtons?.setButtons(defaultPrivacyToggle, publicPrivacyToggle, privatePrivacyToggle, confidentialPrivacyToggle, personalPrivacyToggle)
                ownColorsAllowed.set(true)

                DialogUtils.setVisibleManaged(categoriesView, true)
                DialogUtils.setVisibleManaged(hBoxColors, false)
            } else if (a.accountType == Account.AccountType.CALDAV_CALENDAR) {
                transparencyButtons?.setButtons(busyToggle, freeToggle, tentativeToggle)
                visibilityButtons?.setButtons(defaultPrivacyToggle, publicPrivacyToggle, privatePrivacyToggle)
                ownColorsAllowed.set(true)

                DialogUtils.setVisibleManaged(categoriesView, false)
                DialogUtils.setVisibleManaged(hBoxColors, false)
            } else if (a.accountType == Account.AccountType.GOOGLE_CALENDAR) {
                transparencyButtons?.setButtons(busyToggle, freeToggle, tentativeToggle)
                visibilityButtons?.setButtons(defaultPrivacyToggle, publicPrivacyToggle, privatePrivacyToggle)
                ownColorsAllowed.set(false)

                DialogUtils.setVisibleManaged(categoriesView, false)
                DialogUtils.setVisibleManaged(hBoxColors, true)
            } else {
                transparencyButtons?.setButtons(busyToggle, freeToggle, tentativeToggle)
                visibilityButtons?.setButtons(defaultPrivacyToggle, publicPrivacyToggle, privatePrivacyToggle)
                ownColorsAllowed.set(false)

                DialogUtils.setVisibleManaged(categoriesView, false)
                DialogUtils.setVisibleManaged(hBoxColors, false)
            }

            // Icons are shown only when the calendar type supports an icon per event.
            if (iconsBox != null)
                DialogUtils.setVisibleManaged(iconsBox, e.calendarType.isSupportsIndividualIconsPerEvent)
        }
    }

    /**
     * @return the event
     */
    fun getEvent(): Event {
        return event
    }

    /**
     * Creates a task row.
     *
     * @param t      the task object
     * @param focus  whether the text field of the new row should get the focus
     */
    private fun createTaskRow(t: EventTask, focus: Boolean): HBox {
        // The checkbox and text field write straight into the EventTask, so the task list holds
        // the current values without a separate save step. Focus is requested later, because the
        // new row is not in the scene yet.
        val rowBox = HBox(5.0)

        val checkBox = CheckBox()
        checkBox.isSelected = t.done
        checkBox.selectedProperty().addListener(ChangeListener<Boolean> { v, o, n -> t.done = n })

        rowBox.children.add(checkBox)

        val textField = TextField(t.text)
        textField.textProperty().addListener(ChangeListener<String> { v, o, n -> t.text = n })
        textField.onKeyPressed = TaskKeyHandler(this)

        if (focus) {
            Platform.runLater { textField.requestFocus() }
        }
        HBox.setHgrow(textField, Priority.ALWAYS)
        rowBox.children.add(textField)

        val deleteRowButton = Utils.createMinusButton(EventHandler<MouseEvent> { e -> onDeleteTaskRow(t, rowBox, e) })
        rowBox.children.add(deleteRowButton)

        rowBox.alignment = Pos.CENTER_LEFT

        return rowBox
    }

    /**
     * Removing the task from the list keeps it out of the comment that applyDescriptionAndLinks
     * writes.
     */
    private fun onDeleteTaskRow(t: EventTask, rowBox: HBox, e: MouseEvent) {
        eventTasks.remove(t)
        paneRows.removeNode(rowBox)
    }

    private fun onFloatingChanged(v: ObservableValue<out Boolean>?, o: Boolean?, n: Boolean?) {
        updateCheckBoxVisibility()
    }

    private fun onCompletableChanged(v: ObservableValue<out Boolean>?, o: Boolean?, n: Boolean?) {
        updateCheckBoxVisibility()
    }

    /**
     * In all-day mode the minutes become whole days by integer division. Example: 2880 / 60 / 24 =
     * 2 days after the start, and 1500 minutes give 1 day. Timed events get an end at start plus
     * the exact minutes.
     */
    private fun onDurationChanged(v: ObservableValue<out Number>?, o: Number?, n: Number?) {
        if (checkBoxAllday.isSelected) {
            dateTimePickerTo.setDateTimeValue(dateTimePickerFrom.dateTimeValueProperty().get().plus(n!!.toLong() / 60L / 24L, ChronoUnit.DAYS))
        } else {
            updateEndFromDuration(n!!)
        }
    }

    /**
     * An empty end zone follows a new start zone, so setting only the start zone gives both times
     * the same zone.
     */
    private fun onStartZoneChanged(v: ObservableValue<out String>?, o: String?, n: String?) {
        if (StringUtils.isBlank(comboTzEnd.value)) {
            comboTzEnd.value = n
        }
        updateDuration()
    }

    private fun onEndZoneChanged(v: ObservableValue<out String>?, o: String?, n: String?) {
        updateDuration()
    }

    private fun onTitleChanged(v: ObservableValue<out String>?, o: String?, n: String?) {
        searchText = previousSearchText
        previousSearchText = n
    }

    /**
     * On the first layout pass the title gets focus. runLater defers this until the pane is shown,
     * since focus cannot be requested earlier.
     */
    override fun layoutChildren() {
        super.layoutChildren()
        if (!layoutInitialized) {
            layoutInitialized = true
            Platform.runLater { titleEditor.focusActive() }
        }
    }

    /**
     * Returns at once while updateEndFromDuration is writing the end. Otherwise the typed times
     * are moved into the pickers first, so the duration uses what the combos show.
     */
    private fun updateDuration() {
        Logger.getGlobal().info("compute duration")
        if (updatingEndTime) {
            return
        }
        if (!checkBoxAllday.isSelected) {
            applyTimeToPicker(timePickerFrom, dateTimePickerFrom)
            applyTimeToPicker(timePickerTo, dateTimePickerTo)
        }

        if (checkBoxAllday.isSelected) {
            // All-day duration counts whole days between the shown start and end dates. Example:
            // day 10 to day 12 gives 2 days, or 2880 minutes, and a single day gives 0. A negative
            // value is clamped to 0 and the end is reset to the start.
            var duration = dateTimePickerFrom.getDateTimeValue().atZone(startZone()).until(dateTimePickerTo.getDateTimeValue().atZone(endZone()), ChronoUnit.DAYS).toInt()
            if (duration < 0) {
                duration = 0
                updateEndFromDuration(0)
            }

            dateTimePickerDuration.setDurationInMinutes(duration * 60 * 24)
        } else {
            // Timed duration is measured between instants, each in its own zone. Example: 09:00 in
            // Europe/Berlin to 09:00 in Europe/London on the same date is 60 minutes. A negative
            // result becomes 0 and the end is set equal to the start.
            var duration = dateTimePickerFrom.getDateTimeValue().atZone(startZone()).toInstant().until(dateTimePickerTo.getDateTimeValue().atZone(endZone()).toInstant(), ChronoUnit.MINUTES).toInt()
            Logger.getGlobal().info("compute duration minutes=" + duration)
            if (duration < 0) {
                duration = 0
                //needs also fixing the end
                updateEndFromDuration(0)
            }
            Logger.getGlobal().info("set duration minutes=" + duration)
            dateTimePickerDuration.setDurationInMinutes(duration)
        }

        if (recurrencePane != null) {
            recurrencePane!!.refreshDate()
        }
        Logger.getGlobal().info("compute duration update event")
        updateCalendarColors()
    }

    /**
     * Works on a clone, so the edited event is not changed between saves. The form is applied to
     * the clone to read the resulting color index and label, and to show a preview of the unsaved
     * event in the calendar views. Nothing happens until a description field exists.
     */
    internal fun updateCalendarColors() {
        if (event == null) {
            return
        }
        if (textFieldDescription == null) {
            return
        }
        try {
            val eventForColors = event.clone() as Event
            applyFormValues(eventForColors, true)
            hBoxColors.inCalendarViewsVisibleEventColor = eventForColors.eventColorIndex
            hBoxColors.inCalendarViewsVisibleEventLabelId = eventForColors.eventLabelId

            dataManager.eventListUtils.setPreview(EventPreview(eventForColors, dataManager, event.startTime, this))
        } catch (e1: CloneNotSupportedException) {
            e1.printStackTrace()
        }
    }

    /**
     * Sets the end date/time to the start plus the given duration in minutes.
     */
    private fun updateEndFromDuration(minutes: Number) {
        // The end is the start in the start zone plus the minutes, expressed in the end zone.
        // Example: a start of 10:00 in a UTC+2 zone plus 90 minutes, with a UTC+0 end zone, gives
        // 09:30. The flag keeps the end-picker listeners from recomputing the duration meanwhile.
        val endTime = dateTimePickerFrom.dateTimeValueProperty().get().atZone(startZone())
            .plus(minutes.toLong(), ChronoUnit.MINUTES).withZoneSameInstant(endZone()).toLocalDateTime()
        updatingEndTime = true
        dateTimePickerTo.setDateTimeValue(endTime)
        timePickerTo.value = timeFormatter.format(endTime.toLocalTime())
        updatingEndTime = false
    }

    private fun startZone(): ZoneId {
        return getZone(comboTzStart)
    }

    private fun endZone(): ZoneId {
        return getZone(comboTzEnd)
    }

    /**
     * A zone combo counts only when it is visible and filled. Unknown zone IDs are logged and,
     * like hidden or empty combos, fall back to the data manager's time zone.
     */
    private fun getZone(field: ComboBox<String>): ZoneId {
        if (field.isVisible && !StringUtils.isBlank(field.value)) {
            try {
                return ZoneId.of(field.value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return TimeZone.getTimeZone(dataManager.getTimeZoneId()).toZoneId()
    }

    /**
     * A missing or read-only calendar is replaced by the default one. The chosen calendar is added
     * to the visible list if absent, so the combo can always select it; each call installs a fresh
     * list.
     */
    private fun resolveCalendar(): Calendar {
        var calendar = dataManager.getCalendar(event)
        if (calendar == null || !calendar.isWritable) {
            calendar = dataManager.getDefaultCalendar()
        }
        val calendars = dataManager.getVisibleCalendars(true)
        if (!calendars.contains(calendar)) {
            calendars.add(calendar)
        }
        comboBoxCalendar.items = ObservableListWrapper<Calendar>(calendars)
        comboBoxCalendar.selectionModel.select(calendar)
        return calendar
    }

    /**
     * The form is written into the event first so a rebuild keeps the user's edits, then the
     * template fills in its data and buildRows recreates all rows from the result.
     */
    private fun applyTemplate(template: TemplateEvent) {
        applyFormValues(event, true)
        template.writeDataIntoEvent(event, false, dataManager)
        templateApplied = true
        buildRows()
    }

    /**
     * Shown only when completable events are enabled and the event's calendar is not selected
     * according to EventFormatter.
     */
    private fun updateCompletableVisibility(e: Event) {
        DialogUtils.setVisibleManaged(checkBoxCompletable,
            FeatureFlags.completableEventsEnabled && !EventFormatter.isCalendarSelected(e.fkCalendar))
    }

    /**
     * An unparseable time text leaves the picker unchanged; a parsed one keeps the picker's date
     * and replaces its time.
     */
    private fun applyTimeToPicker(timePicker: ComboBox<String>, picker: DateTimePicker) {
        val timeObject = Utils.parseTime(timePicker.value)
        if (timeObject != null) {
            picker.setDateTimeValue(LocalDateTime.of(picker.getDateTimeValue().toLocalDate(), timeObject))
        }
    }

    /**
     * The completed checkbox is shown when the event can be dropped, is floating or is
     * completable. applyFormValuesWithComment writes the completed state only while it is visible.
     */
    private fun updateCheckBoxVisibility() {
        val v = EventFormatter.isDropAllowed(event, dataManager.getCalendar(event)) || checkBoxFloating.isSelected || checkBoxCompletable.isSelected

        checkBoxTitle.isVisible = v
        checkBoxTitle.isManaged = v
    }

    final override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/edit.fxml"
    }

    fun onSave() {
        confirmAndSave(false)
    }

    fun onSaveDraft() {
        confirmAndSave(true)
    }

    /**
     * Drafts and recurring events skip the past-reminder check. Otherwise a throwaway event gets
     * the form's times and reminders, and a warning asks for confirmation; cancel or closing the
     * dialog ends any pending close with false.
     */
    private fun confirmAndSave(draft: Boolean) {
        if (!draft && !event.isRecurring) {
            //Check reminders whether they are not in the past:
            val reminderTestEvent = Event()
            applyTimes(reminderTestEvent)

            if (dataManager.hasRemindersInPast(reminderTestEvent.also { t -> reminderRows.forEach { it.saveChangesIntoEvent(t, dataManager) } })) {
                val alert = Alert(Alert.AlertType.WARNING)
                alert.initOwner(scene.window)
                alert.title = resourceBundle.getString("warning")
                alert.contentText = resourceBundle.getString("remindersinpast")
                val okType = ButtonType(resourceBundle.getString("ok"))
                alert.buttonTypes.setAll(okType, ButtonType(resourceBundle.getString("cancel")))
                val result = alert.showAndWait()
                if (!result.isPresent || result.get() !== okType) {
                    finishPendingClose(false)
                    return
                }
                prepareAndSave(draft)
            } else {
                prepareAndSave(draft)
            }
        } else {
            prepareAndSave(draft)
        }
    }

    /**
     * Google calendars accept at most 8192 characters of description including embedded objects,
     * so the size is measured on a temporary event. When it is too long, it is measured again with
     * an empty text; truncation is offered only when the HTML tab is not active and the rest fits
     * alone.
     */
    private fun prepareAndSave(draft: Boolean) {
        var comment = currentDescription(event)
        val selectedCalendar = comboBoxCalendar.value
        if (selectedCalendar != null && selectedCalendar.calendarType == Calendar.CalendarType.GOOGLE) {
            val tempEvent = Event()
            saveCustomerNotifications(tempEvent)
            applyDescriptionAndLinks(tempEvent, comment)

            if (StringUtils.length(tempEvent.commentWithEmbeddedObjects) > 8192) {
                applyDescriptionAndLinks(tempEvent, "")
                val canTruncate = textFieldDescription != null && textFieldDescription!!.selectionModel.selectedItem !== textFieldDescription!!.htmlTab &&
                        StringUtils.length(tempEvent.commentWithEmbeddedObjects) <= 8192

                if (!canTruncate) {
                    DialogUtils.showMessage(resourceBundle.getString("googleeventdescriptiontoolong"))
                    finishPendingClose(false)
                    return
                }

                // Measuring with a one-character text gives the overhead as length minus 1.
                // Example: an overhead of 200 allows 8192 - 200 = 7992 characters of description.
                applyDescriptionAndLinks(tempEvent, "x")
                val commentLimit = 8192 - (tempEvent.commentWithEmbeddedObjects.length - 1)
                var tempComment = StringUtils.substring(comment, 0, Math.max(0, commentLimit))

                // A cut that would end on the high half of a surrogate pair drops that half too,
                // so no broken character is left at the end.
                if (tempComment != null && tempComment.length < comment!!.length && !tempComment.isEmpty() &&
                        Character.isHighSurrogate(tempComment[tempComment.length - 1]) &&
                        Character.isLowSurrogate(comment[tempComment.length])) {
                    tempComment = tempComment.substring(0, tempComment.length - 1)
                }

                val alert = Alert(Alert.AlertType.WARNING)
                alert.initOwner(scene.window)
                alert.title = resourceBundle.getString("warning")
                alert.contentText = resourceBundle.getString("descriptiontoolongtruncate")

                val okType = ButtonType(resourceBundle.getString("ok"), ButtonBar.ButtonData.OK_DONE)
                alert.buttonTypes.setAll(okType, ButtonType(resourceBundle.getString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE))

                // The user must confirm the cut; anything other than OK ends a pending close with
                // false.
                if (alert.showAndWait().orElse(null) !== okType) {
                    finishPendingClose(false)
                    return
                }
                comment = tempComment
            }
        }

        saveEvent(draft, comment)
    }

    /**
     * The form is written into the real event before conflicts are checked. The check runs only
     * for non-draft saves with conflict checking on, and then only when free events count as busy
     * or this event is not free.
     */
    private fun saveEvent(draft: Boolean, comment: String?) {
        applyFormValuesWithComment(event, true, comment)

        val checkConflicts = PropertyUtils.getBooleanProperty("editcheckconflicts", false)
        val checkAppointmentsAsBusy = PropertyUtils.getBooleanProperty("editcheckconflictsfree", false)

        if (!draft && checkConflicts && (checkAppointmentsAsBusy || event.transparency != SimpleEvent.TransparencyType.TRANSPARENT)) {
            var hasWarnings = false

            val warningBuilder = StringBuilder()

            val showAllDayConflicts = PropertyUtils.getBooleanProperty("editcheckconflictsallday", false)

            val conflictCalendars = PropertyUtils.getStringSetProperty("editcheckconflictscalendar", "")

            val format = DateFormats.getTimeFormat(dataManager.getTimeZone())

            val checkCalendar = dataManager.createCalendar()
            checkCalendar.time = dataManager.getDayStart(event.startTime)

            val dayEvents = ArrayList<SimpleEvent>()

            // Walks day by day from the start of the event's first day until the event's end,
            // loading each day's events from the configured calendars, sorted by start.
            var startDate = checkCalendar.time
            while (startDate.before(event.endTime)) {
                checkCalendar.add(java.util.Calendar.DAY_OF_MONTH, 1)
                val endDate = checkCalendar.time

                val eventsForDayList = dataManager.getEvents(startDate)
                val filteredEvents = CalendarData.filterByCalendars(eventsForDayList, conflictCalendars).sortedBy { it.startTime }

                for (other in filteredEvents) {
                    // The event itself, all-day events unless enabled, non-overlapping events and
                    // free events unless free counts as busy are all skipped; everything left is
                    // listed as a conflict.
                    if (!(other is Event && event.isSameAsEvent(other))) {
                        if (showAllDayConflicts || !other.isAllday) {
                            if (DateUtils.overlaps(event.startTime, event.endTime, other.startTime, other.endTime)) {
                                if (checkAppointmentsAsBusy || other.transparency != SimpleEvent.TransparencyType.TRANSPARENT) {
                                    val dateTimeFormat = format.format(other.startTime)
                                    var time = if (dataManager.isMultiDay(other.startTime, other.endTime))
                                        dateTimeFormat + "-" + format.format(other.endTime)
                                    else
                                        dateTimeFormat + "-" + dataManager.getTimeFormat().format(other.endTime)

                                    if (other.isAllday) {
                                        time = resourceBundle.getString("allday")
                                    }
                                    warningBuilder.append("\n" + time + ": " + other.getDisplayTitle(dataManager))
                                    dayEvents.add(other)
                                    hasWarnings = true
                                }
                            }
                        }
                    }
                }
                startDate = endDate
            }
            if (!hasWarnings) {
                saveNoConflicts(draft)
            } else {
                val buttons = ArrayList<ButtonType>()
                val yesButton = ButtonType(resourceBundle.getString("ok"))
                buttons.add(yesButton)
                buttons.add(ButtonType(resourceBundle.getString("cancel")))

                // OK continues saving without further checks; any other choice ends a pending
                // close with false. Single quotes are doubled because MessageFormat treats a
                // single quote as the start of quoted text.
                DialogUtils.showEventsDialog(dayEvents, layoutContext, { which ->
                    if (which === yesButton) {
                        saveNoConflicts(draft)
                    } else {
                        finishPendingClose(false)
                    }
                }, buttons, null, resourceBundle.getString("warning"),
                    MessageFormat.format(resourceBundle.getString("thereareconflicts").replace("'", "''"), ""))
            }
        } else {
            saveNoConflicts(draft)
        }
    }

    /**
     * Saves the event without checking for conflicts.
     */
    fun onSaveNoConflicts() {
        saveNoConflicts(false)
    }

    /**
     * Every attachment row marked deleted gets its own confirmation. When it is confirmed, the
     * Drive file is moved to the trash with a POST request carrying the account's OAuth token, and
     * a reply other than 200 is shown as an error. saveAll runs after the loop.
     */
    private fun saveNoConflicts(draft: Boolean) {
        // Removed attachments are offered to be moved to the Google Drive trash.
        if (attachmentsBox != null) {
            val selectedCalendar = comboBoxCalendar.value
            val account = dataManager.getAccount(selectedCalendar)
            for (n in attachmentsBox!!.children) {
                if (n is RemoveableRow<*> && n.content is AttachmentRow && n.isDeleted) {
                    val attachment = (n.content as AttachmentRow).attachment
                    DialogUtils.showConfirmation(StringFormatter.format(layoutContext.bundle.getString("deleteDriveFile"), attachment.title), "delete", layoutContext.bundle, null, Runnable {
                        try {
                            val driveClient = GoogleDriveClient.getInstance(ConvertTranslations())

                            val fileId = attachment.fileId

                            if (account != null) {
                                account.authenticateOAuth2(ColorUtils(), false)

                                val post = HttpPost("https://www.googleapis.com/drive/v2/files/$fileId/trash?key=YOUR_API_KEY")
                                post.addHeader("Authorization", account.oauth2tokentype + " " + account.getOauth2accesstoken(ColorUtils()))
                                post.addHeader("Content-Type", "application/json")

                                val client = com.prilelia.common.http.HttpClientFactory.createApacheClient()

                                val response = client.execute(post)

                                if (response.statusLine.statusCode != 200) {
                                    throw Exception(response.statusLine.reasonPhrase)
                                }

                                client.close()
                            }
                        } catch (e: Exception) {
                            ConvertTranslations()
                            DialogUtils.showException(e)
                        }
                    }, null)
                }
            }
        }
        saveAll(draft)
    }

    /**
     * Saves the event without checking for conflicts and without asking about removed Drive files.
     */
    fun onSaveNoConflicts2() {
        saveAll(false)
    }

    /**
     * Listeners are removed first, so changes made during the save no longer update the preview. A
     * draft title gets the draft prefix once, as any existing prefix is stripped before it is
     * added.
     */
    private fun saveAll(draft: Boolean) {
        removeListeners()

        val uniformTitle = EventFormatter.stripDraftPrefix(event.title, resourceBundle)
        event.title = if (draft) EventFormatter.addDraftPrefix(uniformTitle, resourceBundle) else uniformTitle

        DatabaseAccess.getInstance().save(event)

        // For an event moved between calendars (origCalendarId set), when the account changes or
        // the target is not a Google calendar, a new event is built from the old one's user data,
        // and the old instance is sent back to its original calendar and saved there.
        if (!StringUtils.isBlank(event.origCalendarId)) {
            val currentCalendar = dataManager.getCalendar(event)
            if (originalCalendar!!.fkAccount != currentCalendar.fkAccount || currentCalendar.calendarType != Calendar.CalendarType.GOOGLE) {
                val old = event

                event = Event.eventInitWithUserDataOfEvent(old, ConvertTranslations(), dataManager)

                old.setFkCalendar(originalCalendar.pk)
                dataManager.saveEvent(old)
                DatabaseAccess.getInstance().save(old)
            }
        }

        // A recurrence exception moved to another calendar is moved by the data manager; when that
        // returns null, saving stops here and the view stays open.
        if (originalCalendar != null && originalCalendar.pk != event.fkCalendar && event.isRecurrenceException) {
            val currentCalendar = dataManager.getCalendar(event)

            val e = dataManager.moveEventToCalendar(originalCalendar.pk, event, event.isRecurring, event.getIntentPk(dataManager.getAccount(currentCalendar), currentCalendar))
            if (e == null) {
                return
            }
            event = e
        }

        saveReminders()

        attendeesCommit()

        if (attachmentsBox != null) {
            for (n in attachmentsBox!!.children) {
                if (n is RemoveableRow<*> && n.content is AttachmentRow && n.isDeleted) {
                    event.removeAttachment((n.content as AttachmentRow).attachment)
                }
            }
        }

        EventFormatter.updateEventFlags(event, ConvertTranslations(), dataManager)

        //Save title and location for auto completion
        PropertyUtils.addToHistory(2, EventFormatter.stripDraftPrefix(event.historyTitle, resourceBundle))
        PropertyUtils.addToHistory(3, event.location)

        val savedDate = dataManager.getDayStart(event.startTime)

        // All-day times are converted from the data manager's zone to the JVM default zone before
        // the final save.
        if (event.isAllday) {
            event.startTime = DateUtils.convertBetweenZones(event.startTime, dataManager.getTimeZone(), TimeZone.getDefault())
            event.endTime = DateUtils.convertBetweenZones(event.endTime, dataManager.getTimeZone(), TimeZone.getDefault())
        }

        if (originalStartTime != null && originalEndTime != null) {
            dataManager.refreshRange(originalStartTime, originalEndTime)
        }

        dataManager.saveEvent(event)

        addOrUpdate(event)

        EventFormatter.applyTemplateFolder(event, dataManager)

        saveCallback?.run()

        dismissed = true
        if (PropertyUtils.getBooleanProperty("editjumpselday", true)) {
            actionsManager.jumpToDate(savedDate, false)
        }

        // When a close is waiting, it is completed with success here, and the detail view, intent
        // selection and view refresh below are skipped.
        if (pendingCloseCallback != null) {
            finishPendingClose(true)
            return
        }

        try {
            val eventPreview = dataManager.reloadEvent(event)
            // For a recurring event the detail view gets the parsed recurrence's start and end. A
            // parse error closes the view instead.
            if (eventPreview.isRecurring) {
                eventPreview.startTime = eventPreview._parsedRecurrence.startDateTime
                eventPreview.endTime = eventPreview._parsedRecurrence.endDateTime
            }
            if (!PropertyUtils.getBooleanProperty("detailskipdetailview", false) && !skipDetailView) {
                actionsManager.showEventDetails(eventPreview, false, true, this)
            } else {
                actionsManager.closeView(this)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
            actionsManager.closeView(this)
        }

        dataManager.setSelectedIntentPk(event.getIntentPk(dataManager.getAccount(event), dataManager.getCalendar(event)))
        actionsManager.refreshViews()
    }

    /**
     * Rows with blank text are ignored. A row without an item gets a new ATTENDEE attendee, and
     * every handled attendee is struck from the existing list, so whatever remains there
     * afterwards is removed from the event.
     */
    protected fun attendeesCommit() {
        if (attendeesControl != null) {
            val existingAttendees = ArrayList<Attendee>(event.getAttendees(ConvertTranslations(), dataManager))
            for (r in attendeesControl!!.rows) {
                if (!StringUtils.isBlank(r.textField.text)) {
                    var attendee: Attendee? = r.item
                    if (attendee == null) {
                        attendee = Attendee()
                        attendee.setFkEvent(event.pk)
                        attendee.setRelation(Attendee.RelationType.ATTENDEE)

                        event.addAttendee(attendee, ConvertTranslations(), dataManager)
                    }
                    attendee.setRelationSubTypeFromRequiredType(r.requiredType.get())

                    // If the text still equals the picked suggestion, name and address come from
                    // the contact. Otherwise "Name <mail>" is split into name and address, for
                    // example "A B <c>" gives "A B" and "c", and text without brackets becomes the
                    // address with an empty name.
                    if (r.suggestion != null && StringUtils.equals(emailConverter.toString(r.suggestion), r.textField.text)) {
                        //was selected from dropdown
                        val repository = ContactRepository.getInstance()!!
                        attendee.setValue(repository.getContactByPk(r.suggestion!!.fkContact).displayName)
                        attendee.setEmail(r.suggestion!!.address)
                    } else {
                        var fullName = ""
                        var entry = r.textField.text

                        if (entry.contains("<") && entry.contains(">") && entry.indexOf('>') > entry.indexOf('<')) {
                            fullName = entry.substring(0, entry.indexOf('<')).trim()
                            entry = entry.substring(entry.indexOf('<') + 1, entry.indexOf('>')).trim()
                        }
                        attendee.setValue(fullName)
                        attendee.setEmail(entry)
                    }

                    existingAttendees.remove(attendee)
                }
            }

            //The remaining attendees were removed in the dialog
            for (a in existingAttendees) {
                event.removeAttendee(a)
            }

            // The notification and guest permission flags are written only when the attendee
            // control exists.
            event.setSendNotifications(sendNotificationsCheckBox!!.isSelected)
            event.setCanGuestsInviteOthers(guestsInviteCheckBox!!.isSelected)
            event.setCanGuestsModify(guestsModifyCheckBox!!.isSelected)
            event.setCanGuestsSeeGuests(guestsListCheckBox!!.isSelected)
        }
    }

    /**
     * Calendar default reminders are used only when there are no reminder rows and the
     * editusegdefrem setting is on.
     */
    protected fun saveReminders() {
        //Reminders
        event.setUseGCReminders(reminderRows.isEmpty() && PropertyUtils.getBooleanProperty("editusegdefrem", false))
        for (rr in reminderRows) {
            rr.saveChangesIntoEvent(event, dataManager)
        }
    }

    /**
     * Each extra calendar row that is not removed and has a selection gets a copy of the saved
     * event in that calendar. Every child of the box is expected to be a removable row holding a
     * combo.
     */
    private fun addOrUpdate(e: Event) {
        for (v in additionalCalendarsBox!!.children) {
            val removableRow = v as RemoveableRow<*>
            if (!removableRow.isDeleted && !(removableRow.content as ComboBox<*>).selectionModel.isEmpty) {
                val calendar = (removableRow.content as ComboBox<*>).selectionModel.selectedItem as Calendar
                val newEvent = Event.eventInitWithUserDataOfEvent(e, ConvertTranslations(), dataManager, true)
                newEvent.setFkCalendar(calendar.pk)
                dataManager.saveEvent(newEvent)
            }
        }
    }

    /**
     * Applies the form values to the given event.
     */
    protected fun saveDescription(e: Event) {
        applyFormValues(e, true)
    }

    private fun applyFormValues(e: Event, saveCustomerNotifications: Boolean) {
        applyFormValuesWithComment(e, saveCustomerNotifications, currentDescription(e))
    }

    /**
     * Without a description field the event's stored comment is used, so the text survives when
     * the description section is turned off.
     */
    private fun currentDescription(e: Event): String? {
        if (textFieldDescription != null) {
            return textFieldDescription!!.text
        }
        return e.comment
    }

    /**
     * Writes every form field into the given event. canBeClosed and updateCalendarColors call it
     * on clones, saving calls it on the event itself. Floating is forced off while floating events
     * are disabled, and completable counts only while its checkbox is visible.
     */
    private fun applyFormValuesWithComment(e: Event, saveCustomerNotifications: Boolean, comment: String?) {
        e.title = EventFormatter.stripDraftPrefix(titleEditor.getText(), resourceBundle)
        e.location = textFieldLocation.text

        if (visibilityButtons != null) {
            e.setVisibility(visibilityButtons!!.selectedButton.item)
        }

        if (transparencyButtons != null) {
            e.setTransparency(transparencyButtons!!.selectedButton.item)
        }

        e.setFloating(if (PropertyUtils.getBooleanProperty("eventsfloating", true)) checkBoxFloating.isSelected else false)

        e.setCompletable(checkBoxCompletable.isVisible && checkBoxCompletable.isSelected)
        if (checkBoxTitle.isVisible) {
            e.setCompleted(checkBoxTitle.isSelected, dataManager, comboBoxCalendar.selectionModel.selectedItem)
        }

        e.setCountdown(checkBoxCountdown.isSelected)

        if (PropertyUtils.getBooleanProperty("proprietarycolors", false)) {
            if (individualColorCheckBox != null && individualColorCheckBox!!.isSelected) {
                e.setIndividualColor(DialogUtils.colorToInt(colorPicker!!.value))
            } else {
                e.setIndividualColor(null)
            }
        }

        applyDescriptionAndLinks(e, comment)

        // Customer notifications and embedded objects are saved only when asked for and a calendar
        // is selected; canBeClosed passes false.
        if (saveCustomerNotifications && comboBoxCalendar.selectionModel.selectedItem != null) {
            val fkCalendar = comboBoxCalendar.selectionModel.selectedItem.pk
            val calendar = dataManager.getCalendar(fkCalendar)
            saveCustomerNotifications(e)
            e.saveEmbeddedObjects(dataManager.getAccount(calendar), calendar)
        }

        applyTimes(e)

        // When another calendar is chosen, a stored event records its current calendar's ID once,
        // leaving an earlier value untouched; saveAll uses that ID to detect the move.
        if (comboBoxCalendar.selectionModel.selectedItem != null) {
            val fkCalendar = comboBoxCalendar.selectionModel.selectedItem.pk
            //Allow to move the event to another calendar
            if (fkCalendar != e.fkCalendar) {
                if (e.origCalendarId == null && !e.isNew) {
                    val currentCalendar = dataManager.getCalendar(e)
                    if (currentCalendar != null) {
                        e.setOrigCalendarId(currentCalendar.idurl)
                    }
                }

                e.setFkCalendar(fkCalendar)
            }
        }

        e.setEventColorIndex(hBoxColors.selectedEventColor)
        e.setEventLabelId(hBoxColors.selectedEventLabelId)

        // A recurring pane stores both the parsed rule and its string; a non-recurring pane clears
        // both. Without a pane the recurrence is left as it is.
        if (recurrencePane != null) {
            if (recurrencePane!!.isRecurring) {
                val pr = recurrencePane!!.createParseRecurrence()
                e.set_parsedRecurrence(pr)
                e.setRecurrence(pr.createRecurrenceString(e, dataManager))
            } else {
                e.setRecurrence(null)
                e.set_parsedRecurrence(null)
            }
        }
    }

    /**
     * Notifications are rebuilt from scratch: all are cleared, then only rows not marked deleted
     * are added back.
     */
    private fun saveCustomerNotifications(e: Event) {
        e.clearCustomerNotifications()
        for (rn in notificationRows) {
            if (!rn.isDeleted) {
                e.addCustomerNotification(rn.content.customerNotification)
            }
        }
    }

    /**
     * The comment is built in layers: description text, event tasks, linked contacts, linked
     * emails, then notes. Contacts and emails go through a TreeSet, so each appears once, sorted.
     * Notes are joined with newlines and appended only when at least one note row remains.
     */
    private fun applyDescriptionAndLinks(e: Event, comment: String?) {
        e.setComment(comment)
        e.saveEventTasksIntoComment(eventTasks)

        //save contacts
        val linkedContactsToAdd = TreeSet<String>()
        for (r in contactsControl!!.rows) {
            val s = r.textField.text
            if (!StringUtils.isBlank(s)) {
                linkedContactsToAdd.add(s)
            }
        }
        contactsSection.setItems(linkedContactsToAdd)
        e.setComment(contactsSection.appendItems(e.comment))

        //save emails
        if (emailsBox != null) {
            val emails = TreeSet<String>()
            for (v in emailsBox!!.children) {
                if (v is RemoveableRow<*> && !v.isDeleted && v.content is EmailRow) {
                    emails.add((v.content as EmailRow).linkedEmailContent)
                }
            }
            emailsSection.setItems(emails)
            e.setComment(emailsSection.appendItems(e.comment))
        }

        //save notes
        val textAreaBuilder = StringBuilder()
        for (v in notesBox!!.children) {
            if (v is RemoveableRow<*> && !v.isDeleted) {
                if (textAreaBuilder.length > 0) {
                    textAreaBuilder.append("\n")
                }
                NoteHelper.getInstance()
                textAreaBuilder.append(NoteHelper.toCommentText((v.content as EvernoteNoteView).note))
            }
        }

        if (textAreaBuilder.length > 0) {
            e.setComment(StringFormatter.appendNotes(e.comment, textAreaBuilder.toString()))
        }
    }

    /**
     * The start picker's local time read in the start zone.
     */
    @NotNull
    internal fun startDateTime(): Date {
        return Date.from(dateTimePickerFrom.getDateTimeValue().atZone(startZone()).toInstant())
    }

    /**
     * All-day: the start is the start of its day, and the end is the start of the shown end day
     * plus one day, read in the start zone. Example: an end picker on day 12 stores day 13 00:00.
     * Timed: an end before the start is raised to the start, and zones are stored only while their
     * combos are visible and filled.
     */
    private fun applyTimes(e: Event) {
        if (checkBoxAllday.selectedProperty().get()) {
            e.setAllday(true)

            e.setStartTime(dataManager.getDayStart(startDateTime()))

            e.setEndTime(dataManager.addDays(1, dataManager.getDayStart(Date.from(dateTimePickerTo.getDateTimeValue().atZone(startZone()).toInstant()))))
        } else {
            e.setAllday(false)

            e.setStartTime(startDateTime())
            if (comboTzStart.isVisible && !StringUtils.isBlank(comboTzStart.value)) {
                e.setStartTimeZone(comboTzStart.value)
            }

            //Use end time:
            var endDate = Date.from(dateTimePickerTo.getDateTimeValue().atZone(endZone()).toInstant())

            //but make sure it is not before start time
            if (endDate.before(e.startTime)) {
                endDate = e.startTime
            }
            e.setEndTime(endDate)

            if (comboTzEnd.isVisible && !StringUtils.isBlank(comboTzEnd.value)) {
                e.setEndTimeZone(comboTzEnd.value)
            }
        }
    }

    /**
     * The end keeps its distance to the start. Example: moving the start from 09:00 to 10:30
     * shifts an end of 10:00 by 5400 seconds to 11:30.
     */
    private fun onFromDateTimeChanged(v: ObservableValue<out LocalDateTime>?,
                                      o: LocalDateTime?,
                                      n: LocalDateTime?) {
        //moves the end by the same amount as the start
        val seconds = o!!.until(n, ChronoUnit.SECONDS)
        val updatedEndTime = dateTimePickerTo.dateTimeValueProperty().get().plus(seconds, ChronoUnit.SECONDS)
        timePickerTo.value = timeFormatter.format(updatedEndTime.toLocalTime())

        dateTimePickerTo.setDateTimeValue(updatedEndTime)
        updateDuration()
    }

    private fun onTimeStringChanged(v: ObservableValue<out String>?,
                                    o: String?,
                                    n: String?) {
        updateDuration()
    }

    /**
     * Only when switching from all-day to timed: the start gets its typed time and the end becomes
     * start plus the default duration (60 minutes unless configured). The column and colors are
     * updated in both directions.
     */
    private fun onAlldayChanged(v: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean?) {
        if (oldValue!! && !newValue!!) {
            //Sets the end to the start plus the default duration
            applyTimeToPicker(timePickerFrom, dateTimePickerFrom)
            updateEndFromDuration(PropertyUtils.getIntegerProperty("editdefaultduration", 60).toInt())
            updateDuration()
        }
        updateDurationColumn(newValue)
        updateCalendarColors()
    }

    private fun onEndDateTimeChanged(v: ObservableValue<out LocalDateTime>?,
                                     o: LocalDateTime?,
                                     n: LocalDateTime?) {
        updateDuration()
    }

    /**
     * A cleared selection falls back to the default calendar. The colors row, completable
     * checkbox, calendar-type settings and preview follow the new calendar; with the setting on,
     * floating follows the calendar's default.
     */
    private fun onCalendarChanged(v: ObservableValue<out Calendar>?,
                                  o: Calendar?,
                                  n: Calendar?) {
        var calendar = comboBoxCalendar.value
        if (calendar == null) {
            calendar = dataManager.getDefaultCalendar()
        }
        hBoxColors.setCalendar(calendar)
        updateCompletableVisibility(event)
        updateCalendarSettings()
        updateCalendarColors()

        //If the setting is selected, the floating checkbox follows the calendar default
        if (PropertyUtils.getBooleanProperty("eventsfloatingbydefault", false)) {
            val icv = CalendarDefaults.isFloatingByDefault(calendar)
            checkBoxFloating.isSelected = icv
        }
    }

    /**
     * Updates the calendar colors when a field loses the focus.
     */
    private fun onFocusChanged(v: ObservableValue<out Boolean>?, o: Boolean?, n: Boolean?) {
        // Only focus loss triggers a refresh, so typing does not rebuild the preview on every key.
        if (!n!!) {
            updateCalendarColors()
        }
    }

    private fun onColorPicked(e: ActionEvent) {
        updateCalendarColors()
    }

    private fun onColorsChanged(b: Boolean?) {
        updateCalendarColors()
    }

    private fun onIndividualColorToggled(e: ActionEvent) {
        updateCalendarColors()
    }

    private fun onCategoriesClicked(e: MouseEvent) {
        // The selector reads and writes the event's categories directly and refreshes the
        // categories view when it is done.
        MailUtils.showExchangeCategoriesSelector(dataManager.getAccount(event).pk, ExchangeCategory.AccountType.CALENDAR,
            textFieldLocation.scene.window, { event.getExchangeCategories() },
            { categories: String -> event.setExchangeCategories(categories) },
            { categoriesView!!.refresh(event, dataManager.getAccount(event).pk) })
    }

    /**
     * Accepts any drag as a copy; onDragDropped decides what the data is.
     */
    private fun onDragOver(dragEvent: DragEvent) {
        dragEvent.acceptTransferModes(TransferMode.COPY)
        dragEvent.consume()
    }

    /**
     * Dropped files become attachments. Items from the app's own drag container are handled next:
     * a note group adds note rows, a mail list adds email rows, and the container is cleared
     * afterwards.
     */
    private fun onDragDropped(dragEvent: DragEvent) {
        val dragboard = dragEvent.dragboard

        val files = dragboard.files

        if (files != null && files.size > 0) {
            addAttachmentFiles(files)

            dragEvent.consume()
        }

        val dragged = DragDropContainer.current
        if (dragged != null) {
            if (dragged is DragItemGroup) {
                for (note in dragged.notes) {
                    addNote(note)
                }
                DragDropContainer.current = null
                return
            }
            if (dragged is DragItemList) {
                dragged.messages.forEach { message -> addMailMessage(message) }
                DragDropContainer.current = null
            }
        }
    }

    private fun addNote(n: Note) {
        notesBox!!.children.add(RemoveableRow(EvernoteNoteView(n, layoutContext)))
    }

    /**
     * Adds an event task. This gets triggered by clicking the "Add Event Task" button.
     */
    private fun addTaskRowFromButton(e: ActionEvent) {
        addTaskRow(true)
    }

    /**
     * The new row is inserted directly before the add-task box, so new tasks follow the existing
     * task rows.
     */
    internal fun addTaskRow(focus: Boolean) {
        val t = EventTask()
        eventTasks.add(t)
        val rowBox = createTaskRow(t, focus)
        paneRows.addNodeAt(rowBox, paneRows.container.children.indexOf(addTaskBox), 5)
    }

    /**
     * The chooser controller reports each selected mail back, and the mail is added as a linked
     * email row.
     */
    private fun onMailChooserReady(controller: Any) {
        (controller as MailChooserController).selectionListener = object : MailSelectionListener { override fun selected(mailMessage: MailMessage) = addMailMessage(mailMessage) }
    }

    private fun attachEmail(e: ActionEvent) {
        DialogUtils.openDialog(resourceBundle.getString("emails"),
            "/com/prilelia/desktop/controller/mailchoosercontroller.fxml", layoutContext,
            { controller: Any -> onMailChooserReady(controller) }, true)
    }

    private fun attachEvernoteNote(e: ActionEvent) {
        val noteListView = EvernoteListView(layoutContext, NoteQuery())
        noteListView.setNoteSelectedListener { note -> onEvernoteNoteSelected(noteListView, note) }
        DialogUtils.showInStage(resourceBundle.getString("evernote"), noteListView, 500.0, 600.0, true, null, null)
    }

    /**
     * Picking a note adds it as a note row and closes the list window.
     */
    private fun onEvernoteNoteSelected(noteListView: EvernoteListView, note: Note) {
        addNote(note)
        noteListView.scene.window.hide()
    }

    /**
     * Inserts the current date and time, followed by " - ", at the cursor of the description.
     */
    private fun insertTimestamp(e: ActionEvent) {
        textFieldDescription?.insertAtCursor(dataManager.getDateTimeFormat().format(dataManager.getNow()) + " - ")
    }

    /**
     * @param calendar  the selected calendar
     * @param bundle    the resource bundle
     * @param e         the mouse event (ignored)
     */
    private fun onAttachmentAreaClicked(calendar: Calendar, bundle: ResourceBundle, e: MouseEvent?) {
        val acc = dataManager.getAccount(calendar)
        if (!acc._isHasDriveScope()) {
            DialogUtils.showMessage(bundle.getString("googledrive_access_not_allowed"))
        } else {
            val fileChooser = FileChooser()
            fileChooser.title = bundle.getString("attach")

            val files = fileChooser.showOpenMultipleDialog(dropAttachmentTarget.scene.window)

            if (files != null) {
                addAttachmentFiles(files)
            }
        }
    }

    /**
     * With no account, or an account without attachment support, both the attachment section and
     * the drop target are hidden.
     */
    private fun updateAttachmentsVisibility(w: VBox, calendar: Calendar?) {
        val acc = dataManager.getAccount(calendar)
        val supportsAttachments = acc != null && acc.isSupportsAttachments
        w.isVisible = supportsAttachments
        DialogUtils.setVisibleManaged(dropAttachmentTarget, supportsAttachments)
    }

    private fun onAttachmentCalendarChanged(w: VBox, value: ObservableValue<out Calendar>?, oldCalendar: Calendar?,
                                            newCalendar: Calendar?) {
        updateAttachmentsVisibility(w, newCalendar)
    }

    /**
     * The listener is removed before it is added, so repeated calls leave exactly one.
     */
    private fun initTitleSearch() {
        val sb = ContactSearchSinkBuilder(textFieldTitle, { query: ContactQuery<ContactEntry> -> searchContacts(query) }, contactConverter)
        sb.setPopupWidth(500.0)
        sb.setSelectionListener { selection -> onSuggestionSelected(selection) }

        textFieldTitle.textProperty().removeListener(titleChangeListener)
        textFieldTitle.textProperty().addListener(titleChangeListener)
    }

    /**
     * The setting is read on every query, so turning contact search on or off works without a
     * rebuild.
     */
    private fun searchContacts(query: ContactQuery<ContactEntry>): Collection<ContactEntry> {
        if (PropertyUtils.getBooleanProperty("editautosearchcontact", false)) {
            return contactSearchCallback.call(query)
        }
        return Collections.emptyList<ContactEntry>()
    }

    private fun onSuggestionSelected(selection: SuggestionSelection) {
        // The GAL entry opens a search prefilled with the typed text and searches at once when it
        // has 3 or more characters. The title is cleared so the entry's label does not remain in
        // it; this comes first, as the dialog blocks and the person chosen in it fills the title.
        if (selection.item === StringFormatter.SEARCH_GAL_ITEM) {
            val typedText = searchText
            titleEditor.setText("")
            DialogUtils.openDialog(layoutContext.bundle.getString("searchexchangegal"),
                "/com/prilelia/desktop/controller/searchgal.fxml", layoutContext, { controller: SearchGALController ->
                    controller.contactSelectedListener = ContactSelectedListener { contact -> contact?.let { applyContactDetails(it) } }
                    controller.textFieldSearch.text = typedText
                    if (typedText != null && typedText.trim().length >= 3) {
                        Platform.runLater { controller.onSearch(null) }
                    }
                }, true)
            return
        }
        // Every other suggestion is a contact entry.
        applyContactDetails(selection.item as ContactEntry)
    }

    /**
     * Fills the title with the display name and the location with the first non-blank address,
     * then replaces the description with one "label: value" line for each email and phone. Notes
     * are appended afterwards when enabled.
     */
    private fun applyContactDetails(n: ContactEntry) {
        titleEditor.setText(n.contact.displayName)

        val addresses = n.getPostalAddresses()
        if (addresses != null && addresses.size > 0) {
            for (a in addresses) {
                val address = formatPostalAddress(a)
                if (StringUtils.isNotBlank(address)) {
                    textFieldLocation.text = address
                    break
                }
            }
        }

        val sb = StringBuilder()
        val emails = n.getEmails()
        if (emails != null) {
            for (email in emails) {
                sb.append(ContactEmail.getRelLabel(resourceBundle, email.rel)).append(": ").append(email.address).append("\n")
            }
        }
        val phones = n.getPhoneNumbers()
        if (phones != null) {
            for (number in phones) {
                sb.append(ContactPhoneNumber.getRelLabel(resourceBundle, number.rel)).append(": ").append(number.text).append("\n")
            }
        }
        textFieldDescription?.text = sb.toString()
        if (PropertyUtils.getBooleanProperty("editcopycontactnotes", false)) {
            appendContactNotes(n.contact)
        }
    }

    /**
     * Adds the given files as attachments.
     * @param files  list of files
     */
    private fun addAttachmentFiles(files: List<File>) {
        var uploadToDrive = true
        val selectedCalendar = comboBoxCalendar.value
        if (selectedCalendar != null && selectedCalendar.calendarType == Calendar.CalendarType.EXCHANGEEWS) {
            uploadToDrive = false
        }
        if (uploadToDrive) {
            dropAttachmentTarget.setText(resourceBundle.getString("uploadingpleasewait"))
            dropAttachmentTarget.styleClass.add("uploadrunning")
            CalendarData.executor.submit(Runnable {
                for (f in files) {
                    val driveClient = GoogleDriveClient.getInstance(ConvertTranslations())
                    try {
                        val calendar = comboBoxCalendar.value
                        val entity = driveClient.uploadFile(dataManager.getAccount(calendar), f.name, FileEntity(f, "application/binary"),
                            "application/binary", f.name, Collections.singletonList(calendar.displayTitle))
                        val attachment = Attachment(entity)
                        event.addAttachment(attachment)
                        // Rows are added on the FX thread because the upload runs on a worker
                        // thread.
                        Platform.runLater {
                            attachmentsBox!!.children.add(RemoveableRow(AttachmentRow(attachment, resourceBundle)))
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        DialogUtils.showException(ex)
                    }
                }

                Platform.runLater {
                    dropAttachmentTarget.styleClass.remove("uploadrunning")
                    dropAttachmentTarget.setText(resourceBundle.getString("dropattachmentshere"))
                }
            })
            return
        }

        for (f in files) {
            try {
                val attachment = Attachment()
                attachment.fileUrl = AttachmentExporter.storeFile(ConvertTranslations(), f, "").name
                attachment.title = f.name
                attachment.fkEvent = event.pk
                attachment.mimeType = URLConnection.guessContentTypeFromName(f.name)

                event.addAttachment(attachment)
                Platform.runLater {
                    attachmentsBox!!.children.add(RemoveableRow(AttachmentRow(attachment, resourceBundle)))
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                DialogUtils.showException(ex)
            }
        }
    }

    /**
     * Marking the view dismissed makes canBeClosed close it without comparing the form.
     */
    fun onCancel() {
        dismissed = true
        actionsManager.closeView(this)
    }

    /**
     * Escape clears the selected event instead of closing the view directly; dismissed stays
     * false, so a close check still compares the form.
     */
    private fun onCancelClicked() {
        actionsManager.selectEvent(null)
    }

    override fun leaveView() {
        super.leaveView()
        removeListeners()
    }

    /**
     * Called from saveAll and leaveView; it also clears the calendar preview of the unsaved event.
     */
    protected fun removeListeners() {
        titleEditor.multiLineFocused.removeListener(focusChangeListener)
        textFieldLocation.focusedProperty().removeListener(focusChangeListener)
        if (textFieldDescription != null) {
            textFieldDescription!!.focusedProperty().removeListener(focusChangeListener)
        }
        dataManager.getCalendars().removeListener(weakCalendarsChangeListener)
        comboBoxCalendar.valueProperty().removeListener(calendarChangeListener)

        dataManager.eventListUtils.setPreview(null)
    }

    /**
     * Sets the start date and time in the data manager's zone; the start listeners then shift the
     * end by the same amount.
     */
    override fun setEventStartTime(d: Date) {
        dateTimePickerFrom.setValue(LocalDate.from(Instant.ofEpochMilli(d.time).atZone(dataManager.getTimeZone().toZoneId())))
        timePickerFrom.value = DateFormats.getTimeFormat(dataManager.getTimeZone()).format(d)
    }

    override fun setEventDuration(min: Int) {
        dateTimePickerDuration.setDurationInMinutes(min)
    }

    /**
     * Reports the result only once: the callback is cleared before it is invoked.
     */
    private fun finishPendingClose(successful: Boolean) {
        val callback = pendingCloseCallback
        if (callback == null) {
            return
        }
        pendingCloseCallback = null
        callback.finished(successful)
    }

    /**
     * A clone with the form applied is compared with the baseline on title (draft prefix ignored),
     * location, comment, times, calendar, recurring flag and recurrence rule. Unchanged closes at
     * once; with auto-save on, a draft is saved and the close waits for saveAll; otherwise the
     * user chooses save, discard or cancel.
     */
    override fun canBeClosed(result: FutureResult<Boolean>) {
        if (dismissed) {
            result.finished(java.lang.Boolean.TRUE)
            return
        }

        val eventApplied: Event
        try {
            eventApplied = event.clone() as Event
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
            result.finished(java.lang.Boolean.FALSE)
            return
        }

        applyFormValues(eventApplied, false)

        if (equalText(eventApplied.title, EventFormatter.stripDraftPrefix(originalEvent!!.title, resourceBundle)) &&
                equalText(eventApplied.location, originalEvent!!.location) &&
                equalText(eventApplied.comment, originalEvent!!.comment) &&
                eventApplied.startTime == originalEvent!!.startTime &&
                eventApplied.endTime == originalEvent!!.endTime &&
                eventApplied.fkCalendar == originalEvent!!.fkCalendar &&
                eventApplied.isRecurring == originalEvent!!.isRecurring &&
                (!eventApplied.isRecurring || recurrencePane == null || StringUtils.equals(recurrencePane!!.createParseRecurrence().createRecurrenceString(eventApplied, dataManager), originalEvent!!.recurrence))) {
            result.finished(java.lang.Boolean.TRUE)
            return
        }

        if (PropertyUtils.getBooleanProperty("editautosavedraft", false)) {
            pendingCloseCallback = result
            onSaveDraft()
            return
        }

        val alert = Alert(Alert.AlertType.WARNING)
        alert.initOwner(vBoxEntries.scene.window)
        alert.title = resourceBundle.getString("warning")
        alert.headerText = resourceBundle.getString("discardchanges")
        val cancelType = ButtonType(resourceBundle.getString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE)
        val discardType = ButtonType(resourceBundle.getString("discard"), ButtonBar.ButtonData.APPLY)
        val saveType = ButtonType(resourceBundle.getString("save"), ButtonBar.ButtonData.APPLY)

        // The warning window is kept on top so it cannot end up behind the main window.
        val stage = alert.dialogPane.scene.window as Stage
        stage.isAlwaysOnTop = true
        stage.toFront()

        alert.buttonTypes.setAll(saveType, discardType, cancelType)
        val button = alert.showAndWait()
        if (button.isPresent && button.get() === discardType) {
            result.finished(java.lang.Boolean.TRUE)
        } else if (button.isPresent && button.get() === saveType) {
            pendingCloseCallback = result
            onSave()
        } else {
            result.finished(java.lang.Boolean.FALSE)
        }
    }

    /**
     * Null and empty text count as equal, so a field left empty matches a null value in the
     * baseline.
     */
    private fun equalText(a: String?, b: String?): Boolean {
        return StringUtils.equals(StringUtils.defaultString(a), StringUtils.defaultString(b))
    }

    fun onDelete() {
        // Only after a confirmed deletion is the view marked dismissed, closed and the selection
        // cleared.
        actionsManager.deleteEventWithConfirmation(event, scene.window, Runnable {
            dismissed = true
            actionsManager.closeView(this)
            actionsManager.selectEvent(null)
        })
    }
}
