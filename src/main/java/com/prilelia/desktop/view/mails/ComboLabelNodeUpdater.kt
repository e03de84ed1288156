/*
 * Styles combo box nodes for mail labels: only a node that shows the store's unified inbox label
 * gets the "unified-inbox" class, and node text comes from the combo box's own converter.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.NodeUpdater
import javafx.scene.Node
import javafx.scene.control.ComboBox

class ComboLabelNodeUpdater(private val comboBox: ComboBox<MailLabel>) : NodeUpdater {

    override fun toString(o: Any?): String {
        return comboBox.converter.toString(o as MailLabel?)
    }

    override fun updateNode(node: Node, o: Any?) {
        val label = o as MailLabel?

        if (label == null) {
            // No label means no unified inbox, so the class is cleared and a reused node does not
            // keep it.
            DialogUtils.setStyleClass(false, "unified-inbox", node)

            return
        }
        DialogUtils.setStyleClass(label == MailManager.store.unifiedInboxLabel, "unified-inbox", node)
    }
}
