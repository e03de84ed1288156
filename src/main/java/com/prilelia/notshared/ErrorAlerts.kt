/*
 * Shows a modal error alert on the JavaFX thread, titled from the resource bundle and picturing
 * the failed event, then hands that event to the actions manager once the user closes the alert.
 */
package com.prilelia.notshared

import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.view.SearchAgendaViewTextEventView
import javafx.application.Platform
import javafx.scene.control.Alert

object ErrorAlerts {
	@JvmStatic
	fun showError(event: Event, s: String?, programSettings: ProgramContext) {
		// runLater lets callers on any thread report an error, because the alert is then built and
		// shown on the FX application thread.
		Platform.runLater { showErrorAlert(programSettings, s, event) }
	}

	private fun showErrorAlert(programSettings: ProgramContext, s: String?, event: Event) {
		val alert = Alert(Alert.AlertType.ERROR)
		alert.title = programSettings.bundle.getString("error")
		alert.contentText = s
		alert.graphic = SearchAgendaViewTextEventView(event as SimpleEvent, programSettings.calendarActionsManager, null, null, null, programSettings as ProgramSettings)
		alert.showAndWait()
		(programSettings as ProgramSettings).actionsManager.handleEvent(event as SimpleEvent)
	}
}
