/*
 * Debounces typing in a text field: each text change restarts a pause, and only when it runs out
 * is the provider asked for matches. The matches fill a list shown in an auto-hiding popup under
 * the field. A mouse click or Enter in the list hides the popup and fires onSuggestionSelected
 * with the selected item.
 */
package com.prilelia.desktop.view

import javafx.animation.PauseTransition
import javafx.event.EventHandler
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.scene.control.cell.TextFieldListCell
import javafx.scene.input.KeyCode
import javafx.stage.Popup
import javafx.util.Duration
import javafx.util.StringConverter

/**
 * Lists the suggestions the provider gives for the typed text below the field, delayMillis after
 * the last change; choosing one fires onSuggestionSelected with a SuggestionItem.
 */
class SuggestionPopup<T>(
    private val textField: TextField,
    private val provider: (String) -> Collection<T>,
    converter: StringConverter<T>
) {
    var delayMillis: Double = 250.0
    var onSuggestionSelected: EventHandler<SuggestionItem>? = null

    private val popup = Popup()
    private val list = ListView<T>()
    private val delay = PauseTransition()

    init {
        popup.isAutoHide = true
        popup.content.add(list)
        list.prefHeight = 200.0
        list.setCellFactory { TextFieldListCell<T>(converter) }
        list.setOnMouseClicked { choose() }
        list.setOnKeyPressed { if (it.code == KeyCode.ENTER) choose() }
        delay.setOnFinished { show() }
        // delayMillis is read on every change, so a new value applies from the next keystroke;
        // e.g. three keys 100 ms apart with 250 give one lookup 250 ms after the last key.
        textField.textProperty().addListener { _, _, _ ->
            delay.duration = Duration.millis(delayMillis)
            delay.playFromStart()
        }
    }

    private fun show() {
        val text = textField.text ?: ""
        val results = if (text.isBlank()) emptyList() else provider(text)
        val bounds = textField.localToScreen(textField.boundsInLocal)
        // Also hides when the field has no screen position, such as when it is not in a shown
        // window.
        if (results.isEmpty() || bounds == null) {
            popup.hide()
            return
        }
        list.items.setAll(results)
        popup.show(textField, bounds.minX, bounds.maxY)
    }

    private fun choose() {
        val item = list.selectionModel.selectedItem ?: return
        popup.hide()
        onSuggestionSelected?.handle(SuggestionItem(item))
    }
}
