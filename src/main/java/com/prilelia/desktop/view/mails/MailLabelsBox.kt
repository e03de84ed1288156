package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.stage.Window

/**
 * Box showing the labels of a mail.
 */
class MailLabelsBox(
    labels: List<MailLabel>,
    private val mailMessage: MailMessage?,
    private val hBox: HBox,
    private val currentLabel: MailLabel?,
    private val programSettings: ViewContext,
    initialBinding: Boolean
) {
    /**
     * Actual labels shown here.
     */
    private val labels: List<MailLabel> = labels

    /**
     * Create labels box.
     */
    init {
        // Clearing first means building a new box for the same HBox replaces the labels instead of
        // adding to them.
        hBox.children.clear()
        for (label in labels) {
            // The label currently being viewed and the all-mails folder are never shown.
            if (label != currentLabel && !label.isAllMailsFolder()) {
                val labelComponent = Label(label.name)
                labelComponent.styleClass += "email-label"

                if (initialBinding) {
                    // Only lay out the label while it is visible
                    labelComponent.managedProperty().bind(labelComponent.visibleProperty())
                    // Without initialBinding the labels stay visible regardless of their hidden
                    // flag.
                    labelComponent.visibleProperty().bind(label._hiddenProperty.not())
                }

                hBox.children.add(labelComponent)
            }
        }

        // Clicking the box opens the label chooser
        hBox.setOnMouseClicked(MailLabelsClickHandler(this))
    }

    /**
     * Show the label chooser for the shown mail.
     */
    fun showLabelMenu() {
        // With no message the click does nothing.
        if (mailMessage != null) {
            val window: Window = hBox.scene.window
            MailLabelUtils.showLabelContextMenu(window, programSettings, listOf(mailMessage))
        }
    }
}
