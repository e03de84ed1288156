/*
 * Creates a new PriorityCell for each cell a priority list view requests, and gives every cell the
 * same resource bundle passed at construction.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.mails.EmailPriority
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback
import java.util.ResourceBundle

class PriorityCellFactory(private val bundle: ResourceBundle) : Callback<ListView<EmailPriority>, ListCell<EmailPriority>> {

	override fun call(param: ListView<EmailPriority>): ListCell<EmailPriority> {
		return PriorityCell(this.bundle)
	}

}
