package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.view.ContactQuery
import javafx.animation.PauseTransition
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.geometry.Pos
import javafx.scene.control.ChoiceBox
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.stage.Popup
import javafx.util.Duration
import javafx.util.StringConverter

/**
 * A row of a contact selection control: a text field that suggests contacts while typing, the
 * attendance type where the control offers it, and (for entries) a remove button. Enter or a
 * picked suggestion in the input row adds an entry.
 */
class ContactRow<T2>(private val control: MultiContactSelectionControl<*, T2>, initialText: String, val liveUpdate: Boolean,
                     initialType: Attendee.RelationSubType?) : HBox(5.0) {

    val textField = TextField(initialText)
    val suggestions = ListView<T2>()
    val requiredType: ObjectProperty<Attendee.RelationSubType> = SimpleObjectProperty(initialType ?: Attendee.RelationSubType.REQUIRED)
    private val popup = Popup()
    private val delay = PauseTransition(Duration.millis(300.0))
    private var choosing = false

    init {
        alignment = Pos.CENTER_LEFT
        HBox.setHgrow(textField, Priority.ALWAYS)
        children.add(textField)
        if (control.requiredProperty?.get() == true) {
            val types = ChoiceBox(FXCollections.observableArrayList(*Attendee.RelationSubType.values()))
            types.converter = object : StringConverter<Attendee.RelationSubType>() {
                override fun toString(t: Attendee.RelationSubType?): String = t?.name?.lowercase()?.replaceFirstChar { it.uppercase() } ?: ""
                override fun fromString(s: String?): Attendee.RelationSubType? = null
            }
            types.valueProperty().bindBidirectional(requiredType)
            children.add(types)
        }
        if (liveUpdate) {
            children.add(Utils.createMinusButton { control.removeRow(this) })
        }
        suggestions.prefHeight = 180.0
        suggestions.prefWidth = 400.0
        suggestions.setCellFactory {
            object : ListCell<T2>() {
                override fun updateItem(item: T2?, empty: Boolean) {
                    super.updateItem(item, empty)
                    text = if (empty || item == null) null else control.converter.toString(item)
                }
            }
        }
        suggestions.setOnMouseClicked { choose() }
        suggestions.setOnKeyPressed { if (it.code == KeyCode.ENTER) choose() }
        popup.isAutoHide = true
        popup.content.add(suggestions)
        delay.setOnFinished { search() }
        textField.textProperty().addListener { _, _, _ ->
            if (!choosing && textField.isFocused) {
                delay.playFromStart()
            }
        }
        textField.setOnKeyPressed {
            if (it.code == KeyCode.ENTER && !liveUpdate) {
                control.commitInputRow()
            } else if (it.code == KeyCode.DOWN && popup.isShowing) {
                suggestions.requestFocus()
                suggestions.selectionModel.selectFirst()
            }
        }
    }

    private fun search() {
        val text = textField.text ?: ""
        val found = if (text.isBlank()) emptyList() else control.contactSearchCallback.call(ContactQuery(text))
        if (found.isEmpty() || textField.scene == null) {
            popup.hide()
            return
        }
        suggestions.items.setAll(found)
        val bounds = textField.localToScreen(textField.boundsInLocal) ?: return
        popup.show(textField, bounds.minX, bounds.maxY)
    }

    private fun choose() {
        val item = suggestions.selectionModel.selectedItem ?: return
        popup.hide()
        choosing = true
        try {
            textField.text = control.converter.toString(item)
        } finally {
            choosing = false
        }
        control.selectedListener?.contactSelected(item)
        if (!liveUpdate) {
            control.commitInputRow()
        }
    }

    /** Empties the input row. */
    fun clear() {
        choosing = true
        try {
            textField.text = ""
            suggestions.selectionModel.clearSelection()
            requiredType.set(Attendee.RelationSubType.REQUIRED)
        } finally {
            choosing = false
        }
    }
}
