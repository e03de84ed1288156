/*
 * Wires a text field to a popup list of search results. Every text change restarts a 500 ms pause,
 * so the search function runs only once typing stops. Its results replace the list's items, and
 * the popup opens under the field. Choosing an item by click or Enter hides the popup and passes
 * the item to the listener given to setSelectionListener.
 */
package com.prilelia.desktop.view

import javafx.animation.PauseTransition
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.stage.Popup
import javafx.util.Duration
import javafx.util.StringConverter

/**
 * Suggests contacts while text is typed into the field: half a second after the last key the
 * search runs and its results are listed below the field; choosing one tells the selection
 * listener.
 */
class ContactSearchSinkBuilder<T>(
    private val textField: TextField,
    private val search: (ContactQuery<T>) -> Collection<T>,
    private val converter: StringConverter<T>
) {
    private val popup = Popup()
    private val list = ListView<T>()
    private val delay = PauseTransition(Duration.millis(500.0))
    private var selectionListener: ((SuggestionSelection) -> Unit)? = null
    /**
     * True while the selection listener runs, so text it writes into the field does not start
     * another search.
     */
    private var choosing = false

    init {
        // Auto-hide closes the popup on a click outside it.
        popup.isAutoHide = true
        popup.content.add(list)
        list.prefHeight = 200.0
        list.setCellFactory { javafx.scene.control.cell.TextFieldListCell<T>(converter) }
        list.setOnMouseClicked { choose() }
        list.setOnKeyPressed { if (it.code == KeyCode.ENTER) choose() }
        delay.setOnFinished { showSuggestions() }
        textField.textProperty().addListener { _, _, _ ->
            if (!choosing) {
                delay.playFromStart()
            }
        }
    }

    fun setPopupWidth(width: Double) {
        list.prefWidth = width
    }

    fun setSelectionListener(listener: (SuggestionSelection) -> Unit) {
        selectionListener = listener
    }

    private fun showSuggestions() {
        val text = textField.text ?: ""
        val results = if (text.isBlank()) emptyList() else search(ContactQuery(text))
        // Blank text or an empty result hides the popup. So does a field that is no longer in a
        // scene, since there is nowhere to show the popup.
        if (results.isEmpty() || textField.scene == null) {
            popup.hide()
            return
        }
        list.items.setAll(results)
        val bounds = textField.localToScreen(textField.boundsInLocal) ?: return
        // The popup's top-left corner goes to the field's bottom-left corner in screen
        // coordinates.
        popup.show(textField, bounds.minX, bounds.maxY)
    }

    private fun choose() {
        val item = list.selectionModel.selectedItem ?: return
        popup.hide()
        choosing = true
        // The finally block resets the flag even if the listener throws.
        try {
            selectionListener?.invoke(SuggestionSelection(item))
        } finally {
            choosing = false
        }
    }
}
