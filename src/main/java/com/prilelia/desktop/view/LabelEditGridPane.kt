package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.CalendarDateParser
import com.sun.javafx.collections.ObservableListWrapper
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ObservableValue
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.DatePicker
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region

/**
 * Two-column form: column 0 holds the captions, column 1 the editors. Each add method fills
 * exactly one row.
 */
class LabelEditGridPane(
    val calendarData: CalendarData,
    labelWidth: Double = 100.0,
) : GridPane() {

    init {
        columnConstraints.add(ColumnConstraints(labelWidth))
        // Column 1 starts at 100 px, may grow without limit, takes all spare width
        // (Priority.ALWAYS) and stretches its nodes to fill it.
        columnConstraints.add(
            ColumnConstraints(
                100.0,
                100.0,
                Double.MAX_VALUE,
                Priority.ALWAYS,
                HPos.LEFT,
                true
            )
        )
    }

    /**
     * Index of the next free row. Every add method must increment it once after placing its nodes,
     * or the next entry lands on the same row.
     */
    private var row = 0;

    /**
     * Creates a label and a field (e.g. text-field) in the view.
     */
    fun addLabeledEntry(label: String, text: String?, setText: (String) -> Unit) {
        addLabeledEntry(label, null, text, setText)
    }

    /**
     * Creates a label and a field (e.g. text-field) in the view, where both
     * are hidden or visible depending on a bound property.
     */
    fun addLabeledEntry(
        label: String,
        visibleProperty: ObservableValue<Boolean>?,
        text: String?,
        setText: (String) -> Unit
    ) {
        val labelField = Label(label)
        add(labelField, 0, row)
        if (visibleProperty != null) {
            // Tying managed to visible makes a hidden caption give up its layout space, so hidden
            // rows collapse instead of leaving a gap.
            labelField.managedProperty().bind(labelField.visibleProperty())
            labelField.visibleProperty().bind(visibleProperty)
        }
        val field = TextField(text)
        // Fires on every edit, so setText sees each intermediate text. The initial text is set in
        // the constructor and does not trigger it.
        field.textProperty().addListener { _, _, newValue -> setText(newValue) }
        setMargin(field, Insets(2.0))
        if (visibleProperty != null) {
            field.managedProperty().bind(field.visibleProperty())
            field.visibleProperty().bind(visibleProperty)
        }
        add(field, 1, row)
        row++
    }

    /**
     * Creates a label and a region (e.g. text-field) in the view.
     */
    fun addLabeledEntry(label: String, region: Region) {
        add(Label(label), 0, row)
        setMargin(region, Insets(2.0))
        add(region, 1, row)
        row++
    }

    /**
     * Creates a label in bold type in the first column.
     */
    fun addBoldHeader(label: String) {
        val boldLabel = Label(label)
        boldLabel.styleClass.add("contactaddressheader")
        add(boldLabel, 0, row)
        row++;
    }

    /**
     * Creates a label and a text area in the view.
     */
    fun addLabeledTextAreaEntry(label: String, text: String?, setText: (String) -> Unit) {
        addLabeledTextAreaEntry(label, null, text, setText)
    }

    /**
     * Creates a label and a text area in the view, optionally wrapping
     * the given text area.
     */
    fun addLabeledTextAreaEntry(
        label: String,
        visibleProperty: BooleanProperty?,
        text: String?,
        setText: (String) -> Unit,
        textArea: TextArea? = null
    ) {
        addLabeledTextAreaEntry(label, visibleProperty, text, setText, textArea, null)
    }

    /**
     * Creates a label and a text area in the view, where both
     * are hidden or visible depending on a bound property.
     */
    fun addLabeledTextAreaEntry(
        label: String,
        visible: BooleanProperty?,
        text: String?,
        setText: (String) -> Unit,
        replace: TextArea? = null,
        locate: Locatable? = null
    ) {
        val labelField = Label(label)
        add(labelField, 0, row)
        if (visible != null) {
            labelField.managedProperty().bind(labelField.visibleProperty())
            labelField.visibleProperty().bind(visible)
        }
        val field =
            if (replace != null) ResizableTextArea(
                replace,
                false,
                false,
                locate
            ) else ResizableTextArea(text, locate)
        field.textProperty().addListener { _, _, newValue -> setText(newValue) }
        setMargin(field, Insets(2.0))
        // Keeps the text area from collapsing below 60 px when the grid shrinks.
        field.minHeight = 60.0
        if (visible != null) {
            field.managedProperty().bind(field.visibleProperty())
            field.visibleProperty().bind(visible)
        }
        add(field, 1, row)
        row++
    }

    /**
     * Creates a label and a text field with date-picker in the view.
     */
    fun addLabeledDateEntry(label: String, text: String?, format: String, setText: (String) -> Unit) {
        add(Label(label), 0, row)
        val field = DatePicker()
        // parse the date
        field.value = CalendarDateParser.parseDate(calendarData, text)
        // The display converter and the focus listener must both use this formatter, because the
        // typed editor text is parsed with it. The focus listener runs on both gaining and losing
        // focus. A cleared date is passed on as an empty string.
        val formatter = DateUtils.dateFormatter()
        field.converter = DateFormatStringConverter(formatter)
        // ensures to return the original format again
        field.valueProperty().addListener { _, _, newValue ->
            setText(newValue?.format(DateTimeFormatter.ofPattern(format)) ?: "")
        }
        // also takes over the text typed into the editor when the focus changes
        field.focusedProperty().addListener { _, _, _ ->
            try {
                setText(LocalDate.parse(field.editor.text, formatter).format(DateTimeFormatter.ofPattern(format)))
            } catch (e: DateTimeParseException) {
                // empty or incomplete input is not taken over; a cleared date reaches setText
                // through the value listener above
            }
        }
        setMargin(field, Insets(2.0))
        add(field, 1, row)
        row++
    }

    /**
     * Creates a label and a ComboBox in the view.
     * <code>text</code> is selected.
     */
    fun addLabeledEntry(
        label: String,
        text: String?,
        availableOptions: Set<String>,
        textForOption: (String) -> String?,
        setText: (String) -> Unit,
        editable: Boolean = false,
        otherLabel: String? = null,
        otherText: String? = null,
        setOtherText: ((String) -> Unit)? = null,
        visibleProperty: BooleanProperty? = null
    ) {
        // determine which option is selected...
        val currentText = text ?: otherLabel;
        // Maps the displayed text back to its option. If two options share a text, associateBy
        // keeps the last one.
        val valuesToNames = availableOptions.associateBy { textForOption(it) }
        val labelField = Label(label)
        add(labelField, 0, row)
        if (visibleProperty != null) {
            labelField.managedProperty().bind(labelField.visibleProperty())
            labelField.visibleProperty().bind(visibleProperty)
        }
        val comboBoxField = ComboBox(ObservableListWrapper(availableOptions.toList()))
        // an 'other' option needs free text input...
        val hasOtherOption = otherLabel != null
        comboBoxField.isEditable = editable || hasOtherOption
        // When the 'other' option is current, the box shows its free text, not its label. For
        // example, text null, otherLabel "Other" and otherText "Custom" show "Custom".
        if (hasOtherOption && (currentText == otherLabel)) {
            comboBoxField.value = otherText
        } else {
            comboBoxField.value = currentText
        }
        // Resolution order: first a displayed text, then a raw option, otherwise anything typed is
        // stored as 'other' plus the free text. otherLabel is non-null whenever hasOtherOption is
        // true.
        comboBoxField.valueProperty().addListener { _, _, newValue ->
            if (hasOtherOption) {
                // map a displayed text back to its option...
                val changedName = valuesToNames[newValue]
                if (changedName != null) {
                    setText(changedName)
                } else {
                    if (availableOptions.contains(newValue)) {
                        setText(newValue)
                    } else {
                        setText(otherLabel!!)
                        setOtherText?.invoke(newValue)
                    }
                }
            } else {
                setText(newValue);
            }

        }
        // define layout
        comboBoxField.setCellFactory { _ ->
            object : ListCell<String>() {
                // Cells are reused, so empty cells must clear their text or stale labels remain.
                override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)
                    this.text = if (empty) {
                        null
                    } else {
                        item?.let { textForOption(it) }
                    }
                }
            }
        }
        // example item -> label x
        comboBoxField.converter = MappingStringConverter(availableOptions, textForOption)
        // The HBox gets a 5 px spacing and unbounded max width so that it can fill column 1.
        val hBox = HBox(5.0, comboBoxField)
        hBox.maxWidth = Double.MAX_VALUE
        setMargin(hBox, Insets(2.0))
        hBox.alignment = Pos.BASELINE_LEFT
        if (visibleProperty != null) {
            hBox.managedProperty().bind(hBox.visibleProperty())
            hBox.visibleProperty().bind(visibleProperty)
        }
        add(hBox, 1, row)
        setHgrow(hBox, Priority.ALWAYS)
        row++;
    }

    /**
     * Creates a checkbox with its description; the label column
     * stays empty.
     */
    fun <T> addLabeledEntry(
        label: String,
        value: Boolean,
        selectedFromGroup: SimpleObjectProperty<T>?,
        groupEntry: T,
        setValue: (Boolean) -> Unit
    ) {
        add(Label(), 0, row)
        val checkBoxField = CheckBox(label)
        checkBoxField.isSelected = value
        // Checking sets the group's selection. Unchecking leaves the group value unchanged.
        checkBoxField.selectedProperty().addListener { _, _, newValue ->
            setValue(newValue)
            // if checked, this entry becomes the selection of the group...
            if (newValue && selectedFromGroup != null) {
                selectedFromGroup.set(groupEntry)
            }
        }
        setMargin(checkBoxField, Insets(2.0))
        add(checkBoxField, 1, row)
        if (selectedFromGroup != null) {
            // Selecting another group entry unchecks this box, which also calls setValue(false).
            // Re-setting this entry's own value leaves the box checked and fires no event.
            selectedFromGroup.addListener { _, _, newValue ->
                checkBoxField.isSelected = newValue == groupEntry
            }
        }
        row++
    }

}
