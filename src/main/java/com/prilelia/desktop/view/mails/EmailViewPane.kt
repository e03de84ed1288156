/*
 * Wraps an EmailView as a pane of the modular layout. The view follows the observable selected
 * mail handed in by the mail list, in default display mode. Its node name comes from the
 * "emailview" bundle key.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.BaseSettings
import com.prilelia.desktop.model.db.mails.MailMessageGroup
import com.prilelia.desktop.view.custom.ModuleBasePane
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.beans.value.ObservableValue
import javafx.scene.layout.AnchorPane

/**
 * The e-mail module of the layout: shows the mail chosen in the mail list.
 */
class EmailViewPane(context: ViewContext, baseSettings: BaseSettings?, selectedMail: ObservableValue<out MailMessageGroup?>) :
        ModuleBasePane(context, baseSettings) {

    val emailView = EmailView(context, selectedMail, EmailView.DisplayMode.DEFAULT, false)

    init {
        // Anchors on all four sides make the mail view fill the whole pane when it resizes.
        AnchorPane.setTopAnchor(emailView, 0.0)
        AnchorPane.setRightAnchor(emailView, 0.0)
        AnchorPane.setBottomAnchor(emailView, 0.0)
        AnchorPane.setLeftAnchor(emailView, 0.0)
        children.add(emailView)
    }

    override fun getSettingsString(): String? = null

    override fun getNodeName(viewContext: ViewContext): String = viewContext.bundle.getString("emailview")

    override fun getXMLFilename(): String? = null
}
