/*
 * Imports a license from a link that carries an account query parameter. The link field is filled
 * from the clipboard when possible, the account id is sent to the license server, and an accepted
 * license is stored and then announced in a confirmation dialog. The window closes on success or
 * on cancel.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.network.calengooserver.LicenseServerManager
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.security.cert.CertificateException
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.TextField
import javafx.scene.input.Clipboard
import org.apache.commons.lang.StringUtils

class ImportLicenseController: ProgramSettingsAware2, Initializable {
    private val settings = ProgramSettingsHolder()

    @FXML
    lateinit var textFieldLicenseLink: TextField

    lateinit var resources : ResourceBundle

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // The bundle is required because onImport reads its messages; clipboard text is taken only
        // when it contains account=.
        this.resources = resources!!

        if(Clipboard.getSystemClipboard().hasString()) {
            val string = Clipboard.getSystemClipboard().string
            string?.takeIf { it.contains("account=") }?.let {
                textFieldLicenseLink.text = it
            }
        }
    }

    fun onImport(e : ActionEvent) {
        // For a link ending in ?account=abc&x=1 this yields abc; text without a ? leaves an empty
        // query string.
        val accountId =
        StringFormatter.parseQuery(StringUtils.substringAfter(textFieldLicenseLink.text, "?"))["account"]
        try {
            val licenseInfo = LicenseServerManager.requestLicense(accountId)
            // Only these two states count as a license, and any other state reports the link as
            // wrong. On success the window is hidden, the id is stored and the change is
            // signalled, all before the confirmation dialog opens with the license's display name.
            if(licenseInfo.licenseState == LicenseServerManager.LicenseState.LICENSE_BUT_UPDATES_EXPIRED ||
                licenseInfo.licenseState == LicenseServerManager.LicenseState.LICENSE_WITH_UPDATES) {
                textFieldLicenseLink.scene.window.hide()
                PropertyUtils.setProperty("cgsaccid", accountId)
                getProgramSettings().actionsManager.onLicenseChanged()
                DialogUtils.openDialog(
                    resources.getString("importlicense"),
                    "/com/prilelia/desktop/controller/licenseimported.fxml",
                    getProgramSettings(),
                    { licenseImportedController: LicenseImportedController -> licenseImportedController.name = licenseInfo.displayName },
                    true
                )
            } else {
                DialogUtils.showError("Incorrect URL")
            }
        } catch (e: CertificateException) {
            DialogUtils.showError("${resources.getString("licenseserrorcertificate")} ($e)")
        }
    }

    fun onCancel(e: ActionEvent) {
        textFieldLicenseLink.scene.window.hide()
    }
    override fun setProgramSettings(programSettings: ViewContext) {
        this.settings.programSettings = programSettings
    }

    fun getProgramSettings(): ViewContext {
        return this.settings.programSettings
    }
}
