/*
 * Prepares a combo box for choosing a mail label by setting its items, cells, text and skin. With
 * more than one account, the items are the store's labels followed by the unified inbox label,
 * joined in one combined list. With a single account, the items are just the store's labels.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.CombinedObservableList
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailStore
import com.prilelia.desktop.view.edit.ComboBoxSkin
import com.sun.javafx.collections.ObservableListWrapper
import javafx.scene.control.ComboBox
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

object MailLabelComboSetup {

    fun setupComboLabel(comboLabel: ComboBox<MailLabel>) {
        if (MailStore.hasMultipleAccounts()) {
            val combined = CombinedObservableList<MailLabel>(true)
            combined.add(MailManager.store.labels.items)
            combined.add(ObservableListWrapper(listOf(MailManager.store.unifiedInboxLabel)))
            comboLabel.items = combined
        } else {
            comboLabel.items = MailManager.store.labels.items
        }
        comboLabel.cellFactory = Callback { createCell(it) }
        comboLabel.converter = MailLabelStringConverter()
        // The node updater reads the combo box's converter each time a node is drawn, and it gives
        // the unified inbox its own style class.
        comboLabel.skin = ComboBoxSkin(comboLabel, ComboLabelNodeUpdater(comboLabel))
    }

    private fun createCell(view: ListView<MailLabel>): ListCell<MailLabel> {
        val cell = ComboLabelCell()
        return cell
    }

}
