/*
 * Shows which fields of a template event will be applied, lets the user turn each one on or off,
 * and saves the template. The controller receives a ViewContext through setProgramSettings before
 * setTemplateEvent runs, because every build reads the bundle and settings from it. initialize
 * builds the footer buttons, and setTemplateEvent builds the field list; both follow one of two
 * layouts, chosen by SceneStyler.isModernTheme(). In both layouts each checkbox writes its flag
 * straight into the template event. Save hands the event to TemplatesManager and hides the window.
 * Edit swaps the scene root for a TemplateEditView and, on return, restores the old root and
 * rebuilds the list.
 */
package com.prilelia.desktop.controller

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.foundation.SceneStyler
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.TemplateEvent
import com.prilelia.desktop.model.db.TemplateOrder
import com.prilelia.desktop.model.db.TemplateReminder
import com.prilelia.desktop.persistency.DateFormats
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.view.custom.CheckSink
import com.prilelia.desktop.view.custom.CheckSource
import com.prilelia.desktop.view.custom.FormBuilder
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.desktop.view.templates.TemplateEditView

import unnamed.StageWindow.Companion.createModernIcon

import java.net.URL
import java.util.ResourceBundle

import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class EditTemplateEventController : ProgramSettingsAware2, Initializable {

    @FXML
    var hBoxButtons: HBox? = null

    /**
     * initialize replaces this with a FormBuilder over vBoxEntries, so any injected value is
     * discarded; only the classic layout uses it.
     */
    @FXML
    private var pr: FormBuilder? = null

    @FXML
    var vBoxEntries: VBox? = null

    /**
     * Stays null until setProgramSettings runs; setTemplateEvent, showEditView and updateSummary
     * dereference it with !!, so they throw if it is not set.
     */
    private var programSettings: ViewContext? = null
    private var templateEvent: TemplateEvent? = null
    /**
     * Holds one checkbox per modern row, in row order. Select all, select none and the summary
     * count all use it, so it is cleared before each rebuild.
     */
    private val checkBoxes = mutableListOf<CheckBox>()
    /**
     * Set only by the modern branch of initialize; in the classic layout it stays null and
     * updateSummary does nothing.
     */
    private var summaryLabel: Label? = null

    /**
     * The modern branch returns early, so the classic Save and Edit buttons are added only when
     * the modern theme is off.
     */
    override fun initialize(location: URL, resources: ResourceBundle) {
        pr = FormBuilder(vBoxEntries)

        if (SceneStyler.isModernTheme()) {
            val editDetailsButton = Button(resources.getString("templateeditdetails"), createModernIcon(
                "M12 20h9 M16.5 3.5a2.12 2.12 0 0 1 3 3L7 19l-4 1 1-4L16.5 3.5z", 16.0
            ) as Node)
            editDetailsButton.graphicTextGap = 8.0
            editDetailsButton.styleClass.setAll("button", "detail-secondary-button")
            editDetailsButton.setOnAction { showEditView() }
            val label = Label().apply { styleClass.add("template-summary") }
            summaryLabel = label
            val spacer = Pane().apply { HBox.setHgrow(this, Priority.ALWAYS) }
            val cancelButton = Button(resources.getString("cancel")).apply {
                styleClass.setAll("button", "detail-secondary-button")
                // Hides the window without saving, but checkbox changes were already written into
                // the template event object and are not undone here.
                setOnAction { (it.source as Node).scene.window.hide() }
            }
            val saveButton = Button(resources.getString("save")).apply {
                isDefaultButton = true
                styleClass.setAll("button", "detail-primary-button")
                setOnAction { saveTemplate(it) }
            }
            hBoxButtons!!.apply {
                styleClass.addAll("detail-footer", "template-footer")
                alignment = Pos.CENTER_LEFT
                // The spacer grows to fill the free width, which keeps the edit button and summary
                // on the left and pushes cancel and save to the right edge.
                children.setAll(editDetailsButton, label, spacer, cancelButton, saveButton)
            }
            return
        }

        // The classic footer uses fixed English captions instead of bundle strings.
        val saveButton = Button("Save")
        saveButton.setDefaultButton(true)
        saveButton.setOnAction { saveTemplate(it) }
        hBoxButtons!!.children.add(saveButton)

        val editButton = Button("Edit")
        editButton.setOnAction { showEditView() }
        hBoxButtons!!.children.add(editButton)
    }

    /**
     * Edits the template in place of the current view, then restores that view when the edit
     * view's callback runs.
     */
    private fun showEditView() {
        val oldScene = vBoxEntries!!.scene
        // The original root is kept so the callback can put it back; the edit view replaces it for
        // the same scene and window.
        val oldRoot = oldScene.root
        // Fill a new event with the template's data for the edit view.
        val event = Event()
        // Uses a fresh Event filled from the template so the edit view works on event data rather
        // than on the template object.
        templateEvent!!.writeDataIntoEvent(event, true, programSettings!!.settings)
        oldScene.root = TemplateEditView(event, templateEvent, programSettings) {
            oldScene.setRoot(oldRoot)
            // Rebuilds the field list with the same template object so the rows show values
            // changed in the edit view.
            setTemplateEvent(templateEvent)
        }
    }

    private fun saveTemplate(actionEvent: ActionEvent) {
        // The template is passed as a TemplateOrder to the shared TemplatesManager before the
        // window closes.
        TemplatesManager.getInstance().save(templateEvent as TemplateOrder?)
        // Finds the window through the button that fired the event, so the controller keeps no
        // stage reference of its own.
        val stage = (actionEvent.getSource() as Node).getScene().getWindow()
        stage.hide()
    }

    override fun setProgramSettings(programSettings: ViewContext) {
        this.programSettings = programSettings
    }

    /**
     * Stores the template and rebuilds the field list for the active theme; the template must be
     * non-null in both branches.
     */
    fun setTemplateEvent(templateEvent: TemplateEvent?) {
        this.templateEvent = templateEvent
        if (SceneStyler.isModernTheme()) {
            val event = templateEvent!!
            val bundle = programSettings!!.bundle
            val settings = programSettings!!.settings
            val df = settings.getDateFormat()
            val notSetText = bundle.getString("templatenotset")
            // Without this, checkboxes from an earlier build (for example after returning from the
            // edit view) would stay in the list, inflate the summary total and still react to
            // select all.
            checkBoxes.clear()
            val card = VBox().apply { styleClass.add("template-card") }
            // Each row gets a getter for its initial checked state and a setter that the checkbox
            // listener calls with each new value.
            addFieldRow(card, bundle.getString("usetitle"), event.title, notSetText,
                { event.isUseTitle() }, null) { event.isUseTitle = it }
            addFieldRow(card, bundle.getString("usestarttime"), df.format(event.startTime), notSetText,
                { event.isUseStartTime() }, null) { event.isUseStartTime = it }
            addFieldRow(card, bundle.getString("useduration"), event.durationInMinutes.toString() + " " + bundle.getString("minutes"), notSetText,
                { event.isUseDuration() }, null) { event.isUseDuration = it }
            addFieldRow(card, bundle.getString("uselocation"), event.location, notSetText,
                { event.isUseLocation() }, null) { event.isUseLocation = it }
            // If getCalendar finds nothing, the value is null and the row shows the not-set text.
            val calendar = settings.getCalendar(event.getFkCalendar())
            addFieldRow(card, bundle.getString("usecalendar"), calendar?.displayTitle, notSetText,
                { event.isUseFkCalendar() }, null) { event.isUseFkCalendar = it }
            // Each reminder becomes "method text: offset" and reminders are joined with ", ". With
            // no reminders the string is empty, so the row shows the not-set text.
            addFieldRow(card, bundle.getString("usereminders"), event.reminders.joinToString(", ") { reminderText(bundle, it) }, notSetText,
                { event.isUseReminders() }, null) { event.isUseReminders = it }
            addFieldRow(card, bundle.getString("userecurrence"), event.get_parsedRecurrence()?.getAsText(ConvertTranslations(), settings, true, bundle), notSetText,
                { event.isUseRecurrence() }, null) { event.isUseRecurrence = it }
            // Only the first non-empty line of the comment is shown.
            val description = event.getComment()
                ?.lineSequence()
                ?.map { it.trim() }
                ?.firstOrNull { it.isNotEmpty() }
            addFieldRow(card, bundle.getString("usedescription"), description, notSetText,
                { event.isUseComment() }, null) { event.isUseComment = it }
            // An attendee with a null email adds an empty item to the joined text; an empty
            // attendee list gives an empty string and the not-set text.
            addFieldRow(card, bundle.getString("useattendees"), event.getAttendees().joinToString(", ") { it.email ?: "" }, notSetText,
                { event.isUseAttendees() }, null) { event.isUseAttendees = it }
            addFieldRow(card, bundle.getString("useprivacy"), StringFormatter.formatLabel(bundle.getString(event.getVisibility().stringResId)), notSetText,
                { event.isUseVisibility() }, null) { event.isUseVisibility = it }
            addFieldRow(card, bundle.getString("useshowmeas"), StringFormatter.formatLabel(bundle.getString(event.getTransparency().stringResId)), notSetText,
                { event.isUseTransparency() }, null) { event.isUseTransparency = it }
            // When no icon view is produced, "" is passed so the row shows the not-set label.
            // Otherwise the value is null and the icon view replaces the label.
            val icon = Utils.addIconView(event.getIconWeblink(), null, 0)
            addFieldRow(card, bundle.getString("useicon"), if (icon == null) "" else null, notSetText,
                { event.isUseIcon() }, icon) { event.isUseIcon = it }
            // Marks the edge rows so styles can treat the card's first and last rows differently.
            card.children.firstOrNull()?.styleClass?.add("first")
            card.children.lastOrNull()?.styleClass?.add("last")

            val title = Label(bundle.getString("templatefieldstitle")).apply { styleClass.add("template-title") }
            val intro = Label(bundle.getString("templatefieldsintro")).apply {
                styleClass.add("template-intro")
                isWrapText = true
            }
            val heading = VBox(6.0, title, intro).apply { HBox.setHgrow(this, Priority.ALWAYS) }
            val selectAll = Hyperlink(bundle.getString("templateselectall")).apply {
                setOnAction {
                    // Setting each box fires its listener, which writes the flag, updates the row
                    // style and refreshes the summary once per changed box.
                    checkBoxes.forEach { it.isSelected = true }
                }
            }
            val selectNone = Hyperlink(bundle.getString("templateselectnone")).apply {
                setOnAction {
                    checkBoxes.forEach { it.isSelected = false }
                }
            }
            val links = HBox(2.0, selectAll, selectNone).apply { alignment = Pos.TOP_RIGHT }
            val topRow = HBox(16.0, heading, links).apply { alignment = Pos.TOP_LEFT }
            vBoxEntries!!.apply {
                // The check keeps the style class from being added again on each rebuild.
                if ("template-fields" !in styleClass) styleClass.add("template-fields")
                spacing = 16.0
                // setAll replaces whatever an earlier build or the FXML placed here.
                children.setAll(topRow, card)
            }
            // Listeners fire only on changes, so the first summary text has to be set here.
            updateSummary()
            return
        }

        val bundle = programSettings!!.bundle
        val settings = programSettings!!.settings
        val df = settings.getDateFormat()

        // Classic layout: the form is cleared and rebuilt as bound checkboxes, each followed by
        // plain labels with the field's value.
        pr!!.clear()
        pr!!.createBoldLabel(bundle.getString("templatespleasechoosewhichfieldsshouldbereplaced"))

        // These anonymous source and sink objects read and write the matching flag; this pair uses
        // the field templateEvent, the later pairs use the local event.
        addCheckboxHeader(bundle.getString("usetitle"),
            object : CheckSource { override fun get(): Boolean = templateEvent!!.isUseTitle() },
            object : CheckSink { override fun set(value: Boolean) { templateEvent!!.isUseTitle = value } })
        val event = templateEvent!!
        pr!!.addPlainLabel(event.getTitle())

        addCheckboxHeader(bundle.getString("usestarttime"),
            object : CheckSource { override fun get(): Boolean = event.isUseStartTime() },
            object : CheckSink { override fun set(value: Boolean) { event.isUseStartTime = value } })
        pr!!.addPlainLabel(df.format(event.getStartTime()))

        addCheckboxHeader(bundle.getString("useduration"),
            object : CheckSource { override fun get(): Boolean = event.isUseDuration() },
            object : CheckSink { override fun set(value: Boolean) { event.isUseDuration = value } })
        pr!!.addPlainLabel(event.getDurationInMinutes().toString() + " " + bundle.getString("minutes"))

        addCheckboxHeader(bundle.getString("uselocation"),
            object : CheckSource { override fun get(): Boolean = event.isUseLocation() },
            object : CheckSink { override fun set(value: Boolean) { event.isUseLocation = value } })
        pr!!.addPlainLabel(event.getLocation())

        addCheckboxHeader(bundle.getString("usecalendar"),
            object : CheckSource { override fun get(): Boolean = event.isUseFkCalendar() },
            object : CheckSink { override fun set(value: Boolean) { event.isUseFkCalendar = value } })

        val calendar = settings.getCalendar(event.getFkCalendar())
        // A missing calendar shows an empty label here rather than the not-set text used in the
        // modern layout.
        pr!!.addPlainLabel(calendar?.displayTitle ?: "")

        addCheckboxHeader(bundle.getString("usereminders"),
            object : CheckSource { override fun get(): Boolean = event.isUseReminders() },
            object : CheckSink { override fun set(value: Boolean) { event.isUseReminders = value } })
        // One label per reminder, using its toString form, instead of the joined line used in the
        // modern layout.
        for (reminder in event.getReminders()) {
            pr!!.addPlainLabel(reminder.toString())
        }

        addCheckboxHeader(bundle.getString("userecurrence"),
            object : CheckSource { override fun get(): Boolean = event.isUseRecurrence() },
            object : CheckSink { override fun set(value: Boolean) { event.isUseRecurrence = value } })
        // The recurrence label appears only when a parsed recurrence exists; otherwise the header
        // stands alone.
        if (event.get_parsedRecurrence() != null) {
            pr!!.addPlainLabel(event.get_parsedRecurrence()!!.getAsText(ConvertTranslations(), settings, true, bundle))
        }

        addCheckboxHeader(bundle.getString("usedescription"),
            object : CheckSource { override fun get(): Boolean = event.isUseComment() },
            object : CheckSink { override fun set(value: Boolean) { event.isUseComment = value } })
        pr!!.addPlainLabel(event.getComment())

        addCheckboxHeader(bundle.getString("useattendees"),
            object : CheckSource { override fun get(): Boolean = event.isUseAttendees() },
            object : CheckSink { override fun set(value: Boolean) { event.isUseAttendees = value } })
        for (attendee in event.getAttendees()) {
            pr!!.addPlainLabel(attendee.getEmail())
        }

        addCheckboxHeader(bundle.getString("useprivacy"),
            object : CheckSource { override fun get(): Boolean = event.isUseVisibility() },
            object : CheckSink { override fun set(value: Boolean) { event.isUseVisibility = value } })
        // The classic layout shows the raw enum name; the modern one shows the localized,
        // formatted resource string.
        pr!!.addPlainLabel(event.getVisibility().name)

        addCheckboxHeader(bundle.getString("useshowmeas"),
            object : CheckSource { override fun get(): Boolean = event.isUseTransparency() },
            object : CheckSink { override fun set(value: Boolean) { event.isUseTransparency = value } })
        pr!!.addPlainLabel(event.getTransparency().name)

        addCheckboxHeader(bundle.getString("useicon"),
            object : CheckSource { override fun get(): Boolean = event.isUseIcon() },
            object : CheckSink { override fun set(value: Boolean) { event.isUseIcon = value } })
        val iconView = Utils.addIconView(event.getIconWeblink(), null, 0)
        pr!!.addNodeAt(iconView, null, 0)
    }

    /**
     * Styles the bound checkbox as a section header and lets it stretch to the full width of the
     * form.
     */
    private fun addCheckboxHeader(label: String, source: CheckSource, sink: CheckSink) {
        pr!!.addBoundCheckBox(label, source, sink).apply {
            styleClass.add("templateCheckboxHeader")
            maxWidth = Double.MAX_VALUE
        }
    }

    /**
     * Builds one modern row (checkbox, field name, value or given control) and registers its
     * checkbox in checkBoxes.
     */
    private fun addFieldRow(
        container: VBox,
        name: String,
        value: String?,
        notSetText: String,
        enabled: () -> Boolean,
        controlOverride: Node?,
        consumer: (Boolean) -> Unit
    ) {
        val checkBox = CheckBox().apply {
            isSelected = enabled()
            // Clicks pass through the checkbox to the row, whose handler receives them, so the
            // whole row is the click target.
            isMouseTransparent = true
        }
        checkBoxes += checkBox
        val nameLabel = Label(name).apply {
            styleClass.add("template-name")
            // Setting min and pref widths to 190 lines up the value column across all rows.
            minWidth = 190.0
            prefWidth = 190.0
        }
        // A null or blank value shows notSetText and gets the "empty" class; a given control node
        // takes the value label's place.
        val control = controlOverride ?: Label(if (value.isNullOrBlank()) notSetText else value).apply {
            styleClass.add("template-value")
            if (value.isNullOrBlank()) styleClass.add("empty")
            maxWidth = Double.MAX_VALUE
        }
        HBox.setHgrow(control, Priority.ALWAYS)
        val row = HBox(14.0, checkBox, nameLabel, control).apply {
            alignment = Pos.CENTER_LEFT
            styleClass.add("template-row")
            // Rows for fields that start unchecked begin with the "off" style.
            if (!checkBox.isSelected) styleClass.add("off")
            setOnMouseClicked(CheckBoxToggleHandler<javafx.scene.input.MouseEvent>(checkBox))
        }
        // On each change the listener writes the flag through consumer, syncs the "off" class
        // (checking first so it is never added twice) and refreshes the summary.
        checkBox.selectedProperty().addListener { _, _, selected ->
            consumer(selected)
            if (selected) {
                row.styleClass.remove("off")
            } else if ("off" !in row.styleClass) {
                row.styleClass.add("off")
            }
            updateSummary()
        }
        container.children.add(row)
    }

    /**
     * Counts the selected boxes and formats them against the total; for example, 5 of 12 checked
     * gives format(templatefieldssummary, 5, 12).
     */
    private fun updateSummary() {
        val bundle = programSettings!!.bundle
        val label = summaryLabel ?: return
        val selected = checkBoxes.count { it.isSelected }
        label.text = StringFormatter.format(bundle.getString("templatefieldssummary"), selected, checkBoxes.size)
    }

    /**
     * The reminder's method must be non-null; its key picks the localized method name, and
     * DateUtils formats the minute offset after the colon.
     */
    private fun reminderText(bundle: ResourceBundle, reminder: TemplateReminder): String =
        bundle.getString(reminder.method!!.googleOAuth2String) + ": " +
            DateUtils.formatReminderOffset(reminder.inMinutes, bundle, null)
}
