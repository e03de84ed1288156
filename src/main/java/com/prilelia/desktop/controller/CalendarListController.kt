/*
 * Controller for the calendar list. Once it is given a ViewContext, it shows only calendars that
 * are visible and whose account is visible, and draws each one with a CalendarCheckBoxCell.
 * Closing the list hides its window.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.collections.transformation.FilteredList
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.ListView
import javafx.util.Callback

class CalendarListController : ProgramSettingsAware2, Initializable {

	@FXML
	lateinit var listViewCalendars: ListView<Calendar>

	private val programSettingsHolder = ProgramSettingsHolder()

	override fun initialize(location: URL?, resources: ResourceBundle?) {

	}

	override fun setProgramSettings(programSettings: ViewContext) {
		val filter = { calendar: Calendar? -> isVisibleInSettings(programSettings, calendar) }

		// FilteredList is a live view of the settings' calendar list, so adding or removing items
		// in that list changes the view without rebuilding it.
		listViewCalendars.items = FilteredList(programSettings.settings.getCalendars(), filter)
		listViewCalendars.cellFactory = Callback { CalendarCheckBoxCell() }

	}

	/**
	 * A null calendar counts as hidden, and because && short-circuits, the account is looked up
	 * only for a non-null, visible calendar.
	 */
	private fun isVisibleInSettings(programSettings: ViewContext, calendar: Calendar?): Boolean {
		return (calendar?.isVisible ?: false) &&
				programSettings.settings.getAccount(calendar).isVisible
	}

	fun onClose(actionEvent: ActionEvent) {
		listViewCalendars.scene.window.hide()
	}

	fun getProgramSettings(): ViewContext {
		return programSettingsHolder.programSettings
	}
}
