/*
 * Edits one mail account in a dialog: setProgramSettings must run first, because it builds the
 * signature editor that setMailAccount loads into through a non-null assertion. setMailAccount
 * copies the account's name, sender address, signature, archive folder, color and save-sent flag
 * into the controls. onSave writes them back, persists the account through MailManager's store,
 * notifies account listeners, refreshes sender addresses and closes the window. The archive folder
 * is different: it is saved as soon as the combo selection changes, whether or not Save or Cancel
 * is pressed later.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.FontSpec
import com.prilelia.desktop.view.mails.MailHtmlEditor
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.beans.value.ObservableValue
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.CheckBox
import javafx.scene.control.ColorPicker
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.text.FontWeight
import javafx.scene.web.HTMLEditor
import javax.mail.internet.InternetAddress

class EmailAccountSettingsController : ProgramSettingsAware2, Initializable {

    @FXML
    lateinit var textAreaSignature: HTMLEditor

    @FXML
    lateinit var tfAccountName: TextField

    @FXML
    lateinit var tfName: TextField

    @FXML
    lateinit var labelEmail: Label

    @FXML
    lateinit var hBoxArchiveFolder: HBox

    @FXML
    lateinit var comboArchiveFolder: ComboBox<MailLabel>

    @FXML
    lateinit var colorPickerAccount: ColorPicker

    @FXML
    lateinit var checkSaveSent: CheckBox

    var mProgramSettings: ViewContext? = null
    /**
     * The editor wraps the FXML-injected textAreaSignature, so this must be called after FXML
     * loading, with a 10-point normal Roboto default font.
     */
    override fun setProgramSettings(programSettings: ViewContext) {
        this.mProgramSettings = programSettings
        signatureEditor = MailHtmlEditor(
            textAreaSignature, FontSpec(
                10, FontWeight.NORMAL, "Roboto"
            ), programSettings, false
        )
    }
    private lateinit var mailAccount: MailAccount
    private var signatureEditor: MailHtmlEditor? = null

    /**
     * Throws NullPointerException if read before setProgramSettings has been called.
     */
    val programSettings: ViewContext
        get() = mProgramSettings!!

    override fun initialize(location: URL, resources: ResourceBundle) {
    }

    fun onCancel() {
        // Closes without writing back the fields, but an archive folder change has already been
        // stored by onArchiveFolderChanged.
        this.textAreaSignature.scene.window.hide()
    }

    fun onSave() {
        val html = this.signatureEditor!!.html
        val doc = MailUtils.parseHtmlDocument(html)
        mailAccount.name = tfAccountName.text
        val addresses = InternetAddress.parse(mailAccount.emailaddress)
        var address = ""
        if (addresses.isNotEmpty()) {
            address = addresses[0].address
        }
        mailAccount.emailaddress = InternetAddress(address, tfName.text).toUnicodeString()
        // Only the inner HTML of the body is kept, with newlines removed and leading or trailing
        // characters up to space, including control characters, trimmed.
        val raw = doc.body().html()
        val sig = raw.replace("\n", "")
        mailAccount.signature = sig.trim { it <= ' ' }
        mailAccount.color = DialogUtils.colorToInt(colorPickerAccount.value)
        mailAccount.isSaveSentMails = checkSaveSent.isSelected
        MailManager.store.accounts.save(mailAccount)
        // Listeners are notified only after the account has been persisted.
        MailManager.store.accountsChangedNotifier.update()
        MailManager.store.senderAddresses.refresh()

        this.textAreaSignature.scene.window.hide()
    }

    fun setMailAccount(mailAccount: MailAccount) {
        this.mailAccount = mailAccount
        tfAccountName.text = mailAccount.name
        // Falls back to the username so that accounts without a stored address still show one.
        if (mailAccount.emailaddress == null) {
            mailAccount.emailaddress = mailAccount.username
        }
        val addresses = InternetAddress.parse(mailAccount.emailaddress ?: "")
        if (addresses.isNotEmpty()) {
            // The display name may be null when the stored address has none.
            tfName.text = addresses[0].personal
            labelEmail.text = "<" + addresses[0].address + ">"
        }
        signatureEditor!!.loadHtml(mailAccount.signature)
        // hide or show archive folder
        DialogUtils.setVisibleManaged(
            hBoxArchiveFolder,
            mailAccount.accountType == MailAccount.MailAccountType.EXCHANGE
        )
        // The account stores its archive folder as "pk;label", the format written by
        // onArchiveFolderChanged.
        val archiveMailLabel = MailUtils.findMailLabel(mailAccount.archiveFolderPkAndLabel, mailAccount)
        comboArchiveFolder.items = MailManager.store.labels.labelsByAccount(mailAccount.pk)
        // The selection is set before the listener is attached, so the initial selection does not
        // trigger a save.
        comboArchiveFolder.selectionModel.select(archiveMailLabel)
        comboArchiveFolder.selectionModel.selectedItemProperty()
            .addListener { observable, oldValue, newValue ->
                onArchiveFolderChanged(mailAccount, observable, oldValue, newValue)
            }
        // An account without a color shows the color for 0.
        colorPickerAccount.value = DialogUtils.toColor(
            mailAccount.color
                ?: 0
        )

        checkSaveSent.isSelected = mailAccount.isSaveSentMails
        // The save-sent option appears only for IMAP accounts, just as the archive folder row
        // appears only for Exchange accounts.
        DialogUtils.setVisibleManaged(
            checkSaveSent, this.mailAccount.accountType == MailAccount.MailAccountType.IMAP
        )
    }

    private fun onArchiveFolderChanged(
        mailAccountP: MailAccount,
        value: ObservableValue<out Any>,
        old: MailLabel,
        new: MailLabel,
    ) {
        // For a label with pk 7 and label "Archive" this stores "7;Archive" and saves the account
        // at once.
        mailAccountP.archiveFolderPkAndLabel = "${new.pk};${new.label}"
        MailManager.store.accounts.save(mailAccountP)
    }
}
