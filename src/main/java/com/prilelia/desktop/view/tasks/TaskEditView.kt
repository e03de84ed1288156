/*
 * Edits a single task in a sidebar form and writes the changes back when the user saves. The
 * constructor snapshots the task, its due date and its reminders, then rebuildRows creates every
 * control from the task's current fields; rebuildRows runs again whenever a link or upload
 * rewrites the note. Contacts, linked emails, attachment URLs and the recurrence rule are stored
 * as text in the note. Each is stripped from the note for display and appended again in onSave.
 * onSave then saves the task, subtasks and checklist items and queues calendar updates for the old
 * and new days. canBeClosed compares the controls with the snapshot to decide whether closing
 * needs a confirmation prompt.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.json.GraphCheckListItem
import com.prilelia.common.json.AttachmentEntity
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.controller.drive.GoogleDriveClient
import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.foundation.DragItemGroup
import com.prilelia.desktop.foundation.DragItemList
import com.prilelia.desktop.foundation.FutureResult
import com.prilelia.desktop.foundation.ObservableBackedList
import com.prilelia.desktop.foundation.SceneStyler
import com.prilelia.desktop.foundation.SecretStore
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.links.LinkedContactsView
import com.prilelia.desktop.foundation.links.LinkedEmailList
import com.prilelia.desktop.foundation.links.LinkedItemList
import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.TaskUpdate
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.GTasksTaskLink
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailMessageGroup
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.tasks.TaskUtils
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.IcsConverter
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.AttachmentRow
import com.prilelia.desktop.view.DateTimeHBox
import com.prilelia.desktop.view.DateTimePicker
import com.prilelia.desktop.view.DropTargetView
import com.prilelia.desktop.view.EmailRow
import com.prilelia.desktop.view.FileChooserHelper
import com.prilelia.desktop.view.GoogleTaskLinkView
import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.SegmentedButton
import com.prilelia.desktop.view.SwitchableTextInput
import com.prilelia.desktop.view.ToggleButtonWithItem
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.custom.BasePaneRowsConfirmCancelSidebarView
import com.prilelia.desktop.view.custom.FormBuilder
import com.prilelia.desktop.view.detail.ExchangeCategoriesOfEventOrTask
import com.prilelia.desktop.view.edit.ContactItemConverter
import com.prilelia.desktop.view.edit.MultiContactSelectionControl
import com.prilelia.desktop.view.edit.NoTimePopupContent
import com.prilelia.desktop.view.edit.RecurrencePane
import com.prilelia.desktop.view.edit.TextFieldAutoComplete
import com.prilelia.desktop.view.mails.MailChooserController
import com.prilelia.desktop.view.mails.MailSelectionListener
import com.prilelia.desktop.foundation.ControllerCallback
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.text.ParseException
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.TreeSet
import java.util.regex.Pattern
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.input.DragEvent
import javafx.scene.input.Dragboard
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.stage.FileChooser
import org.apache.commons.lang.StringUtils
import org.apache.http.entity.FileEntity
import unnamed.StageWindow

/**
 * Sidebar view for editing a task: title, due date, task list, categories, priority, notes,
 * reminders, recurrence, contacts, attachments, Google links and subtasks or checklist items.
 */
