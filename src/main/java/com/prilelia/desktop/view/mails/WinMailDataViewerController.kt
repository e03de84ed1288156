/*
 * Shows the attachments packed inside a TNEF (winmail.dat) payload. setData parses the bytes with
 * Apache POI's HMEFMessage, converts each embedded attachment to a MailAttachment and fills the
 * FXML-injected list. It then attaches the shared attachment-list handling. Program settings must
 * be set before setData, because setData reads them.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.collections.FXCollections
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.ListView
import org.apache.poi.hmef.HMEFMessage
import org.apache.poi.hmef.attribute.MAPIStringAttribute
import org.apache.poi.hsmf.datatypes.MAPIProperty

class WinMailDataViewerController: ProgramSettingsAware2, Initializable {

    /**
     * Holds the ViewContext given through setProgramSettings and returns it from
     * getProgramSettings.
     */
    private val programSettingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var listViewAttachments: ListView<MailAttachment>

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    fun setData(data: ByteArray, attachment: MailAttachment) {
        // The attachment parameter is not used: everything comes from the parsed data bytes.
        val msg = HMEFMessage(data.inputStream())
        this.listViewAttachments.cellFactory = MailAttachmentCellFactory2(this)
        // The MIME type comes from the ATTACH_MIME_TAG attribute, defaulting to
        // "application/binary". The long file name fills the cid slot and the short file name
        // fills the filename slot.
        this.listViewAttachments.items = FXCollections.observableList(msg.attachments.map {
            MailAttachment((it.getMAPIAttribute(MAPIProperty.ATTACH_MIME_TAG)?.let {
                MAPIStringAttribute.getAsString(it)
            } ?: "application/binary"), false, it.longFilename, it.contents, it.filename) })
        // Editing is enabled (readOnly false), and selections are reported through a
        // MailAttachmentSelection built from this controller.
        AttachmentListHandler(this.listViewAttachments, this.getProgramSettings(), MailAttachmentSelection(this), false)
    }

    override fun setProgramSettings(programSettings: ViewContext) {
        this.programSettingsHolder.setProgramSettings(programSettings)
    }

    fun getProgramSettings(): ViewContext {
        return this.programSettingsHolder.getProgramSettings()
    }
}
