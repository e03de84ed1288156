/*
 * Builds a row of 20-pixel colour swatches for choosing an event's colour or label in the event
 * editor, plus a "…" button that opens a pop-over with the overflow. The selection lives in two
 * fields, a colour code and a label id. Every swatch handler funnels through applySelection, which
 * stores them, rebuilds the swatches so the checked state follows, hides the pop-over and notifies
 * the editor callback. Calendars that support labels show the default swatch and up to 24 labels,
 * while others show the default swatch and the account's background colour palette. setCalendar
 * and setCalendarMainColor let the editor refresh the row when the event's calendar changes.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ColorEntryCache
import com.prilelia.desktop.model.GoogleColorNames
import com.prilelia.desktop.model.LabelCache
import com.prilelia.desktop.model.LegacyColors
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.GoogleEventLabel
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.view.SelectableColorToggleButton
import java.util.ResourceBundle
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.ScrollPane
import javafx.scene.control.Tooltip
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.paint.Color
import kotlin.math.max
import kotlin.math.min
import org.controlsfx.control.PopOver

/**
 * The callback is invoked with false when a selection differs from the baseline held in the two
 * inCalendarViewsVisible fields, or on every selection while triggerAllChanges is set.
 */
class HBoxCalendarEventColors(
    val updateCurrentlyEditedEvent: (Boolean) -> Unit,
    private var calendar: Calendar,
    event: SimpleEvent,
    private val resources: ResourceBundle,
) : HBox(5.0) {

    private val labelsPane = FlowPane(5.0, 5.0)
    private val moreButton = Button("…")
    private var popOver: PopOver? = null

    /**
     * Default means a null colour code and a null or empty label id; selecting a label always
     * clears the colour code.
     */
    var selectedEventColor: String? = event.eventColorIndex
        private set
    var selectedEventLabelId: String? = event.eventLabelId
        private set
    /**
     * Baseline the owner sets to what calendar views currently show; applySelection compares
     * against it to decide whether to notify.
     */
    var inCalendarViewsVisibleEventColor: String? = null
    var inCalendarViewsVisibleEventLabelId: String? = null
    var triggerAllChanges = false

    init {
        alignment = Pos.CENTER_LEFT
        labelsPane.alignment = Pos.CENTER_LEFT
        labelsPane.prefWrapLength = 625.0
        moreButton.setOnAction { showMorePopOver() }
        moreButton.minWidth = 28.0
        moreButton.maxWidth = 28.0
        children.setAll(labelsPane, moreButton)
        rebuildButtons()
    }

    /**
     * Recreates every swatch from the current calendar and selection; the default swatch is always
     * added first, which setCalendarMainColor relies on.
     */
    private fun rebuildButtons() {
        labelsPane.children.clear()
        labelsPane.children.add(
            createColorButton(calendar.colorInt).also {
                it.tooltip = Tooltip(calendar.displayTitle)
                it.isChecked = selectedEventColor == null && selectedEventLabelId.isNullOrEmpty()
                it.setOnAction { onDefaultSelected() }
            }
        )

        val showMoreButton: Boolean
        if (calendar.isEventLabelsSupported) {
            val labels = LabelCache.getInstance().getLabels(calendar.pk)
            labels.take(24).forEach { label -> labelsPane.children.add(createLabelButton(label)) }
            // The more button appears when labels overflow the 24 inline slots or when a colour
            // code is still set, since that colour is only offered in the pop-over. Example: 30
            // labels put 24 here and 6 in the pop-over.
            showMoreButton = labels.size > 24 || !selectedEventColor.isNullOrBlank()
        } else {
            addColorButtons(labelsPane)
            showMoreButton = false
        }
        // Clearing isManaged as well as isVisible also removes the button's space from the layout.
        moreButton.isManaged = showMoreButton
        moreButton.isVisible = showMoreButton
    }

    private fun addColorButtons(targetPane: FlowPane) {
        val colorMap = ColorEntryCache.getInstance().getBackgroundColors(calendar.fkAccount)
        colorMap.keys.sortedWith(ComparatorWrapper(ColorKeyComparator())).forEach { code ->
            colorMap[code]?.let { color ->
                targetPane.children.add(
                    createColorButton(color).also {
                        it.tooltip = Tooltip("#${DialogUtils.toHex(color)}")
                        // Checked only when the label id is null, not merely empty, and the code
                        // matches.
                        it.isChecked = selectedEventLabelId == null && selectedEventColor == code
                        it.setOnAction { onColorSelected(code) }
                    }
                )
            }
        }
    }

    private fun createLabelButton(label: GoogleEventLabel): SelectableColorToggleButton {
        val displayedColor = LegacyColors.getDisplayColor(label)
        val googleHex = "#${DialogUtils.toHex(label.backgroundColor)}"
        val displayedHex = "#${DialogUtils.toHex(displayedColor)}"
        val labelName = GoogleColorNames.getDisplayName(label, resources) ?: googleHex
        // With no label id set, a selected colour code is mapped to a label id via LegacyColors,
        // so the matching label still shows as checked.
        val labelId = selectedEventLabelId ?: selectedEventColor?.let { LegacyColors.getLegacyLabelId(calendar.pk, it) }
        return createColorButton(displayedColor).also {
            // One hex is shown when the displayed colour matches backgroundColor
            // case-insensitively (e.g. #ff0000 and #FF0000); otherwise both are shown.
            it.tooltip = Tooltip(
                if (googleHex.equals(displayedHex, ignoreCase = true)) {
                    "$labelName ($googleHex)"
                } else {
                    "$labelName (Google $googleHex, displayed $displayedHex)"
                }
            )
            it.isChecked = labelId == label.labelId
            it.setOnAction { onLabelSelected(label) }
        }
    }

    private fun showMorePopOver() {
        // Any open pop-over is hidden first, so only one is shown at a time.
        popOver?.hide()
        val morePane = FlowPane(8.0, 8.0).apply {
            padding = Insets(10.0)
            prefWrapLength = 280.0
        }
        if (!calendar.isEventLabelsSupported) {
            return
        }

        if (!selectedEventColor.isNullOrBlank()) {
            // The current colour code gets its own swatch, drawn in its legacy colour and checked
            // while no label id is set; choosing it keeps the code and clears the label.
            ColorEntryCache.getInstance().getForegroundEntry(calendar.fkAccount, selectedEventColor)?.let { colorEntry ->
                morePane.children.add(
                    createColorButton(LegacyColors.getLegacyColor(calendar.pk, selectedEventColor)).also {
                        it.tooltip = Tooltip("#${DialogUtils.toHex(colorEntry.backgroundcolor)}")
                        it.isChecked = selectedEventLabelId == null
                        it.setOnAction { onCalendarColorSelected() }
                    }
                )
            }
        }
        // Only the labels beyond the 24 already shown inline.
        LabelCache.getInstance().getLabels(calendar.pk).drop(24).forEach { label ->
            morePane.children.add(createLabelButton(label))
        }

        val scrollPane = ScrollPane(morePane).apply {
            isFitToWidth = true
            prefViewportWidth = 310.0
            // Clamps the viewport to the content's preferred height at 310 wide, kept between 55
            // and 260: a preferred height of 400 gives 260, and one of 30 gives 55.
            prefViewportHeight = min(260.0, max(55.0, morePane.prefHeight(310.0)))
            maxHeight = 280.0
        }
        // If the control is not yet in a window, nothing is shown.
        val window = scene?.window ?: return

        popOver = DialogUtils.createPopOver(scrollPane, moreButton, window).apply {
            isAnimated = false
            isDetachable = false
            isHideOnEscape = true
            show(moreButton)
        }
    }

    /**
     * For the same calendar (matched by pk), only the object is swapped and the swatches rebuilt,
     * keeping the selection.
     */
    fun setCalendar(newCalendar: Calendar) {
        if (newCalendar.pk == calendar.pk) {
            calendar = newCalendar
            rebuildButtons()
            return
        }

        // A selected label is looked up in the old calendar before switching, then remapped in the
        // new one by id, else by background colour and name. If neither matches, the label id
        // becomes empty. Either way the colour code is cleared. With no label selected, the colour
        // code is kept as is.
        val selectedLabel = if (selectedEventLabelId.isNullOrBlank()) null else {
            LabelCache.getInstance().getLabelById(calendar.pk, selectedEventLabelId)
        }
        calendar = newCalendar
        selectedLabel?.let { label ->
            val remappedLabel = LabelCache.getInstance().getLabelById(newCalendar.pk, label.labelId)
                ?: LabelCache.getInstance().findLabel(newCalendar.pk, label.backgroundColor, label.name)
            selectedEventLabelId = remappedLabel?.labelId ?: ""
            selectedEventColor = null
        }
        rebuildButtons()
    }

    /**
     * Recolours the default swatch only while the default is selected; otherwise it leaves
     * everything unchanged.
     */
    fun setCalendarMainColor(color: Int) {
        if (selectedEventColor != null || !selectedEventLabelId.isNullOrEmpty()) {
            return
        }
        val defaultButton = labelsPane.children.firstOrNull() as? SelectableColorToggleButton ?: return
        defaultButton.setMyStyle("-fx-background-color: #${DialogUtils.toHex(color)}")
        defaultButton.isChecked = true
    }

    private fun onDefaultSelected() {
        // Keeps the null/empty distinction: an event that had a label id ends with an empty
        // string, and one that never had one stays null. Both render as default.
        applySelection(null, if (selectedEventLabelId == null) null else "")
    }

    private fun onCalendarColorSelected() {
        applySelection(selectedEventColor, null)
    }

    private fun onColorSelected(colorCode: String) {
        applySelection(colorCode, null)
    }

    private fun onLabelSelected(label: GoogleEventLabel) {
        applySelection(null, label.labelId)
    }

    /**
     * State is set first, then the swatches are rebuilt so their checks reflect it, then the
     * pop-over is hidden, then the baseline is compared. Example: with baseline colour "5" and
     * label null, choosing colour "5" again does not notify unless triggerAllChanges is set.
     */
    private fun applySelection(colorCode: String?, labelId: String?) {
        selectedEventColor = colorCode
        selectedEventLabelId = labelId
        rebuildButtons()
        popOver?.hide()
        val changed = selectedEventColor != inCalendarViewsVisibleEventColor
            || selectedEventLabelId != inCalendarViewsVisibleEventLabelId
        if (changed || triggerAllChanges) {
            updateCurrentlyEditedEvent(false)
        }
    }

    private fun createColorButton(color: Int): SelectableColorToggleButton =
        SelectableColorToggleButton().apply {
            minWidth = 20.0
            minHeight = 20.0
            maxWidth = 20.0
            maxHeight = 20.0
            setMyStyle("-fx-background-color: #${DialogUtils.toHex(color)}")
            textFill = Color.WHITE
        }

    companion object
}