open class TaskEditView(
        @JvmField internal val task: GTasksTask,
        private val context: ViewContext,
        private val onDone: Runnable?,
        /** True when the task is newly created. */
        @JvmField internal val isNewTask: Boolean
) : BasePaneRowsConfirmCancelSidebarView(context.bundle) {
    /**
     * The settings object doubles as the data store: every task, list and account lookup in this
     * view goes through its task manager.
     */
    @JvmField internal val persistence: CalendarData = context.settings
    private val bundle = context.bundle
    /**
     * Deep copy taken in the constructor before any editing; canBeClosed compares the controls
     * against it to detect unsaved changes.
     */
    private lateinit var originalTask: GTasksTask
    private var titleField: TextField? = null
    private var titleEditor: SwitchableTextInput? = null
    @JvmField
    var timePickerDueDate: ComboBox<String>? = null
    internal lateinit var dueDatePicker: DateTimePicker
    private var notesArea: TextArea? = null
    /**
     * Note text as shown in the notes area after the contact and email sections were stripped out;
     * canBeClosed uses it as the unchanged baseline.
     */
    private var originalNote: String? = null
    @JvmField internal var remindersBox: VBox? = null
    lateinit var buttonSave: Button
    lateinit var buttonCancel: Button
    lateinit var buttonSaveICS: Button
    @JvmField internal var parsedRecurrence: ParsedRecurrence? = null
    /**
     * Due date at the moment the view opened; onSave emits a DELETE update for this day so the
     * calendar drops the task from its old position.
     */
    private var dueDate: Date? = null
    /**
     * Reminder times at the moment the view opened; onSave emits a DELETE update for the day start
     * of each one before adding the current reminders.
     */
    private var originalReminders: List<Date>? = null
    private var taskListBox: TaskListComboBox? = null
    private var priorityButtons: SegmentedButton<ToggleButtonWithItem<Int>>? = null
    private var categoriesBox: ExchangeCategoriesOfEventOrTask? = null
    private var completedCheckBox: CheckBox? = null

    private var recurrencePane: RecurrencePane? = null

    private var contactsSelector: MultiContactSelectionControl<ContactEntry, ContactEntry>? = null
    private val contactsSection = LinkedContactsView()
    private val emailsSection = LinkedEmailList()
    private val attachmentDropTarget: DropTargetView
    /**
     * Each section parses its own items out of the note text and appends them again on save;
     * rebuildRows and onSave both walk them in this order, contacts first, then emails.
     */
    private val noteSections: List<LinkedItemList> =
            listOf(contactsSection, emailsSection)

    /**
     * Accepting COPY during drag-over is what lets the drop handler below receive the drop at all.
     */
    private val onAttachmentDragOver = EventHandler<DragEvent> { event ->
        event.acceptTransferModes(TransferMode.COPY)
        event.consume()
    }

    /**
     * Handles drops both from the file system and from drags inside the app: dropped files become
     * attachment rows, and an in-app drag is read from the shared DragDropContainer.current.
     */
    private val onAttachmentDropped = EventHandler<DragEvent> { event ->
        val db: Dragboard = event.dragboard
        if (db.getFiles() != null && db.getFiles().size > 0) {
            addDroppedFiles(db.getFiles())
            event.consume()
        }
        // In-app drag state is held in the static DragDropContainer.current and is reset to null
        // after handling, so a later drop does not pick up the same items again.
        if (DragDropContainer.current != null) {
            val container = DragDropContainer.current
            if (container is DragItemGroup) {
                for (item in container.items) {
                }
                DragDropContainer.current = null
                return@EventHandler
            }
            if (container is DragItemList) {
                // Each item of a dragged list is handed to addEmailRow as a mail message and
                // becomes an email row among the attachments.
                container.items.forEach(this::addEmailRow)
                DragDropContainer.current = null
            }
        }
    }

    private val onGoogleDriveDragOver = EventHandler<DragEvent> { event ->
        event.acceptTransferModes(TransferMode.COPY)
        event.consume()
    }

    /**
     * Unlike the attachment drop, dropped files here are uploaded to Google Drive and end up as
     * links in the note, not as attachment rows.
     */
    private val onGoogleDriveDropped = EventHandler<DragEvent> { event ->
        val db: Dragboard = event.dragboard
        if (db.getFiles() != null && db.getFiles().size > 0) {
            uploadFilesToGoogleDrive(db.getFiles())
            event.consume()
        }
    }

    private var attachmentsBox: VBox? = null
    private var googleDriveDropTarget: DropTargetView? = null

    private var subtasksContainer: FormBuilder? = null
    /**
     * Working copy of the child tasks in row order; each entry keeps the task's intent key so
     * onSave can tell existing subtasks (non-blank key) from new ones (blank key).
     */
    private val subtasks: MutableList<TaskItemState> = ArrayList()
    /**
     * Subtasks removed in the form; they are taken out of subtasks and kept here so onSave can
     * delete the stored tasks.
     */
    private val deletedSubtasks: MutableList<TaskItemState> = ArrayList()
    /**
     * Checklist items decoded from the task's stored JSON; the row controls write their edits
     * straight into these objects, and onSave serializes the list back.
     */
    private val checklistItems: MutableList<GraphCheckListItem> = ArrayList()
    private val removedChecklistItems: MutableList<GraphCheckListItem> = ArrayList()

    private var linksBox: VBox? = null
    private var linksContainer: FormBuilder? = null

    /**
     * Ensures titleEditor.applyMode runs only once, after the first layout pass.
     */
    private var layoutDone = false
    /**
     * Set by onSave, onCancel and onDelete so that any later canBeClosed call answers true without
     * comparing or prompting.
     */
    private var isClosed = false
    /**
     * Close-handshake state used with TaskEditSaveCallback: while a prompt is open, further close
     * requests wait in pendingClosers; once closeResult is set, later requests receive that answer
     * directly.
     */
    @JvmField internal var isCloseInProgress = false
    @JvmField internal var closeResult: Boolean? = null
    /**
     * In canBeClosed this flag is set after the untouched new task is deleted, so that deletion
     * runs at most once.
     */
    @JvmField internal var googleDriveLinkAdded = false
    @JvmField internal var pendingClosers: MutableList<FutureResult<Boolean>> = ArrayList()

    init {
        // The drop overlay covers the whole view, so files dropped anywhere on it are handled by
        // onAttachmentDropped.
        DropTargetView.makeDropTargetOverlay(
                this, onAttachmentDropped, context)
        try {
            originalTask = task.clone() as GTasksTask
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
        }
        // Due date and reminders are captured before rebuildRows builds any control, so they
        // reflect the stored task rather than the form.
        dueDate = task.getDueDateAsDate(context.settings.getTimeZone())
        originalReminders = task.getReminders(context.settings.getTimeZone(), context.settings, false, context.settings.getReminderSettings())
        attachmentDropTarget = DropTargetView(bundle.getString("dropattachmentshere"))
        // Each child task becomes a TaskItemState of (completed, name, intent key,
        // modified=false); modified turns true only when its row is edited.
        for (subtask in persistence.getTaskManager().getChildTasks(task)) {
            subtasks.add(TaskItemState(subtask.isCompleted, subtask.getName(), subtask.getIntentPk(), false))
        }
        // Checklist JSON that cannot be read is rethrown unchecked, so the view fails to construct
        // instead of opening with an empty checklist.
        try {
            checklistItems.addAll(task.getExchangeChecklistItemsAsObjects())
        } catch (e: IOException) {
            throw RuntimeException(e)
        }

        DialogUtils.setButtonIcon("saveICS.png", buttonSaveICS)

        // In the modern theme every button in the button bar gets a 5-pixel right margin, except
        // the ICS button, which keeps none.
        if (SceneStyler.isModernTheme()) {
            for (node in (buttonSave.parent as HBox).children) {
                HBox.setMargin(node, Insets(0.0, if (node is Button && node !== buttonSaveICS) 5.0 else 0.0, 0.0, 0.0))
            }
        }
        rebuildRows()

        // Shortcut+Enter fires the save button; Escape goes through cancelIfConfirmed so unsaved
        // changes are not dropped without asking. Binding goes through the scene property, so the
        // keys apply once the view is placed in a scene.
        val shortcuts = HashMap<KeyCombination, Runnable>()
        shortcuts[KeyCodeCombination(KeyCode.ENTER, KeyCombination.SHORTCUT_DOWN)] =
                Runnable { buttonSave.fire() }
        shortcuts[KeyCodeCombination(KeyCode.ESCAPE)] = Runnable { cancelIfConfirmed() }
        Utils.bindAccelerators(vBoxEntries.sceneProperty(), shortcuts)

        // Deferred to a later pulse so the title field is already in the scene when it asks for
        // focus.
        Platform.runLater { titleField!!.requestFocus() }
    }

    private fun cancelIfConfirmed() {
        // The cancel button fires only when canBeClosed reports true, that is, when nothing
        // changed or the prompt allowed closing.
        canBeClosed { result -> if (result) buttonCancel.fire() }
    }

    /**
     * rebuildRows recreates the title field from the task, so the typed title is copied into the
     * task first; otherwise it would be lost by the rebuild.
     */
    private fun applyTitleAndRebuild() {
        if (titleEditor != null) {
            task.setName(titleEditor!!.getText())
        }
        rebuildRows()
    }

    final override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/edittask.fxml"
    }

    /**
     * Recreates every control from the task's fields, so anything typed but not yet written into
     * the task disappears; callers that rebuild mid-edit call saveTitleAndNotes or
     * applyTitleAndRebuild first.
     */
    private fun rebuildRows() {
        paneRows.container.children.clear()

        // Sections read their items from the raw note before the display text is built from it
        // further down.
        for (s in noteSections) {
            s.setItemsFromText(task.getNote())
        }

        paneRows.addHeader(bundle.getString("edit_title"))

        val completedAndTitle = HBox(5.0)
        completedCheckBox = CheckBox()
        completedCheckBox!!.maxHeight = Double.MAX_VALUE
        completedCheckBox!!.selectedProperty().set(task.isCompleted)
        completedAndTitle.children.add(completedCheckBox)
        titleField = TextField()
        completedAndTitle.children.add(titleField)
        HBox.setHgrow(titleField, Priority.ALWAYS)
        TextFieldAutoComplete(titleField!!, 5, bundle)
        titleEditor = SwitchableTextInput(
                titleField,
                PropertyUtils.createBooleanProperty("taskstitlefullscreen", false, false)
        )
        // The title shown is the display title without its priority; canBeClosed compares against
        // the same form of the original task.
        titleEditor!!.setText(task.getDisplayTitleWithoutPriority(persistence))
        paneRows.addRow(completedAndTitle)
        DialogUtils.bindTitle(titleEditor, context)

        // Edit row: due date
        paneRows.addHeader(bundle.getString("duedate"))
        dueDatePicker = DateTimePicker()
        dueDatePicker.setFormatter(MailUtils.adaptDateFormat(DateUtils.dateFormatter(), true))
        if (task.isHasDueDate) {
            // The stored due date and time are taken in the task's time zone and converted to a
            // system-zone local date and time for the picker.
            dueDatePicker.setDateTimeValue(LocalDateTime.ofInstant(task.getDueDateAndTimeAsDate(persistence.getTimeZone()).toInstant(), ZoneId.systemDefault()))
        } else {
            dueDatePicker.setDateTimeValue(null)
        }

        val tasksAccount = persistence.getTaskManager().getAccountForTask(task)!!
        if (tasksAccount.accountType!!.isSupportsDueTime) {
            timePickerDueDate = ComboBox()
            timePickerDueDate!!.isEditable = true
            timePickerDueDate!!.skin = NoTimePopupContent(timePickerDueDate!!, bundle)
            // Without a due time the editable combo box stays empty; onSave reads a blank value as
            // "no due time".
            if (task.isHasDueTime) {
                timePickerDueDate!!.value = persistence.getTimeFormat()
                        .format(task.getDueDateAndTimeAsDate(persistence.getTimeZone()))
            }
            paneRows.addRow(HBox(5.0, dueDatePicker, timePickerDueDate))
        } else {
            paneRows.addRow(dueDatePicker)
        }
        DialogUtils.bindDateAndTime(dueDatePicker, timePickerDueDate)
        dueDatePicker.dateTimeValueProperty().addListener(TaskEditDateListener(this))

        paneRows.addHeader(bundle.getString("tasklist"))
        taskListBox = TaskListComboBox(persistence)
        val inList = persistence.getTaskManager().findTaskListByPk(task.fkTasksList)
        taskListBox!!.value = inList
        val taskListBoxSelectionModel = taskListBox!!.selectionModel
        // When another list is picked, the priority buttons are rebuilt for the new account type
        // and the previously selected value is mapped onto them. Work is deferred with runLater,
        // and the old value is read before the buttons are replaced. Example: Google priority 3
        // mapped onto the EXCHANGE buttons is neither 1 nor 5, so Normal is selected.
        taskListBoxSelectionModel.selectedItemProperty().addListener(
                ChangeListener { _, _, _ ->
                    Platform.runLater(
                            Runnable {
                                val selectedValue = priorityButtons!!.selectedButton.getItem()
                                selectPriorityButtons()
                                selectPriority(selectedValue)
                                run {
                                    // Categories are enabled only when the newly selected list
                                    // belongs to an EXCHANGE or EXCHANGE_GRAPH_API account.
                                    val tasksAccountNew = persistence.getTaskManager().findAccountByPk((taskListBox!!.selectionModel.selectedItem as TaskList).fkAccount)
                                    if (tasksAccountNew != null) {
                                        val exchange = tasksAccountNew.accountType == TasksAccount.TasksAccountType.EXCHANGE
                                        val graphApi = tasksAccountNew.accountType == TasksAccount.TasksAccountType.EXCHANGE_GRAPH_API
                                        DialogUtils.setEnabled(categoriesBox, exchange || graphApi)
                                    }
                                }
                            }
                    )
                })
        paneRows.addRow(taskListBox)

        categoriesBox = ExchangeCategoriesOfEventOrTask(task, inList.fkAccount, context, true, true)
        categoriesBox!!.padding = Insets(5.0)
        // The selector's getter and setter work directly on the task, so chosen categories are
        // written into the task at once, not at save time; afterwards the box is refreshed from
        // the task's own account.
        categoriesBox!!.setOnMouseClicked {
            MailUtils.showExchangeCategoriesSelector(
                    (taskListBox!!.selectionModel.selectedItem as TaskList).fkAccount,
                    ExchangeCategory.AccountType.TASKS,
                    titleField!!.scene.window,
                    { task.getExchangeCategories() },
                    { exchangeCategories -> task.setExchangeCategories(exchangeCategories) },
                    { categoriesBox!!.refresh(task, persistence.getTaskManager().getAccountForTask(task)!!.pk) }
            )
        }
        // Same enablement rule as in the list listener, applied once for the task's current list.
        val tasksAccountForButton = persistence.getTaskManager().findAccountByPk(inList.fkAccount)
        if (tasksAccountForButton != null) {
            val exchange = tasksAccountForButton.accountType == TasksAccount.TasksAccountType.EXCHANGE
            val graphApi = tasksAccountForButton.accountType == TasksAccount.TasksAccountType.EXCHANGE_GRAPH_API
            DialogUtils.setEnabled(categoriesBox, exchange || graphApi)
        }
        paneRows.addRow(categoriesBox)

        paneRows.addHeader(bundle.getString("priority"))
        priorityButtons = SegmentedButton()
        // Buttons must exist before selectPriority can pick one; both depend on the list currently
        // selected in taskListBox.
        selectPriorityButtons()
        selectPriority(task.priority)
        paneRows.addRow(priorityButtons)

        paneRows.addHeader(bundle.getString("notes"))
        notesArea = TextArea()
        // Starting from the display note, each section's lookupItem returns the note without that
        // section's items, and the builder is replaced with that rest. After both sections, what
        // remains is the text the user edits.
        val noteWithLinks = StringBuilder(StringUtils.defaultString(task.getDisplayNote()))
        for (sec in noteSections) {
            val rest = sec.lookupItem(noteWithLinks.toString())
            noteWithLinks.replace(0, noteWithLinks.length, rest)
        }
        originalNote = noteWithLinks.toString()
        titleEditor!!.bindFont(
                PropertyUtils.createFontProperty("tasksedittitlefont", "13:0")
        )
        notesArea!!.setText(noteWithLinks.toString())
        notesArea!!.setFont(
                PropertyUtils.getFontProperty("taskseditnotesfont", "13:0")
        )
        notesArea!!.setStyle(
                PropertyUtils.getTextStyleProperty("taskseditnotesfont", "13:0").toCss()
        )
        // Height is tied to the stored row count, default 10; min and max are pinned to the
        // preferred size so the area keeps exactly that height.
        notesArea!!.prefRowCountProperty().bind(
                PropertyUtils.createIntegerProperty("taskseditnotesrows", 10)
        )
        notesArea!!.setWrapText(true)
        notesArea!!.setMinHeight(Region.USE_PREF_SIZE)
        notesArea!!.setMaxHeight(Region.USE_PREF_SIZE)
        paneRows.addRow(notesArea)

        // Link rows: Google Drive links (with upload target) and other links found in the notes
        val usarchiv = persistence.getGoogleDriveAccount() != null
        // Link sections appear only when link thumbnails are switched on and the note has text or
        // a Drive account exists.
        if (PropertyUtils.getBooleanProperty("tasksshowlinkthumbnails", false)) {
            if (task.getNote() != null && !task.getNote().isEmpty() || usarchiv) {
                val urls = StageWindow.extractUrls(task.getNote())
                if (urls.isNotEmpty() || usarchiv) {
                    val googledriveLinks = mutableListOf<String>()
                    val otherLinks = mutableListOf<String>()
                    for (url in urls) {
                        // Docs URLs are grouped under Google Drive only when an account exists;
                        // without an account every URL falls into the other-links group.
                        if (usarchiv && StageWindow.isGoogleDocsUrl(url)) {
                            googledriveLinks.add(url)
                        } else {
                            otherLinks.add(url)
                        }
                    }

                    // With an account, the Drive section is shown even with no Drive links, so the
                    // upload target is always reachable.
                    if (!googledriveLinks.isEmpty() || usarchiv) {
                        val linkBox = VBox(5.0)
                        linkBox.padding = Insets(16.0, 0.0, 0.0, 0.0)
                        linkBox.managedProperty().bind(linkBox.visibleProperty())
                        paneRows.addRow(linkBox)
                        val linkGrid = VBox(5.0)
                        val fb = FormBuilder(linkBox)
                        fb.addTitle(bundle.getString("googledrive"))
                        fb.addRow(linkGrid)
                        for (url in googledriveLinks) {
                            val row = GoogleDriveLinkRow(url, persistence)
                            row.setOnDeleteListener {
                                // The notes are saved first because the rebuild below recreates
                                // the notes area from the task.
                                saveTitleAndNotes()
                                val oldNote = task.getNote()
                                if (oldNote != null) {
                                    val pattern = Pattern.quote(url)
                                    // Removes the whole attachment line the upload writes, that is
                                    // the marker, the title, the URL in parentheses, trailing
                                    // whitespace and an optional newline; the URL is quoted so its
                                    // characters match literally. Example: "Buy milk\n" + marker +
                                    // "Plan (U)" becomes "Buy milk\n", then trimmed to "Buy milk".
                                    var newNote = oldNote.replace(Regex("📎[^(]*\\(" + pattern + "\\)\\s*\\n?"), "")
                                    // If no such line matched, the URL is pasted plainly in the
                                    // text, so only the bare URL is removed.
                                    if (newNote == oldNote) {
                                        newNote = newNote.replace(url, "")
                                    }
                                    task.setNote(newNote.trim())
                                    applyTitleAndRebuild()
                                }
                            }
                            linkGrid.children.add(row)
                        }
                        if (persistence.getGoogleDriveAccount() != null) {
                            googleDriveDropTarget = DropTargetView(bundle.getString("dropattachmentshereforgoogledrive"))
                            googleDriveDropTarget!!.setOnDragOver(onGoogleDriveDragOver)
                            googleDriveDropTarget!!.setOnDragDropped(onGoogleDriveDropped)
                            // Clicking the target opens a multi-file chooser; the chooser returns
                            // null when cancelled, and then nothing is uploaded.
                            googleDriveDropTarget!!.setOnMouseClicked {
                                val fileChooser = FileChooser()
                                fileChooser.setTitle(bundle.getString("uploadtogoogledrive"))
                                val files = fileChooser.showOpenMultipleDialog(googleDriveDropTarget!!.getScene().getWindow())
                                if (files != null) {
                                    uploadFilesToGoogleDrive(files)
                                }
                            }
                            fb.addRow(googleDriveDropTarget)
                        }
                    }
                    if (otherLinks.isNotEmpty()) {
                        val otherLinkBox = VBox(5.0)
                        otherLinkBox.padding = Insets(16.0, 0.0, 0.0, 0.0)
                        otherLinkBox.managedProperty().bind(otherLinkBox.visibleProperty())
                        paneRows.addRow(otherLinkBox)
                        val linkGrid = VBox(5.0)
                        val fb = FormBuilder(otherLinkBox)
                        fb.addTitle(bundle.getString("links"))
                        fb.addRow(linkGrid)
                        for (url in otherLinks) {
                            // Other links reuse the same row type but get no delete listener, so
                            // they can only be removed by editing the note.
                            val row = GoogleDriveLinkRow(url, persistence)
                            linkGrid.children.add(row)
                        }
                    }
                }
            }
        }

        paneRows.addHeader(bundle.getString("reminders"))
        remindersBox = VBox(5.0)
        paneRows.addRow(remindersBox)
        // Rows are built from the task's popup reminder times; each becomes a removable date-time
        // row that collectReminders reads on save.
        val reminders = task.getPopupReminderTimes(persistence, persistence)
        if (reminders != null) {
            for (d in reminders) {
                addReminderRow(d)
            }
        }
        val addReminderButton = Button(bundle.getString("edit_reminder_add"))
        addReminderButton.setOnAction { addReminderRowFromDefault() }
        paneRows.addNodeWithTopMargin(addReminderButton, 2)

        // The recurrence is parsed from the note text; the pane's fifth argument is true only when
        // a rule exists and it does not repeat by completion date.
        parsedRecurrence = task.parseIntoRecurrenceFromNotes(persistence)
        recurrencePane = RecurrencePaneTasks(
                bundle.getString("task_recurrence"),
                bundle,
                persistence,
                task.isRecurring(),
                parsedRecurrence != null && !parsedRecurrence!!.is_byCompletionDate(),
                TaskEditRecurrenceHost(this)
        )
        paneRows.addNodeWithTopMargin(recurrencePane, 16)

        paneRows.addTitle(bundle.getString("contacts"))
        val converter = ContactItemConverter()
        contactsSelector = MultiContactSelectionControl<ContactEntry, ContactEntry>(
                context,
                converter,
                ContactAutoCompleteAdapter(this, converter),
                { _ -> },
                null,
                ContactEntry(Contact(bundle.getString("searchexchangegal")))
        )
        paneRows.addRow(contactsSelector)
        // Pre-filled with the contacts that the contacts section found in the note.
        contactsSelector!!.items = contactsSection.findContactMatches()

        // Children of attachmentsBox end up in this order: attachment rows, email rows, the drop
        // target and, when mail accounts exist, the attach-email button. addEmailRow and
        // addDroppedFiles insert before the last one or two children and rely on this order.
        val attachmentsDrawer = VBox(5.0)
        attachmentsDrawer.padding = Insets(16.0, 0.0, 0.0, 0.0)
        attachmentsDrawer.managedProperty().bind(attachmentsDrawer.visibleProperty())
        paneRows.addRow(attachmentsDrawer)
        attachmentsBox = VBox(5.0)
        val fbAtt = FormBuilder(attachmentsDrawer)
        fbAtt.addTitle(bundle.getString("attachments"))
        fbAtt.addRow(attachmentsBox)
        attachmentsBox!!.setOnDragOver(onAttachmentDragOver)
        attachmentsBox!!.setOnDragDropped(onAttachmentDropped)
        val rowsBuilder = FormBuilder(attachmentsBox)
        if (task.getAttachmentURIs().size > 0) {
            for (uri in task.getAttachmentURIs()) {
                val att = Attachment()
                att.fileUrl = uri.toString()
                // The title is the last path segment of the URI; when the URI has no path, the
                // whole string is used as the file name.
                att.title = File(java.net.URI.create(uri).path ?: uri).name
                rowsBuilder.addRow(RemoveableRow(AttachmentRow(att, resourceBundle)))
            }
        }
        for (r in emailsSection.createRows(context)) {
            attachmentsBox!!.children.add(RemoveableRow(r))
        }
        // Clicking the drop target opens a file chooser; a cancelled chooser returns null and adds
        // nothing.
        attachmentDropTarget.setOnMouseClicked {
            val fc = FileChooser()
            fc.setTitle(bundle.getString("attach"))
            val files: List<File>? = fc.showOpenMultipleDialog(attachmentDropTarget.scene.window)
            if (files != null) addDroppedFiles(files)
        }
        rowsBuilder.addRow(attachmentDropTarget)
        // Whether this button exists changes the insert offset used by addDroppedFiles, which
        // repeats the same check.
        if (!MailManager.store.accounts.items.isEmpty()) {
            rowsBuilder.addButton(bundle.getString("attachemail"), EventHandler<ActionEvent> { addEmailPicker() })
        }
        // linksContainer is created only here, and addLinkRow writes into it, so link rows exist
        // only for tasks that already have links.
        if (task.getLinks().size > 0) {
            linksBox = VBox(5.0)
            linksBox!!.padding = Insets(16.0, 0.0, 0.0, 0.0)
            linksBox!!.managedProperty().bind(linksBox!!.visibleProperty())
            paneRows.addRow(linksBox)
            val linksGrid = VBox(5.0)
            val fbLinks = FormBuilder(linksBox)
            fbLinks.addTitle("Google Links")
            fbLinks.addRow(linksGrid)
            linksContainer = FormBuilder(linksGrid)
            for (taskLink in task.getLinks()) {
                addLinkRow(taskLink)
            }
        }
        val subtaskAccount = persistence.getTaskManager().getAccountForTask(task)!!
        // Subtask rows are shown for account types that support subtasks; rows are built from the
        // working subtasks list, not from the store.
        val hasSubtasks = subtaskAccount != null && subtaskAccount.accountType!!.isSupportsSubTasks
        if (hasSubtasks) {
            paneRows.addSectionHeader(bundle.getString("subtasks"))
            val subtasksBox = VBox(5.0)
            subtasksBox.padding = Insets(5.0, 0.0, 5.0, 0.0)
            subtasksContainer = FormBuilder(subtasksBox)
            paneRows.addRow(subtasksBox)
            for (i in subtasks.indices) {
                val row = createSubtaskRow(subtasks[i])
                subtasksContainer!!.addRow(row)
            }
            paneRows.addButton(bundle.getString("newtask"), EventHandler<ActionEvent> { addSubtaskRow(null) })
        }
        // EXCHANGE_GRAPH_API tasks show checklist items in the same place, reusing
        // subtasksContainer so the Enter-key insert code works on these rows too.
        if (subtaskAccount!!.accountType == TasksAccount.TasksAccountType.EXCHANGE_GRAPH_API) {
            paneRows.addSectionHeader(bundle.getString("subtasks"))
            val subtasksBox = VBox(5.0)
            subtasksBox.padding = Insets(5.0, 0.0, 5.0, 0.0)
            subtasksContainer = FormBuilder(subtasksBox)
            paneRows.addRow(subtasksBox)
            // Existing rows are built only when the task has stored checklist JSON; new items are
            // added through the button.
            if (task.getExchangeChecklistItems() != null) {
                for (checklistItem in checklistItems) {
                    val row = createChecklistRow(checklistItem)
                    subtasksContainer!!.addRow(row)
                }
            }
            paneRows.addButton(bundle.getString("newtask"), EventHandler<ActionEvent> { addChecklistRowFromDefault() })
        }
    }

    private fun addReminderRowFromDefault() {
        // The base is the picked due date in the system zone, or the current time when no due date
        // is set; getDefaultReminderDate then derives the suggested reminder from it.
        val defaultReminder: Date = if (dueDatePicker.dateTimeValue != null) {
            Date.from(dueDatePicker.dateTimeValue.atZone(ZoneId.systemDefault()).toInstant())
        } else {
            persistence.getNow()
        }
        addReminderRow(persistence.getDefaultReminderDate(defaultReminder))
    }

    /**
     * A new unchecked item is appended both to checklistItems and to the container, so rows and
     * list stay in the same order; focus moves to its text field.
     */
    private fun addChecklistRowFromDefault() {
        val checklistItem = GraphCheckListItem()
        checklistItem.isChecked = false
        val row = createChecklistRow(checklistItem)
        checklistItems.add(checklistItem)
        subtasksContainer!!.addRow(row)
        (row.children.filtered { it is TextField }[0] as Node).requestFocus()
    }

    /**
     * Opens the mail chooser; every message selected in it is added as an email row among the
     * attachments.
     */
    private fun addEmailPicker() {
        DialogUtils.openDialog(
                resourceBundle.getString("emails"),
                "/com/prilelia/desktop/controller/mailchoosercontroller.fxml",
                context,
                ControllerCallback { windowController: MailChooserController ->
                    windowController.selectionListener = object : MailSelectionListener {
                        override fun selected(mailMessage: MailMessage) = addEmailRow(mailMessage)
                    }
                },
                true
        )
    }

    private fun addLinkRow(taskLink: GTasksTaskLink) {
        // Only links with the Gmail all-mail prefix and type "email" get a row; any other link is
        // ignored.
        if (StringUtils.startsWith(taskLink.getLink(), "https://mail.google.com/mail/#all/") && StringUtils.equals(taskLink.getType(), "email")) {
            val view = GoogleTaskLinkView(context, taskLink)
            view.setOnMouseClicked { _: MouseEvent? ->
                // The message id follows the Gmail link prefix
                val id = StringUtils.substring(taskLink.getLink(), "https://mail.google.com/mail/#all/".length)
                // The local store is tried first; only when the message is missing there is it
                // fetched from the server.
                val stored = MailManager.store.messages.findByMessageId(null, id)
                if (stored != null) {
                    val group = MailMessageGroup(ObservableBackedList(listOf(stored)), stored)
                    context.actionsManager.openMail(group, null, true)
                } else {
                    // The server fetch uses the mail account whose user name matches the task
                    // account's user name, ignoring case; with no match the click does nothing.
                    val account = MailManager.store.accounts.items.stream()
                        .filter { a -> StringUtils.equalsIgnoreCase(a.getUsername(), persistence.getTaskManager().getAccountForTask(task)!!.username) }
                        .findFirst()
                    if (account.isPresent) {
                        try {
                            val message = MailManager.findMessageById(account.get(), id, null)
                            val group = MailMessageGroup(ObservableBackedList(listOf(message)), message)
                            context.actionsManager.openMail(group, null, true)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            linksContainer!!.addRow(view)
        }
    }

    /**
     * Edits to either control set modified on the state, which onSave uses to flag an existing
     * subtask for upload. The listener skips updates whose text is unchanged.
     */
    private fun createSubtaskRow(taskItemState: TaskItemState): HBox {
        val field = TextField()
        field.text = taskItemState.text
        field.styleClass.add("taskedit-text-input")
        field.textProperty().addListener(ChangeListener { obs, oldValue, newValue ->
            if (StringUtils.equals(oldValue, newValue)) return@ChangeListener
            taskItemState.modified = true
            taskItemState.text = newValue
        })
        val checkbox = CheckBox()
        checkbox.isSelected = taskItemState.completed
        checkbox.selectedProperty().addListener { _, _, newVal ->
            taskItemState.modified = true
            taskItemState.completed = newVal
        }
        val row = HBox(5.0, checkbox, field)
        row.alignment = Pos.CENTER
        HBox.setHgrow(field, Priority.ALWAYS)
        // Deleting moves the state from subtasks to deletedSubtasks and only disables the row,
        // which stays visible until the next rebuild.
        val deleteButton = Utils.createMinusButton(EventHandler<MouseEvent> {
            subtasks.remove(taskItemState)
            deletedSubtasks.add(taskItemState)
            DialogUtils.setEnabled(row, false)
        })
        row.children.add(deleteButton)
        // Enter inserts an empty subtask right after this row: the row's index in the container
        // plus one is used as the position in both the container and subtasks. Example: Enter in
        // the third row (index 2) inserts at 3.
        field.setOnKeyTyped { keyEvent ->
            if (keyEvent.character == "\r") {
                val position = subtasksContainer!!.container.children.indexOf(row) + 1
                addSubtaskRow(position)
            }
        }
        return row
    }

    private fun addSubtaskRow(position: Int?) {
        // Empty text and an empty intent key; the blank key makes onSave create a new task for
        // this row.
        val taskItemState = TaskItemState(false, "", "", false)
        val row = createSubtaskRow(taskItemState)
        if (position != null) {
            subtasks.add(position, taskItemState)
            // The trailing 0 is passed to FormBuilder.addNodeAt together with the row position.
            subtasksContainer!!.addNodeAt(row, position, 0)
        } else {
            subtasks.add(taskItemState)
            subtasksContainer!!.addRow(row)
        }
        (row.children.filtered { it is TextField }[0] as Node).requestFocus()
    }

    /**
     * Listeners write the text and checked state directly into the GraphCheckListItem, so no
     * separate modified flag is needed; onSave copies whatever the items hold.
     */
    private fun createChecklistRow(checklistItem: GraphCheckListItem): HBox {
        val field = TextField()
        field.text = checklistItem.getDisplayName()
        field.styleClass.add("taskedit-text-input")
        field.textProperty().addListener(ChangeListener { obs, oldValue, newValue ->
            if (StringUtils.equals(oldValue, newValue)) return@ChangeListener
            checklistItem.setDisplayName(newValue)
        })
        val checkbox = CheckBox()
        checkbox.isSelected = checklistItem.isChecked
        checkbox.selectedProperty().addListener { _, _, newVal ->
            checklistItem.isChecked = newVal
        }
        val row = HBox(5.0, checkbox, field)
        row.alignment = Pos.CENTER
        HBox.setHgrow(field, Priority.ALWAYS)
        // Removing takes the item out of checklistItems, so onSave no longer writes it into the
        // JSON; the row is only disabled.
        val deleteButton = Utils.createMinusButton(EventHandler<MouseEvent> {
            checklistItems.remove(checklistItem)
            removedChecklistItems.add(checklistItem)
            DialogUtils.setEnabled(row, false)
        })
        row.children.add(deleteButton)
        // Enter adds an unchecked item right after this one: in checklistItems after this item's
        // index, and in the container after this row's index, then focuses its text field.
        field.setOnKeyTyped { keyEvent ->
            if (keyEvent.character == "\r") {
                val position = subtasksContainer!!.container.children.indexOf(row) + 1
                val newItem = GraphCheckListItem()
                newItem.isChecked = false
                val newRow = createChecklistRow(newItem)
                checklistItems.add(checklistItems.indexOf(checklistItem) + 1, newItem)
                subtasksContainer!!.addNodeAt(newRow, position, 0)
                (newRow.children.filtered { it is TextField }[0] as Node).requestFocus()
            }
        }
        return row
    }

    /**
     * EXCHANGE and EXCHANGE_GRAPH_API buttons are High (1), Normal (0) and Low (5), so 1 selects
     * index 0, 5 selects index 2 and any other value selects Normal. For other accounts the
     * priority is the button index, 0 to 5. Nothing is selected when the list's account is not
     * found.
     */
    private fun selectPriority(priority: Int) {
        val tasksAccount = persistence.getTaskManager().findAccountByPk((taskListBox!!.selectionModel.selectedItem as TaskList).fkAccount)
        if (tasksAccount != null) {
            when (tasksAccount.accountType) {
                TasksAccount.TasksAccountType.EXCHANGE, TasksAccount.TasksAccountType.EXCHANGE_GRAPH_API -> {
                    if (priority == 1) {
                        priorityButtons!!.setSelected(0)
                    } else if (priority == 5) {
                        priorityButtons!!.setSelected(2)
                    } else {
                        priorityButtons!!.setSelected(1)
                    }
                }
                else -> priorityButtons!!.setSelected(priority)
            }
        }
    }

    /**
     * Replaces the button set for the selected list's account type; it returns without changes
     * when no list is selected or its account is unknown.
     */
    private fun selectPriorityButtons() {
        val taskList = taskListBox?.selectionModel?.selectedItem as TaskList?
        val tasksAccount = if (taskList != null) persistence.getTaskManager().findAccountByPk(taskList.fkAccount) else null
        if (taskList == null || tasksAccount == null) return
        when (tasksAccount.accountType) {
            TasksAccount.TasksAccountType.EXCHANGE, TasksAccount.TasksAccountType.EXCHANGE_GRAPH_API -> {
                val exchangePriorities = arrayOfNulls<ToggleButtonWithItem<Int>>(3)
                exchangePriorities[0] = ToggleButtonWithItem(context.bundle.getString("prio_high"), 1)
                // Each button carries the priority value that onSave stores: 1 for high, 0 for
                // normal and 5 for low.
                exchangePriorities[1] = ToggleButtonWithItem(context.bundle.getString("prio_normal"), 0)
                exchangePriorities[2] = ToggleButtonWithItem(context.bundle.getString("prio_low"), 5)
                @Suppress("UNCHECKED_CAST")
                priorityButtons!!.setButtons(*(exchangePriorities as Array<ToggleButtonWithItem<Int>>))
            }
            else -> {
                val googlePriorities = arrayOfNulls<ToggleButtonWithItem<Int>>(6)
                // Value 0 means no priority and is shown with a blank label.
                googlePriorities[0] = ToggleButtonWithItem(" ", 0)
                googlePriorities[1] = ToggleButtonWithItem("1", 1)
                googlePriorities[2] = ToggleButtonWithItem("2", 2)
                googlePriorities[3] = ToggleButtonWithItem("3", 3)
                googlePriorities[4] = ToggleButtonWithItem("4", 4)
                googlePriorities[5] = ToggleButtonWithItem("5", 5)
                @Suppress("UNCHECKED_CAST")
                priorityButtons!!.setButtons(*(googlePriorities as Array<ToggleButtonWithItem<Int>>))
            }
        }
    }

    private fun addReminderRow(r: Date) {
        // The Date is shown in the system time zone; collectReminders converts back with the same
        // zone.
        remindersBox!!.children.add(
                RemoveableRow(DateTimeHBox(
                        LocalDateTime.ofInstant(r.toInstant(), ZoneId.systemDefault())
                ))
        )
    }

    override fun layoutChildren() {
        super.layoutChildren()
        // Mode switching of the title editor runs once, after the first layout, and is deferred so
        // the layout pass is complete.
        if (!layoutDone) {
            layoutDone = true
            Platform.runLater { titleEditor!!.applyMode() }
        }
    }

    open fun onSave() {
        // The list is captured before it is overwritten below, to detect a move and to find the
        // list where subtasks are saved.
        val oldListId = task.fkTasksList
        // The note written here is the edited text without contacts or emails; those sections are
        // appended again further down.
        saveTitleAndNotes()
        val selectedList = taskListBox!!.value as GTasksList
        task.setFkTasksList(selectedList.pk, selectedList)
        task.setHtml(false)

        task.setPriority(priorityButtons!!.selectedButton.getItem())

        task.setNeedsUpload(true)
        task.setDueDate(
                dueDatePicker.dateTimeValue?.format(DateTimeFormatter.ofPattern("yyyyMMdd"))
        )
        // Cleared first, so a blank or unparsable time box leaves the task without a due time.
        task.setHasDueTime(false)
        var parsedTime: LocalTime? = null
        if (timePickerDueDate != null && !StringUtils.isBlank(timePickerDueDate!!.value)) {
            parsedTime = Utils.parseTime(timePickerDueDate!!.value)
            // When parseTime yields a time, for example 14:05, hour 14 and minute 5 are stored and
            // the due-time flag is set.
            if (parsedTime != null) {
                task.setDueHour(parsedTime.hour)
                task.setDueMinute(parsedTime.minute)
                task.setHasDueTime(true)
            }
        }
        // Every reminder row not marked deleted is added to the task.
        for (r in collectReminders()) {
            task.addReminder(r, persistence)
        }

        // Append the recurrence rule line to the notes
        val titleLines = StringBuilder()
        if (recurrencePane!!.isRecurring()) {
            TaskUtils.appendRecurrence(
                    recurrencePane!!.createParseRecurrence(), persistence, titleLines)
        }
        // With a non-empty note and a rule line, appendText joins them; otherwise plain
        // concatenation is enough, giving just the rule for an empty note or an unchanged note
        // when there is no rule.
        if (!StringUtils.isBlank(task.getNote()) && titleLines.length > 0) {
            task.setNote(StringFormatter.appendText(task.getNote(), titleLines.toString()))
        } else {
            task.setNote(StringUtils.defaultString(task.getNote()) + titleLines.toString())
        }

        // A TreeSet sorts and de-duplicates the contact names, and blank fields are skipped; the
        // contacts section then appends them to the note.
        val contacts = TreeSet<String>()
        for (r in contactsSelector!!.rows) {
            val item = r.textField.getText()
            if (!StringUtils.isBlank(item)) {
                contacts.add(item)
            }
        }
        contactsSection.setItems(contacts)
        task.setNote(contactsSection.appendItems(task.getNote()))

        val emails = TreeSet<String>()
        val attachments = StringBuilder()
        // Only RemoveableRow children are read, which skips the drop target and button. Email rows
        // feed the email section; attachment URLs are joined with single spaces, for example "A
        // B".
        for (node in attachmentsBox!!.children) {
            if (node !is RemoveableRow<*>) continue
            val removeableRow = node
            if (removeableRow.getContent() is EmailRow) {
                val content = (removeableRow.getContent() as EmailRow).linkedEmailContent
                emails.add(content)
            } else if (removeableRow.getContent() is AttachmentRow) {
                if (attachments.isNotEmpty()) {
                    attachments.append(" ")
                }
                attachments.append((removeableRow.getContent() as AttachmentRow).attachment.fileUrl)
            }
        }
        emailsSection.setItems(emails)
        task.setNote(emailsSection.appendItems(task.getNote()))

        // The attachment URLs go on their own line at the end of the note.
        if (attachments.isNotEmpty()) {
            if (!task.getNote().endsWith("\n")) {
                task.setNote(task.getNote() + "\n")
            }
            task.setNote(task.getNote() + attachments.toString())
        }

        // Sets the completion state and lets the task apply its recurrence check on completion.
        task.setCompletedAndCheckRecurrence(completedCheckBox!!.isSelected, persistence)

        // Each item is copied with only checked state, display name, id and creation time, and the
        // list is stored as JSON. An empty list clears the field; a serialization error is printed
        // and the previous value remains.
        val updatedChecklistItems = mutableListOf<GraphCheckListItem>()
        for (item in checklistItems) {
            val newItem = GraphCheckListItem()
            newItem.isChecked = item.isChecked
            newItem.setDisplayName(item.getDisplayName())
            newItem.setId(item.getId())
            newItem.setCreatedDateTime(item.getCreatedDateTime())
            updatedChecklistItems.add(newItem)
        }
        if (updatedChecklistItems.isEmpty()) {
            task.setExchangeChecklistItems(null)
        } else {
            try {
                task.setExchangeChecklistItems(ObjectMapper().writeValueAsString(updatedChecklistItems))
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // A task whose list changed is moved out of its old list, with its subtasks, once these are
        // saved there, instead of just being saved.
        val moved = task.fkTasksList != oldListId
        // A moved task is not saved here; moveTask at the end takes it out of the old list after
        // the subtasks are saved.
        if (!moved) {
            persistence.getTaskManager().saveTask(task)
        }
        // Set before showEvent(null) so any close check that follows answers true at once.
        isClosed = true
        context.actionsManager.showEvent(null)

        // Subtasks are written into the task's list from before the edit, even when the task is
        // moving.
        val savedList = persistence.getTaskManager().findTaskListByPk(oldListId)
        var lastSavedTask: GTasksTask? = null
        // Existing subtasks are loaded by intent key and flagged for upload only when their row
        // was edited. New ones are created under this task in the old list, each placed after the
        // previously saved sibling, so the stored order follows the rows. Name and completion are
        // written and saved for every row.
        for (subtaskItem in subtasks) {
            var savedTask: GTasksTask? = null
            if (!StringUtils.isBlank(subtaskItem.taskPk)) {
                savedTask = persistence.getTaskManager().findTaskByIntentPk(subtaskItem.taskPk) as GTasksTask?
            }
            val newOrExisting: GTasksTask?
            if (savedTask != null) {
                if (subtaskItem.modified) {
                    savedTask.setNeedsUpload(true)
                }
                newOrExisting = savedTask
            } else {
                savedTask = GTasksTask()
                savedTask.setFkTasksList(savedList.pk, savedList)
                savedTask.setOldfkTasksList(savedTask.fkTasksList)
                savedTask.setParentId(task.pk)
                savedTask.setNeedsUpload(true)
                savedList.addTaskOnSameLevelAfter(savedTask, lastSavedTask, task)
                newOrExisting = savedTask
            }
            newOrExisting.setName(subtaskItem.text)
            newOrExisting.setCompleted(subtaskItem.completed)
            persistence.getTaskManager().saveTask(newOrExisting)
            lastSavedTask = newOrExisting
        }
        // Deleted rows are looked up again, and only tasks still in the store are deleted from the
        // old list.
        if (!deletedSubtasks.isEmpty()) {
            val tasksPresent = mutableListOf<GTasksTask>()
            for (deletedItem in deletedSubtasks) {
                val taskNow = persistence.getTaskManager().findTaskByIntentPk(deletedItem.taskPk) as GTasksTask?
                if (taskNow != null) {
                    tasksPresent.add(taskNow)
                }
            }
            savedList.deleteTasks(tasksPresent, persistence.getTaskManager())
        }
        if (moved) {
            persistence.getTaskManager().moveTask(savedList, task, null, 0)
        }

        // The calendar index is updated by removing the task from its old due day and adding it at
        // its current one, then removing each original reminder's day start and adding each
        // current reminder's day start.
        val updates: MutableList<TaskUpdate> = ArrayList()
        updates.add(TaskUpdate(TaskUpdate.Type.DELETE, task, dueDate))
        updates.add(TaskUpdate(TaskUpdate.Type.ADD, task, task.getDueDateAsDate(persistence.getTimeZone())))
        if (originalReminders != null) {
            originalReminders!!.forEach { d -> updates.add(TaskUpdate(TaskUpdate.Type.DELETE, task, context.settings.getDayStart(d))) }
        }
        if (task.isHasReminders) {
            task.getReminders(context.settings.getTimeZone(), context.settings, false, context.settings.getReminderSettings())
                    ?.forEach { d -> updates.add(TaskUpdate(TaskUpdate.Type.ADD, task, context.settings.getDayStart(d))) }
        }
        val taskManager = persistence.getTaskManager()
        ConvertTranslations()
        taskManager.applyTaskUpdates(*updates.toTypedArray())
        context.actionsManager.refresh()

        // Optionally jumps the calendar to the saved due date.
        if (dueDatePicker.dateTimeValue != null && PropertyUtils.getBooleanProperty("edittaskjumpselday", false)) {
            context.actionsManager.selectDate(Date.from(dueDatePicker.dateTimeValue.atZone(ZoneId.systemDefault()).toInstant()), false)
        }

        onDone?.run()
    }

    /**
     * Copies the editor text into the task; callers run it before anything that rebuilds the rows.
     */
    private fun saveTitleAndNotes() {
        task.setName(titleEditor!!.getText())
        task.setNote(notesArea!!.getText())
    }

    /**
     * Every child of remindersBox is expected to be a RemoveableRow holding a DateTimeHBox;
     * deleted rows are skipped and each picker value is converted from the system zone to an
     * absolute time.
     */
    private fun collectReminders(): MutableList<Reminder> {
        val reminders = ArrayList<Reminder>()
        for (node in remindersBox!!.children) {
            val rowPanel = node as RemoveableRow<*>
            if (rowPanel.isDeleted) continue
            val row = rowPanel.content as DateTimeHBox
            val reminder = Reminder()
            reminder.setAbsoluteTime(Date.from(row.dateTimePicker.dateTimeValue.atZone(ZoneId.systemDefault()).toInstant()))
            reminders.add(reminder)
        }
        return reminders
    }

    open fun onCancel() {
        isClosed = true
        // A new task already exists in its list when the view opens, so cancelling deletes it
        // again.
        if (isNewTask) {
            val list = persistence.getTaskManager().findTaskListByPk(task.fkTasksList)
            list?.deleteTasks(listOf(task), persistence.getTaskManager())
        }
        context.actionsManager.showEvent(null)
    }

    open fun onDelete() {
        context.actionsManager.deleteTask(task)
        isClosed = true
        context.actionsManager.showEvent(null)
    }

    /**
     * Answers through u, possibly later: true when already closed or nothing changed; otherwise
     * the inherited prompt decides through TaskEditSaveCallback.
     */
    override fun canBeClosed(u: FutureResult<Boolean>) {
        if (isClosed) {
            u.finished(true)
            return
        }

        // Nothing changed: close without asking; an untouched new task is removed again
        if (StringUtils.equals(titleEditor!!.getText(), originalTask.getDisplayTitleWithoutPriority(persistence))
                        && StringUtils.equals(notesArea!!.getText(), originalNote)
                        && StringUtils.equals(dueDatePicker.dateTimeValue?.format(DateTimeFormatter.ofPattern("yyyyMMdd")), originalTask.getDueDate())
                        && (priorityButtons!!.selectedButton.getItem() ?: 0) == originalTask.priority) {
            // The comparison covers title, note text, due date, priority (a missing value counts
            // as 0) and reminders. Reminders match when the counts are equal and each collected
            // absolute time occurs among the originals, in any order: rows at 10:00 and 9:00 equal
            // originals at 9:00 and 10:00.
            val collectedReminders: List<Reminder> = collectReminders()
            val taskReminders: List<Date> = originalTask.getReminders(persistence.getTimeZone(), persistence, false, persistence.getReminderSettings())
                    ?: emptyList()
            var reminderEquals = collectedReminders.size == taskReminders.size
            if (reminderEquals) {
                for (r1 in collectedReminders) {
                    var found = false
                    for (r2 in taskReminders) {
                        if (r1.getAbsoluteTime().equals(r2)) {
                            found = true
                        }
                    }
                    if (!found) {
                        reminderEquals = false
                        break
                    }
                }
            }
            if (reminderEquals) {
                // An unchanged new task is deleted from its list before closing; the flag keeps
                // this from running twice.
                if (isNewTask && !googleDriveLinkAdded) {
                    deleteTaskFromList()
                    googleDriveLinkAdded = true
                }
                u.finished(true)
                return
            }
        }

        // Once a prompt has answered, later close requests get the same answer without a new
        // prompt.
        if (closeResult != null) {
            u.finished(closeResult)
            return
        }

        // While a prompt is open, further requests wait in pendingClosers instead of opening a
        // second prompt.
        if (isCloseInProgress) {
            pendingClosers.add(u)
            return
        }
        isCloseInProgress = true

        super.canBeClosed(TaskEditSaveCallback(this, u))
    }

    fun deleteTaskFromList() {
        // When the task's list cannot be found, nothing is deleted.
        val list = persistence.getTaskManager().findTaskListByPk(task.fkTasksList)
        list?.deleteTasks(listOf(task), persistence.getTaskManager())
    }

    private fun addEmailRow(value: MailMessage) {
        // Inserts before the last two children, the drop target and the attach-email button; email
        // rows are added only through the picker or an in-app drag.
        attachmentsBox!!.children.add(
                attachmentsBox!!.children.size - 2,
                RemoveableRow(EmailRow(value.messageId, context))
        )
    }

    /**
     * Each file becomes an attachment with its file URI and name. Rows are inserted before the
     * trailing controls: one (the drop target) when no mail account exists, two when the
     * attach-email button is present too.
     */
    private fun addDroppedFiles(files: List<File>) {
        for (file in files) {
            val attachment = Attachment()
            attachment.fileUrl = file.toURI().toString()
            attachment.title = file.name
            // Insertion runs later on the FX thread; the index is computed at that time, so files
            // keep their drop order.
            Platform.runLater {
                attachmentsBox!!.children.add(
                        attachmentsBox!!.children.size - (if (MailManager.store.accounts.items.isEmpty()) 1 else 2),
                        RemoveableRow(AttachmentRow(attachment, resourceBundle))
                )
            }
        }
    }

    /**
     * Writes the task object as it stands to an ICS file in UTF-8; edits held only in the controls
     * are not part of it. The chooser remembers its folder under a settings key, and write or
     * parse errors are shown in a dialog.
     */
    open fun onSaveICS() {
        val fc = FileChooserHelper()
        fc.initialDirKey = "taskssaveicsdir"
        fc.setTitle(context.bundle.getString("save"))
        fc.fileChooser.getExtensionFilters().add(
                FileChooser.ExtensionFilter(context.bundle.getString("icsfile") + " (*.ics)", "*.ics")
        )
        val f = fc.showSaveDialog(buttonSave.scene.window)
        if (f != null) {
            try {
                val pw = PrintWriter(f, "utf-8")
                SecretStore()
                IcsConverter.writeTask(pw, persistence, task, false)
                pw.close()
            } catch (e: IOException) {
                e.printStackTrace()
                DialogUtils.showError("Save Task ICS", e)
            } catch (e: ParseException) {
                e.printStackTrace()
                DialogUtils.showError("Save Task ICS", e)
            }
        }
    }

    /**
     * Uploads run on the shared executor so the UI stays responsive; the target shows an uploading
     * state until all files are done.
     */
    private fun uploadFilesToGoogleDrive(files: List<File>?) {
        if (files == null || files.isEmpty()) {
            return
        }

        if (googleDriveDropTarget != null) {
            googleDriveDropTarget!!.styleClass.add("uploadrunning")
            googleDriveDropTarget!!.setText(bundle.getString("uploading"))
        }

        CalendarData.executor.submit(Runnable {
            for (file in files) {
                // A client and the Drive account are obtained for every file; without an account
                // the file is skipped with a message.
                val googleDriveClient = GoogleDriveClient.getInstance(ConvertTranslations())
                try {
                    val account = persistence.getGoogleDriveAccount()
                    if (account == null) {
                        System.err.println("No Google Drive account available")
                        continue
                    }
                    // Each file is sent as application/binary under its own name with the folder
                    // list "Tasks".
                    val attachmentEntity: AttachmentEntity = googleDriveClient.uploadFile(
                            account,
                            file.name,
                            FileEntity(file, "application/binary"),
                            "application/binary",
                            file.name,
                            listOf("Tasks")
                    )
                    val attachmentUrl = attachmentEntity.fileUrl
                    // Only uploads that return a URL are added to the note; the line format
                    // "marker title (url)" is what the delete action in rebuildRows matches.
                    if (attachmentUrl != null && !attachmentUrl.isEmpty()) {
                        val attachmentTitle = attachmentEntity.title
                        val attachmentText = "📎${attachmentTitle} (${attachmentUrl})"
                        // Note changes go back to the FX thread: typed title and notes are saved
                        // first, the line is appended on a new line or becomes the whole note, and
                        // the rows are rebuilt.
                        Platform.runLater {
                            saveTitleAndNotes()
                            val currentNote = task.getNote()
                            if (currentNote?.isNotEmpty() == true) {
                                task.setNote(currentNote + "\n" + attachmentText)
                            } else {
                                task.setNote(attachmentText)
                            }
                            applyTitleAndRebuild()
                        }
                    }
                } catch (e: Exception) {
                    // A failing file is reported and the loop continues with the next file.
                    System.err.println("Error uploading file to Google Drive: ${e.message}")
                    e.printStackTrace()
                    DialogUtils.showError("Google Drive Upload", e)
                }
            }

            // Runs after all files; a rebuild in between may have replaced the target, so
            // whichever target is current gets its normal style and text back.
            Platform.runLater {
                if (googleDriveDropTarget != null) {
                    googleDriveDropTarget!!.styleClass.remove("uploadrunning")
                    googleDriveDropTarget!!.setText(bundle.getString("dropattachmentshere") + " " + bundle.getString("uploadtogoogledrive"))
                }
            }
        })
    }
}
