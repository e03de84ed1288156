/*
 * Shows the contacts of one chosen group in a list, with a combo box to pick the group and a text
 * field that narrows the list by search terms. Picking a group loads its contacts and saves the
 * choice in properties, so the init block can select it again on the next start. Repository events
 * reload the groups or contacts, re-render the cells, or update the empty-list placeholder. The
 * repository holds these listeners only weakly, so each is kept in a field of this view. A search
 * predicate is applied to filteredContacts only once that list has been assigned.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.foundation.CalendarFilterListener
import com.prilelia.desktop.foundation.ChoiceCallback
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.BaseSettings
import com.prilelia.desktop.network.contacts.ContactChangeListener
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.view.custom.ModuleBasePane
import com.prilelia.desktop.view.modularlayout.ViewContext

import io.reactivex.rxjavafx.schedulers.JavaFxScheduler

import java.lang.ref.WeakReference
import java.util.Comparator

import javafx.beans.InvalidationListener
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.collections.WeakListChangeListener
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.scene.control.ComboBox
import javafx.scene.control.ContextMenu
import javafx.scene.control.ListView
import javafx.scene.control.MenuItem
import javafx.scene.control.SelectionMode
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.TextField

import org.apache.commons.lang.StringUtils
import org.controlsfx.control.PopOver

class ContactListView(viewContext: ViewContext, settings: BaseSettings) :
    ModuleBasePane(viewContext, settings) {

    /**
     * The init block reads this field and the two below, so they must already be assigned when
     * this class's initializers run, after the superclass constructor.
     */
    lateinit var comboBoxContactGroup: ComboBox<ContactGroup>

    lateinit var listViewContacts: ListView<Contact>

    lateinit var tfSearch: TextField

    private var popOver: PopOver = DialogUtils.createPopOver()
    private val refreshCallback: Redrawable = Redrawable { onRefresh() }
    /**
     * Stays null until assigned, and applySearchFilter dereferences it with !!, so the search
     * listener checks it first.
     */
    internal var filteredContacts: FilteredList<Contact>? = null

    /**
     * Both listeners are registered through WeakReference, so these fields are what keep them
     * reachable for the life of the view.
     */
    private lateinit var contactsChangeListener: ContactChangeListener
    private lateinit var refreshListener: CalendarFilterListener
    /**
     * Kept in a field for the same reason: the contact list holds it only through a
     * WeakListChangeListener.
     */
    private val contactCountListener = ListChangeListener<Any?> {
        DialogUtils.runLater {
            updatePlaceholder()
        }
    }

    /**
     * The value listener is added before any value is set, so each assignment below triggers
     * loadContactsForSelectedGroup.
     */
    init {
        val contactGroups = loadContactGroups()
        comboBoxContactGroup.valueProperty()
            .addListener { _, _, _ -> loadContactsForSelectedGroup() }

        // The stored pk chooses the lookup: -1 is the all-contacts group, 0 looks the group up by
        // its saved identifier, and any other value looks it up by pk.
        if (PropertyUtils.hasProperty("contactselgroup")) {
            val pk = PropertyUtils.getIntegerProperty("contactselgroup", -1)
            val group = if (pk == -1) {
                ContactRepository.getInstance()!!.allContactsGroup
            } else if (pk == 0) {
                ContactRepository.getInstance()!!.findGroupByIdentifier(PropertyUtils.getProperty("contactselgroupid"))
            } else {
                ContactRepository.getInstance()!!.findGroupByPk(pk)
            }

            // A group that can no longer be found leaves the value null, and the check below then
            // falls back to the first group in sorted order.
            if (group != null) {
                comboBoxContactGroup.value = group
            }
        }

        if (comboBoxContactGroup.value == null && contactGroups.size > 0) {
            comboBoxContactGroup.value = contactGroups[0]
        }

        listViewContacts.setOnKeyTyped {
            if (StringUtils.equals(it.character, " ")) {
                // Preview.
                showContactDetails(listViewContacts.selectionModel.selectedItem)
            }
        }

        listViewContacts.selectionModel.selectionMode = SelectionMode.MULTIPLE

        listViewContacts.onDragDetected = ContactDragHandler(this)
        listViewContacts.setCellFactory { ContactListCell() }

        // A double click with a selection opens the contact. Every other click, including a double
        // click on empty space, goes to showContactDetails, which does nothing for a null
        // selection.
        listViewContacts.setOnMouseClicked {
            if (it.clickCount == 2 && listViewContacts.selectionModel.selectedItem != null) {
                val contactEntry = ContactEntry.convert(listViewContacts.selectionModel.selectedItem)
                viewContext.actionsManager.openContact(contactEntry)
            } else {
                showContactDetails(listViewContacts.selectionModel.selectedItem)
            }
        }

        // Uses all selected items, because the selection mode above allows several.
        val sendAsEmail = MenuItem(viewContext.bundle.getString("sendasemail"))
        sendAsEmail.setOnAction { Browser.createEmail(MailUtils.contactsToAddressList(
            this.listViewContacts.selectionModel.selectedItems), programSettings) }

        val exportSelected = MenuItem(viewContext.bundle.getString("export"))
        exportSelected.setOnAction {
            onExportSelectedContacts(viewContext, this)
        }

        listViewContacts.contextMenu = ContextMenu(
            sendAsEmail, exportSelected, SeparatorMenuItem(),
            MenuItem(viewContext.bundle.getString("cancel")))

        updatePlaceholder()

        // Update placeholder when contact number changes.
        ContactRepository.getInstance()!!.contacts.items.addListener(WeakListChangeListener(contactCountListener))

        contactsChangeListener = ContactChangeListener {
            if (it.groupsChanged) {
                loadContactGroups()
                // A rebuilt group list drops the selection; the group chosen last is chosen again.
                if (comboBoxContactGroup.value == null) {
                    // Missing property defaults to -1, which selects the all-contacts group.
                    val pk = PropertyUtils.getIntegerProperty("contactselgroup", -1)
                    comboBoxContactGroup.value = when (pk) {
                        -1 -> ContactRepository.getInstance()!!.allContactsGroup
                        0 -> ContactRepository.getInstance()!!.findGroupByIdentifier(PropertyUtils.getProperty("contactselgroupid"))
                        else -> ContactRepository.getInstance()!!.findGroupByPk(pk)
                    }
                }
                loadContactsForSelectedGroup()
            } else if (it.downloadedContacts) {
                // The list holds a copy of the group's contacts: new ones come with a reload.
                loadContactsForSelectedGroup()
            }
        }
        ContactRepository.getInstance()!!.lookupIndex.addListener(WeakReference(contactsChangeListener))

        // Redraws the existing cells without reloading any contacts.
        refreshListener = CalendarFilterListener {
            listViewContacts.refresh()
        }
        ContactRepository.getInstance()!!.lock.addListener(WeakReference(refreshListener))
        // Clearing the field, for example through onClear, takes the predicate back to accept-all
        // and picks the placeholder again.
        tfSearch.textProperty().addListener(InvalidationListener {
            if (filteredContacts != null) {
                applySearchFilter()
            }
            updatePlaceholder()
        })

        // A change to any of these four properties reloads the selected group through onRefresh.
        PropertyUtils.registerRedrawListener(refreshCallback,
            "contactsort", "contactsallany",
            "contactsshowphotos", "contactsnameformat")
    }

    /**
     * Needs filteredContacts to be non-null. Blank or whitespace-only text, or text that yields no
     * terms, shows every contact.
     */
    internal fun applySearchFilter() {
        val search = StringUtils.trim(tfSearch.text)
        if (StringUtils.isEmpty(search)) {
            filteredContacts!!.setPredicate { true }
        } else {
            val terms = StringFormatter.splitSearchTerms(search)
            if (terms.size > 0) {
                // Despite the name, property value 0 requires all terms and any other value
                // requires any one term. With terms "ann" and "smith" under value 0, "Ann Smith"
                // matches, while "Ann Jones" matches only if an organization name holds both
                // terms.
                val anyTerm = PropertyUtils.getIntegerProperty("contactsallany", 0) == 0
                val searchAddress = PropertyUtils.getBooleanProperty("contactssearchaddress", false)
                val searchPhone = PropertyUtils.getBooleanProperty("contactssearchphone", false)
                // The flags are read once per search, so a change to them takes effect on the next
                // edit of the search text.
                val searchNotes = PropertyUtils.getBooleanProperty("contactssearchnotes", false)

                // A contact matches if its combined text or one of its organization names contains the terms.
                filteredContacts!!.setPredicate {
                    // Parts are joined with ";", so one term can match across the end of one part
                    // and the start of the next.
                    val builder = StringBuilder(StringUtils.defaultString(it.displayName))

                    if (StringUtils.isNotBlank(it.nickname)) {
                        builder.append(";").append(it.nickname)
                    }

                    if (searchAddress) {
                        ContactRepository.getInstance()!!.getAddressesForContact(it).forEach { address ->
                            builder.append(";").append(address.formattedAddress)
                        }
                    }

                    if (searchPhone) {
                        ContactRepository.getInstance()!!.contactPhoneNumbers.findByContact(it)
                            .forEach { number -> builder.append(";").append(number.text) }
                    }

                    if (searchNotes) {
                        builder.append(";").append(StringUtils.defaultString(it.content))
                    }

                    val filterByAllTerms = anyTerm && containsAllTerms(builder.toString(), terms) ||
                            !anyTerm && containsAnyTerm(builder.toString(), terms)
                    // Each organization name is tested alone with the same all/any mode, so in
                    // all-terms mode a term found in the name and another found only in an
                    // organization do not add up to a match.
                    filterByAllTerms ||
                            ContactRepository.getInstance()!!.contactOrganizations.listForContact(it)
                                .any { org ->
                                    anyTerm && containsAllTerms(org.orgName, terms) || !anyTerm && containsAnyTerm(org.orgName, terms) }
                }
            } else {
                filteredContacts!!.setPredicate { true }
            }
        }
    }

    /**
     * Replaces the combo box items with a new view sorted in natural order, which can drop the
     * current selection.
     */
    private fun loadContactGroups(): ObservableList<ContactGroup> {
        val contactGroups = ContactRepository.getInstance()!!.contactGroups
        val sortedContactGroups = SortedList(contactGroups.getObservableContactGroups(),
            Comparator.naturalOrder())
        comboBoxContactGroup.items = sortedContactGroups

        return sortedContactGroups
    }

    protected fun updatePlaceholder() {
        // Checked first, so a repository with at most one contact always shows the hint, whatever
        // the search text. The placeholder appears only while the list has no items.
        if (ContactRepository.getInstance()!!.contacts.items.size <= 1) {
            listViewContacts.placeholder = DialogUtils.createPlaceholder(programSettings.bundle.getString("nocontactshint"), 200)
        } else if (StringUtils.isBlank(tfSearch.text)) {
            listViewContacts.placeholder =
                DialogUtils.createPlaceholder(programSettings.bundle.getString("nocontactsingroup"), 200)
        } else {
            listViewContacts.placeholder = DialogUtils.createPlaceholder(programSettings.bundle.getString("nocontactfound"), 200)
        }
    }

    override fun getSettingsString(): String? {
        return null
    }

    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/contacts.fxml"
    }

    override fun getNodeName(viewContext: ViewContext): String {
        return viewContext.bundle.getString("contacts")
    }

    protected fun onRefresh() {
        loadContactsForSelectedGroup()
    }

    /**
     * Shows the contact details in a popover.
     */
    private fun showContactDetails(contact: Contact?) {
        if (contact != null) {
            // A popover the user has detached is left as it is, and a new one is created for the
            // next preview.
            if (popOver.isDetached) {
                popOver = DialogUtils.createPopOver()
            }

            val contactDetailsView = ContactDetailsView(contact, programSettings)
            contactDetailsView.maxHeight = listViewContacts.height
            // Replaces the content of a popover that is already open instead of showing it a
            // second time.
            popOver.contentNode = contactDetailsView
            if (!popOver.isShowing) {
                popOver.show(listViewContacts)
            }
        }
    }

    /**
     * A null group empties the list. Otherwise the group's pk and identifier are saved under the
     * keys that the init block and the group listener read back.
     */
    private fun loadContactsForSelectedGroup() {
        val group = comboBoxContactGroup.value

        if (group == null) {
            listViewContacts.items = FXCollections.emptyObservableList()
        } else {
            PropertyUtils.setIntProperty("contactselgroup", group.pk)
            PropertyUtils.setProperty("contactselgroupid", group.identifier)

            // Results are delivered on the JavaFX thread, and errors are only printed.
            ContactRepository.getInstance()!!.observeContactsForGroup(group)
                .observeOn(JavaFxScheduler.platform())
                .doOnError { it.printStackTrace() }
                .subscribe(CalDavSync(this, group))
        }
    }

    fun onClear() {
        tfSearch.text = ""
    }

    companion object {
        /**
         * Exports the selected contacts, or every contact of the selected group when nothing is
         * selected. Choice index 0 writes vCard and any other index writes CSV.
         */
        @JvmStatic fun onExportSelectedContacts(viewContext: ViewContext, view: ContactListView) {
            val selectedContacts = if (view.listViewContacts.selectionModel.selectedItems.size > 0)
                view.listViewContacts.selectionModel.selectedItems
            else
                ContactRepository.getInstance()!!.getContactsForGroup(
                    view.comboBoxContactGroup.selectionModel.selectedItem)

            DialogUtils.showChoiceDialog(ChoiceCallback { selected ->
                if (selected == 0) {
                    viewContext.actionsManager.exportAsVCard(selectedContacts)
                } else {
                    viewContext.actionsManager.exportAsCsv(selectedContacts)
                }
            }, arrayOf(viewContext.bundle.getString("vcfformat"), viewContext.bundle.getString("csvformat")))
        }

        /**
         * Null text never matches. The test is a case-insensitive substring check, and an empty
         * term list gives false.
         */
        private fun containsAnyTerm(text: String?, terms: List<String>): Boolean {
            if (text == null) return false

            return terms.any { StringUtils.containsIgnoreCase(text, it) }
        }

        /**
         * Null text never matches. An empty term list gives true, but applySearchFilter calls this
         * only when there is at least one term.
         */
        private fun containsAllTerms(text: String?, terms: List<String>): Boolean {
            if (text == null) return false

            return terms.all { StringUtils.containsIgnoreCase(text, it) }
        }
    }
}
