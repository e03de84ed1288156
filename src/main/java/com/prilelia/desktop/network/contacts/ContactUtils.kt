/*
 * Contact actions used by the views. They pick one e-mail address of a contact and reset an
 * account's contact sync. They open the editor matching the contact's account, mark contacts for
 * deletion, and export contacts as vCard or CSV. Exports run in two steps: toVCards or toCsv build
 * the whole text in memory, then export asks for a file and writes it.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.ChoiceCallback
import com.prilelia.desktop.foundation.FutureResult
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.controller.contacts.ContactEditController
import com.prilelia.desktop.controller.contacts.ContactEditExchangeController
import com.prilelia.desktop.foundation.ControllerCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.view.FileChooserHelper
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.control.Alert
import javafx.stage.FileChooser
import javafx.stage.Window
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import java.io.File
import java.util.ResourceBundle

object ContactUtils {
    fun showEmailPicker(contact: ContactEntry, futureResult: FutureResult<ContactEmail>,
                        resourceBundle: ResourceBundle) {
        // Example: one address completes the result at once, three addresses open a choice dialog,
        // and none shows an error. The future is not completed in the error case.
        val emails = contact.getEmails()

        // Nachfragen, welche E-Mail
        if (emails?.size == 1) {
            futureResult.finished(emails[0])
        } else if (emails != null && emails.size > 0) {
            // The dialog reports the chosen position, which indexes the same emails list the
            // labels were built from.
            val callback = ChoiceCallback { index ->
                futureResult.finished(
                    emails[index]
                )
            }
            DialogUtils.showChoiceDialog(callback, *emails.map { it.address }.toTypedArray())
        } else {
            Alert(Alert.AlertType.ERROR).apply {
                contentText = resourceBundle.getString("noemails")
                show()
            }
        }
    }

    fun resetContactsSync(account: Account?, programSettings: ViewContext) {
        // A null account does nothing at all.
        if (account != null) {
            // Clearing the last sync time and token before saving makes the next sync start from
            // scratch. The account's local contacts are removed before that sync is started.
            account.lastSuccessfulContactsSync = null
            account.contactsSyncToken = null
            ContactRepository.getInstance()!!
                .removeAccountContacts(account, programSettings.resourceBundle)
            AccountRepository.getInstance(programSettings.resourceBundle).saveAccount(account)

            programSettings.actionsManager.startSync(true, SyncType.SYNC_MANUAL)
        }
    }

    /**
     * Opens the contact in the editor of its account's kind: CardDAV and Exchange accounts have
     * their own, every other account the general one.
     */
    @JvmStatic
    fun openContactEditor(entry: ContactEntry, context: ViewContext) {
        // A contact without an account, such as a new one, takes the account of its first group.
        // Example: fkAccount 0 with a first group on account 3 uses account 3. With neither, 0 is
        // used, which normally matches no account and leads to the general editor.
        val fkAccount = if (entry.contact.fkAccount != 0) entry.contact.fkAccount else entry.groups?.firstOrNull()?.fkAccount ?: 0
        val fxml = when (context.settings.getAccount(fkAccount)?.accountType) {
            Account.AccountType.CARDDAV_CALENDAR -> "/com/prilelia/desktop/controller/contacteditcarddav.fxml"
            Account.AccountType.EXCHANGE_EWS_CALENDAR -> "/com/prilelia/desktop/controller/contacteditexchange.fxml"
            else -> "/com/prilelia/desktop/controller/contactedit.fxml"
        }
        // Only the two known editor controllers receive the contact; any other controller type is
        // opened without it.
        DialogUtils.openDialog(context.bundle.getString("edit"), fxml, context, ControllerCallback<Any> { controller ->
            when (controller) {
                is ContactEditController -> controller.setContactWithSubobjects(entry)
                is ContactEditExchangeController -> controller.setContactWithSubobjects(entry)
            }
        }, false)
    }

    /**
     * Opens the editor for a new contact, in the given group unless it is the all-contacts group.
     */
    @JvmStatic
    fun newContact(group: ContactGroup?, entry: ContactEntry?, context: ViewContext) {
        val newEntry = entry ?: ContactEntry(Contact())
        // A group is added only when the entry has no groups yet, so groups already set on a
        // passed entry are kept.
        if (group != null && group.pk > 0 && newEntry.groups.isNullOrEmpty()) {
            newEntry.groups = mutableListOf(group)
        }
        openContactEditor(newEntry, context)
    }

    /**
     * Contacts not yet on a server are removed at once; the others are marked deleted, so the next
     * sync removes them from the server and then here.
     */
    @JvmStatic
    fun deleteContacts(contacts: List<Contact>) {
        val repository = ContactRepository.getInstance()
        for (contact in contacts) {
            // A null identifier means the contact was never uploaded, so nothing on a server needs
            // deleting.
            if (contact.identifier == null) {
                repository.contacts.items.remove(contact)
            } else {
                contact.deleted = true
                contact.needsUpload = true
                repository.contacts.saveContact(contact)
            }
        }
        // Runs once after the loop with both flags set, rather than once per contact.
        repository.lookupIndex.update(ContactSyncState(true, true))
    }

    /**
     * The contacts as one vCard file, each with its photo.
     */
    @JvmStatic
    fun toVCards(contacts: List<Contact>): String = contacts.joinToString("") {
        // The vCards are concatenated without a separator, each carrying the contact's image
        // bytes.
        CardDavContactSync.toVCard(ContactEntry.convert(it), ContactRepository.getContactImageBytes(it))
    }

    /**
     * The contacts as CSV: one row each with name parts, e-mails, phone numbers, addresses,
     * organization, birthday and notes; several values of one kind are joined with "; ".
     */
    @JvmStatic
    fun toCsv(contacts: List<Contact>, bundle: ResourceBundle): String {
        val out = StringBuilder()
        val header = listOf("displayname", "firstname", "middlename", "lastname", "email", "phone", "address", "organization", "birthday", "notes")
        CSVPrinter(out, CSVFormat.DEFAULT).use { printer ->
            printer.printRecord(header.map { bundle.getString(it) })
            for (contact in contacts) {
                val entry = ContactEntry.convert(contact)
                // A missing list gives a null value for its column. Only the first organization is
                // exported. Example: e-mails a@x and b@x become "a@x; b@x".
                printer.printRecord(contact.displayName, contact.givenName, contact.additionalName, contact.familyName,
                    entry.emails?.joinToString("; ") { it.address.orEmpty() },
                    entry.phoneNumbers?.joinToString("; ") { it.text.orEmpty() },
                    entry.postalAddresses?.joinToString("; ") { it.formattedAddress.orEmpty().replace("\n", ", ") },
                    entry.organizations?.firstOrNull()?.orgName,
                    contact.birthday, contact.content)
            }
        }
        return out.toString()
    }

    @JvmStatic
    fun exportAsVCard(contacts: List<Contact>, bundle: ResourceBundle, owner: Window?) =
        export(toVCards(contacts), bundle.getString("vcfformat"), "*.vcf", owner)

    @JvmStatic
    fun exportAsCsv(contacts: List<Contact>, bundle: ResourceBundle, owner: Window?) =
        export(toCsv(contacts, bundle), bundle.getString("csvformat"), "*.csv", owner)

    private fun export(text: String, description: String, pattern: String, owner: Window?) {
        val chooser = FileChooserHelper()
        chooser.initialDirKey = "contactsexportdir"
        chooser.fileChooser.extensionFilters.add(FileChooser.ExtensionFilter(description, pattern))
        // Cancelling the dialog returns null and nothing is written; an existing file is
        // overwritten as UTF-8.
        val file: File = chooser.showSaveDialog(owner) ?: return
        file.writeText(text, Charsets.UTF_8)
    }
}
