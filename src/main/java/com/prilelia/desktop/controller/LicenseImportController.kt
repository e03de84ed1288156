/*
 * Controller for a license import dialog that shows a license name and imports it on confirmation.
 * The caller must set accountID, license and the program settings before onImport runs, because
 * lateinit fields throw if read unset. Importing stores the account ID as a property, asks the
 * actions manager to refresh the license, and opens a second dialog showing the license's display
 * name. It then hides its own window. Closing hides the window without storing anything.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.network.calengooserver.LicenseInfo
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label

class LicenseImportController : ProgramSettingsAware2, Initializable {
	@FXML
	lateinit var labelLicenseName: Label
	
	private val settingsHolder = ProgramSettingsHolder()
	lateinit var accountID: String
	lateinit var license: LicenseInfo
	
	override fun initialize(location: URL?, resources: ResourceBundle?) {
	}

	fun setName(name: String) {
		labelLicenseName.text = name
	}
	
	fun onImport(e: ActionEvent) {
		// The account ID is stored under the "cgsaccid" key before the refresh is requested.
		PropertyUtils.setProperty("cgsaccid", accountID)
		getProgramSettings().actionsManager.refreshLicense()
		DialogUtils.openDialog(getProgramSettings().bundle.getString("importlicense"), "/com/prilelia/desktop/controller/licenseimported.fxml", getProgramSettings(), 
				beforeShowHandler = { controller: LicenseImportedController ->
					controller.setName(license.displayName)
				}, shouldBlock = true)
		// This runs after openDialog returns, so the import dialog closes only after the
		// confirmation dialog has been opened.
		labelLicenseName.scene.window.hide()
	}
	
	fun onClose(e: ActionEvent) {
		labelLicenseName.scene.window.hide()
	}
	
	override fun setProgramSettings(programSettings: ViewContext) {
		// The context is kept in a ProgramSettingsHolder, and getProgramSettings reads it back
		// from there.
		this.settingsHolder.programSettings = programSettings
	}

	fun getProgramSettings(): ViewContext {
		return this.settingsHolder.programSettings
	}
}
