package com.prilelia.desktop.controller.contacts

import com.android.i18n.addressinput.AddressData.Builder as AddressDataBuilder
import com.android.i18n.addressinput.FormOptions.Builder as FormOptionsBuilder
import com.android.i18n.addressinput.FormatInterpreter
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactUserDefinedField
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.network.contacts.ContactSyncState
import unnamed.StageWindow.Companion.addTextChangeListener
import unnamed.StageWindow.Companion.withPrompt
import com.prilelia.desktop.network.contacts.SystemContactGroups
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.TextAreaDefinition
import com.prilelia.desktop.view.LabelEditGridPane
import com.prilelia.desktop.view.RemoveableGroup
import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.custom.FormBuilder
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.persistency.CalendarDateParser
import com.sun.javafx.collections.ObservableListWrapper
import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.ResourceBundle
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.DatePicker
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.apache.commons.lang.StringUtils

/**
 * Builds the contact edit form. Every field writes into the contact or into a working copy of a
 * sub-object list as it changes, and onSave stores the result.
 */
open class ContactEditController : ProgramSettingsAware2, Initializable {
    /**
     * The program settings.
     */
    private val programSettingsHolder = ProgramSettingsHolder()

    
    // MARK: properties
    
    /**
     * Entries.
     */
    @FXML lateinit var vBoxEntries: VBox

    /**
     * Shows or hides the optional fields of every section.
     */
    @FXML lateinit var checkShowAllAttributes: CheckBox
    
    /**
     * Email entries.
     */
    var emails: MutableList<ContactEmail>? = null
    
    /**
     * Event entries.
     */
    private var events: MutableList<ContactEvent>? = null
    
    /**
     * Group entries.
     */
    var groups: MutableList<ContactGroup>? = null
    
    /**
     * IM entries.
     */
    private var ims: MutableList<ContactIM>? = null
    
    /**
     * Organization entries.
     */
    var organizations: MutableList<ContactOrganization>? = null
    
    /**
     * Phone number entries.
     */
    var phoneNumbers: MutableList<ContactPhoneNumber>? = null
    
    /**
     * Postal addresses.
     */
    var postalAddresses: MutableList<ContactStructuredPostalAddress>? = null

    /**
     * User-defined fields.
     */
    private var userDefinedFields: MutableList<ContactUserDefinedField>? = null
    
    /**
     * Website entries.
     */
    var websites: MutableList<ContactWebsite>? = null
    
    /**
     * Relation entries.
     */
    private var relations: MutableList<ContactRelation>? = null
    
    /**
     * The contact being edited.
     */
    private lateinit var contactWithSubobjects: ContactEntry
    
    // MARK: image
    
    /**
     * Pane for editing the groups.
     */
    var groupsSection: Pane? = null
    
    /**
     * The contact photo.
     */
    var photo: Image? = null
    /**
     * onSave only writes these bytes to the repository when photoChanged is set.
     */
    var photoData: ByteArray? = null
    
    var photoChanged = false
    
    // MARK: other
    
    /**
     * True if the full name has been edited. Then the full name is not updated automatically.
     */
    var fullNameEdited = false
    
    // MARK: sections
    
    /**
     * The width of the first column.
     */
    val firstColWidth: Double = 140.0
    
    /**
     * The primary phone number.
     */
    private val primaryPhoneProperty = SimpleObjectProperty<ContactPhoneNumber>()
    
    /**
     * The primary e-mail address.
     */
    private val primaryEmailProperty = SimpleObjectProperty<ContactEmail>()
    
    /**
     * The primary IM address.
     */
    private val primaryImProperty = SimpleObjectProperty<ContactIM>()
    
    /**
     * The primary organization.
     */
    private val primaryOrganizationProperty = SimpleObjectProperty<ContactOrganization>()
    
    /**
     * The primary address.
     */
    private val primaryAddressProperty = SimpleObjectProperty<ContactStructuredPostalAddress>()
    
    /**
     * The primary website.
     */
    private val primaryWebsiteProperty = SimpleObjectProperty<ContactWebsite>()

    // MARK: Initializable

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // Bound both ways to the property PropertyUtils returns for "contactallattr" (default
        // false), so the box and that property always hold the same value.
        checkShowAllAttributes.selectedProperty().bindBidirectional(PropertyUtils.createBooleanProperty("contactallattr", false, false))
    }
    
    // MARK: public
    
    /**
     * Sets the contact with subobjects.
     */
    fun setContactWithSubobjects(contactWithSubobjects: ContactEntry) {
        this.contactWithSubobjects = contactWithSubobjects
        
        // Works on copies, so adding or removing rows does not change the lists inside the
        // ContactEntry until onSave rebuilds it. A null list becomes an empty one.
        this.emails = ArrayList(contactWithSubobjects.emails ?: emptyList())
        this.events = ArrayList(contactWithSubobjects.events ?: emptyList())
        this.groups = ArrayList(contactWithSubobjects.groups ?: emptyList())
        this.ims = ArrayList(contactWithSubobjects.ims ?: emptyList())
        // Empty organizations are dropped and do not get a row.
        this.organizations = ArrayList(contactWithSubobjects.organizations?.filter { !it.isEmpty } ?: emptyList())
        this.phoneNumbers = ArrayList(contactWithSubobjects.phoneNumbers ?: emptyList())
        this.postalAddresses = ArrayList(contactWithSubobjects.postalAddresses ?: emptyList())
        this.userDefinedFields = ArrayList(contactWithSubobjects.userDefinedFields ?: emptyList())
        this.websites = ArrayList(contactWithSubobjects.websites ?: emptyList())
        this.relations = ArrayList(contactWithSubobjects.relations ?: emptyList())
        
        // A null image shows the placeholder from createPhotoSection.
        this.photo = ContactRepository.getContactImage(contactWithSubobjects.contact)

        // Description of the groups.
        vBoxEntries.children.clear()
        // The groups section is kept in a field so recreateGroupsSection can find it and swap it
        // at the same index.
        this.groupsSection = createGroupsSection()
        vBoxEntries.children.add(groupsSection)
        
        // Add a separator.
        vBoxEntries.children.add(DialogUtils.createSeparator())
        
        // Generate the pane for the image.
        vBoxEntries.children.add(createPhotoSection())
        
        // Add the name fields.
        val nameGridPane = getLabelEditGridPane(140.0)
        vBoxEntries.children.add(nameGridPane)
        
        val contact = contactWithSubobjects.contact
        // Each keystroke in a name field writes straight into the contact, trimmed.
        val boxWithTextFields = HBox(5.0,
                createNameField(contact.givenName).withPrompt(translate("firstname")).addTextChangeListener { setGivenName(contact, it) },
                createNameField(contact.additionalName).withPrompt(translate("middlename")).addTextChangeListener { setAdditionalName(contact, it) },
                createNameField(contact.familyName).withPrompt(translate("lastname")).addTextChangeListener { setFamilyName(contact, it) }
        )
        GridPane.setHgrow(boxWithTextFields, Priority.ALWAYS)
        nameGridPane.addLabeledEntry(translate("name"), boxWithTextFields)
        
        // Add custom entries.
        addCustomEntries(contactWithSubobjects, nameGridPane)

        // Other fields.
        nameGridPane.addLabeledEntry(translate("fileas"),
                if (contact.fileAs.isNullOrBlank()) checkShowAllAttributes.selectedProperty() else null,
                contact.fileAs,
                { setFileAs(contact, it) })

        nameGridPane.addLabeledEntry(translate("nickname"),
                if (contact.nickname.isNullOrBlank()) checkShowAllAttributes.selectedProperty() else null,
                contact.nickname,
                { setNickname(contact, it) })
        
        nameGridPane.addLabeledDateEntry(
            translate("birthday"),
            contact.birthday,
            "yyyy-MM-dd",
            { setBirthday(contact, it) }
        )
        
        nameGridPane.addLabeledEntry(translate("billinginformation"),
                if (contact.billingInformation.isNullOrBlank()) checkShowAllAttributes.selectedProperty() else null,
                contact.billingInformation,
                { setBillingInformation(contact, it) })
        
        // Now add the sections that have sub entries, with children.
        val emails = createEmailSection()
        val phoneNumbers = createPhoneSection()
        val eventPane = createEntrySection(
            this.events,
            translate("addevent"),
            { createEventEntry(this, it) },
            createNewEntry = { ContactEvent() }
        )
        val im = createEntrySection(
            this.ims,
            translate("addIMaddress"),
            { createImEntry(this, it) },
            createNewEntry = { ContactIM() }
        )
        val orgs = createOrganizationSection()
        val address = createAddressSection()
        val website = createWebsiteSection()
        val relationPane = createEntrySection(
            this.relations,
            translate("addrelation"),
            { createRelationEntry(this, it) },
            createNewEntry = { ContactRelation() }
        )
        
        // Add the phone rows.
        vBoxEntries.children.add(phoneNumbers.pane)

        // Add the email rows.
        vBoxEntries.children.add(emails.pane)
        
        // Add the events.
        vBoxEntries.children.add(eventPane.pane)
        
        // Add the IMs.
        vBoxEntries.children.add(im.pane)

        // Add the organizatons.
        vBoxEntries.children.add(orgs.pane)

        // Add the addresses.
        vBoxEntries.children.add(address.pane)
        
        // Add the websites.
        vBoxEntries.children.add(website.pane)
        
        // Add the relations.
        vBoxEntries.children.add(relationPane.pane)

        // Notes
        val notesPane = getLabelEditGridPane(firstColWidth)
        notesPane.addLabeledTextAreaEntry(translate("notes"), null,
                this.contactWithSubobjects.contact.content,
                { setNotes(contact, it) },
                null,
                TextAreaDefinition("textareacontactnotes"))
        vBoxEntries.children.add(notesPane)

        // Now add the "add" buttons.
        vBoxEntries.children.add(
            FlowPane(
                5.0,
                5.0,
                createAddButton(translate("phone"), phoneNumbers),
                createAddButton(translate("email"), emails),
                createAddButton(translate("contactevent"), eventPane),
                createAddButton(translate("IM"), im),
                createAddButton(translate("organization"), orgs),
                createAddButton(translate("address"), address),
                createAddButton(translate("website"), website),
                createAddButton(translate("relation"), relationPane),
            )
        )
    }

    // MARK: creation of humanly readable elements

    /**
     * @param text Text of the add button.
     * @param section The section to add elements to.
     */
    private fun createAddButton(text: String, section: EntrySection<*>): Node {
        val button = Button(text)
        button.graphic = EventFormatter.createPlainIcon("plusbutton.png")
        button.setOnAction {
            section.onCreate()
        }
        return button
    }
    
    // MARK: sections
    
    /**
     * Creates the section for the photo.
     */
    protected open fun createPhotoSection(): Pane {
        val photoWrapPane = StackPane()
        
        val photo = photo
        // Without a photo the repository's placeholder image is shown. Clicks and context menus
        // still work on it.
        val photoView = if (photo == null) ImageView(ContactRepository.getUnknownPersonImage()) else ImageView(photo)
        photoView.fitWidth = 80.0
        photoView.fitHeight = 80.0
        DialogUtils.styleImageView(photoView)
        photoView.setOnMouseClicked(ImagePickHandler(this, photoView))
        photoView.setOnContextMenuRequested(ImageContextMenuHandler(this, photoView))

        photoWrapPane.children.add(photoView)
        StackPane.setAlignment(photoView, Pos.CENTER)
        
        return photoWrapPane
    }
    
    /**
     * @param contactWithSubobjects The contact to add the entries to.
     * @param gridPane The grid pane to add the elements to.
     */
    protected open fun addCustomEntries(contactWithSubobjects: ContactEntry, gridPane: LabelEditGridPane) {
    }

    /**
     * @return The translation for the key, read from the translations file.
     * @param resId The ID to retrieve from the translations.
     */
    internal fun translate(resId: String) : String {
        // ResourceBundle.getString throws MissingResourceException for an unknown key.
        return getProgramSettings().bundle.getString(resId)
    }
    
    /**
     * @return A text field for a part of the name that fills the available width.
     * @param text The initial text.
     */
    private fun createNameField(text: String?): TextField {
        val result = TextField(text)
        // Lets the HBox widen the field beyond its preferred width.
        result.maxWidth = Double.MAX_VALUE
        HBox.setHgrow(result, Priority.ALWAYS)
        return result
    }
    
    /**
     * Creates a section for the phone numbers.
     */
    protected open fun createPhoneSection(): EntrySection<ContactPhoneNumber> {
        return createEntrySection(
            phoneNumbers,
            translate("addphonenumber"),
            createSectionView = { createPhoneEntry(this, it) },
            createNewEntry = { ContactPhoneNumber() }
        )
    }

    // MARK: helper methods

    /**
     * Wraps a list of nodes in a row.
     */
    protected fun wrapInRow(vararg nodes: Node): Region {
        val result = HBox(5.0, *nodes)
        result.alignment = Pos.BASELINE_LEFT
        GridPane.setMargin(result, Insets(2.0, 2.0, 2.0, 2.0))
        GridPane.setHgrow(result, Priority.ALWAYS)
        return result
    }
    
    /**
     * Creates a section for e-mail addresses.
     */
    protected open fun createEmailSection(): EntrySection<ContactEmail> {
        return createEntrySection(
            this.emails,
            translate("addemailaddress"),
            { createEmailEntry(this, it) },
            createNewEntry = { ContactEmail() }
        )
    }
    
    /**
     * Creates the entry section for the groups.
     * @return Flow pane with the button to add a group and the groups rendered
     * as little boxes.
     */
    private fun createGroupsSection(): Pane {
        return createChipSection(
                groups,
                translate("addtogroup"),
                { createGroupChip(it) },
                createNewEntry = { createGroupChipSource(this) }
        ).pane
    }
    
    /**
     * Creates the section for the organization.
     */
    protected open fun createOrganizationSection(): EntrySection<ContactOrganization> {
        return createEntrySection(
            this.organizations,
            translate("addorganization"),
            { createOrganizationEntry(this, it) },
            createNewEntry = { ContactOrganization() }
        )
    }
    
    /**
     * Creates the section for the addresses.
     */
    protected open fun createAddressSection(): EntrySection<ContactStructuredPostalAddress> {
        return createEntrySection(
            this.postalAddresses,
            translate("addaddress"),
            { createAddressEntry(this, it) },
            createNewEntry = { ContactStructuredPostalAddress() }
        )
    }
    
    /**
     * @param address The postal address to format.
     * @param textArea The text area to write the address to.
     */
    private fun formatPostal(address: ContactStructuredPostalAddress, textArea: TextArea) {
        val formatInterpreter = FormatInterpreter(FormOptionsBuilder().build())
        // The country sent to the formatter comes from the default locale, not from the address.
        // The dependent locality uses subregion and only falls back to neighborhood when subregion
        // is null.
        val addressData = AddressDataBuilder()
                .setPostalCode(address.postcode)
                .setCountry(Locale.getDefault().country)
                .setLocality(address.city)
                .setAddress(address.street)
                .setAdminArea(address.region)
                .setDependentLocality(address.subregion ?: address.neighborhood)
                .build()
        val postalFields = formatInterpreter.getEnvelopeAddress(addressData)
        // This overwrites formattedAddress, so text typed into the formatted address area is
        // replaced whenever street, neighborhood, city, subregion, region or postcode changes.
        address.formattedAddress = postalFields.joinToString(separator = "\n")
        // A non-blank country name is added as the last line. For example, envelope lines "Main St
        // 1" and "12345 Town" plus country "Germany" give "Main St 1\n12345 Town\nGermany".
        if (address.country != null && address.country.isNullOrBlank().not()) {
            address.formattedAddress += "\n" + address.country
        }
        textArea.text = address.formattedAddress
    }
    
    /**
     * Creates the section for the websites.
     */
    protected open fun createWebsiteSection(): EntrySection<ContactWebsite> {
        return createEntrySection(
            this.websites,
            translate("addwebsite"),
            { createWebsiteEntry(this, it) },
            createNewEntry = { ContactWebsite() }
        )
    }
    
    /**
     * Creates a label edit grid pane.
     * @param firstColWidth Width of the first column.
     */
    protected fun getLabelEditGridPane(firstColWidth: Double): LabelEditGridPane {
        return LabelEditGridPane(getProgramSettings().calendarData, firstColWidth)
    }

    /**
     * Creates a section.
     * @param items The items of the list.
     * @param addButtonText The text for the add button.
     * @param createNewEntry Creates a new entry in the list.
     * @param createSectionView Returns the pane for an entry.
     */
    protected fun <T> createEntrySection(items: MutableList<T>?,
                                         addButtonText: String,
                                         createSectionView: (T) -> Pane,
                                         createNewEntry: () -> T): EntrySection<T> {
        val entryPane = VBox(5.0)
        val builder = FormBuilder(entryPane)
        // A null list produces no rows.
        items?.forEach { item ->
            val itemPane = createSectionView(item)
            // The remove callback only changes the list here.
            val removeable = RemoveableRow(15, itemPane, RemoveableRow.Position.LEFT) {
                removeSectionEntry(it, item, items)
            }
            // Loaded rows are placed with the same call as rows added later in addNewRow.
            builder.addNodeAt(removeable, null, 0)
        }
        
        // The same action is used by the side plus button and by the bottom add button of this
        // section.
        val addAction = { addNewRow(createNewEntry, items, builder, createSectionView) }

        val addButton = Utils.createPlusButton { onAddClicked(addAction, it) }
        val wrappedAddButton = StackPane(addButton)
        StackPane.setAlignment(addButton, Pos.BOTTOM_CENTER)
        StackPane.setMargin(addButton, Insets(0.0, 0.0, 6.0, 0.0))
        // Not managed while hidden, so the hidden button takes no space.
        wrappedAddButton.managedProperty().bind(wrappedAddButton.visibleProperty());
        // The side plus button only shows while the section has at least one row. An empty section
        // can only be filled through the add buttons at the bottom.
        wrappedAddButton.visibleProperty().bind(Bindings.isNotEmpty(entryPane.children));
        
        val addButtonRightAligned = wrappedAddButton
        val flowPane = HBox(5.0, *arrayOf<Node>(entryPane, addButtonRightAligned))
        HBox.setHgrow(entryPane, Priority.ALWAYS)
        return EntrySection(flowPane, addAction)
    }
    
    /**
     * Creates a chips section.
     * @param items The items of the chip section.
     * @param addButtonText The text of the "add" button.
     * @param createSectionView Creates a small chip view with the given data.
     * @param createNewEntry Creates a new entry for the section, or returns null if none was created.
     */
    protected fun <T> createChipSection(items: MutableList<T>?, addButtonText: String, createSectionView: (T) -> Pane, createNewEntry: () -> T?): EntrySection<T> {
        // The add button is the first child. Loaded chips follow it, and addChip inserts new chips
        // in front of it.
        val entryPane = FlowPane(5.0, 5.0)
        val addButton = Button(addButtonText)
        entryPane.children.add(addButton)
        addButton.setOnAction {
            addChip(createNewEntry, items, entryPane, addButton, createSectionView, it)
        }
        items?.forEach {
            val item = it
            val container = RemoveableGroup(createSectionView(item)) {
                removeChip(it, items, item)
            }
            entryPane.children.add(container)
        }
        return EntrySection(entryPane) { addButton.fire() }
    }
    
    // MARK: actions
    
    /**
     * Actions to execute when save is pressed.
     */
    fun onSave() {
        // The working lists replace the contact's sub-objects only here. Until save, edits to
        // those lists do not reach the ContactEntry.
        contactWithSubobjects = ContactEntry(
                contactWithSubobjects.contact,
                emails,
                events,
                groups,
                ims,
                organizations,
                phoneNumbers,
                postalAddresses,
                userDefinedFields,
                websites,
                relations,
        )
        
        val contact = contactWithSubobjects.contact
        
        // The name parts joined with spaces become the full name, unless the user edited the full
        // name directly.
        val defaultFullName = MailUtils.join(" ", contact.givenName, contact.additionalName, contact.familyName)
        if (!fullNameEdited) {
            contact.fullName = defaultFullName
        }
        // The title always follows the full name, whether that was generated or edited.
        contact.title = contact.fullName
        
        contact.generateDisplayName()
        
        // Picks the target account in this order: the contact's own account when fkAccount is
        // non-zero, then the account of the first group, then the first account with contacts
        // scope. groups is non-null once setContactWithSubobjects has run.
        val account = if (contactWithSubobjects.contact.fkAccount != 0)
            getProgramSettings().calendarData.getAccount(contactWithSubobjects.contact.fkAccount)
        else if (groups!!.size > 0)
            getProgramSettings().calendarData.getAccount(groups!![0].fkAccount)
        else
            getProgramSettings().calendarData.accounts.find { it._isHasContactsScope() }
        
        // Without an account nothing is saved and the window stays open.
        if (account != null) {
            contactWithSubobjects.contact.needsUpload = true
            // The image is only written when it was changed, and it is written before saveContact
            // stores the contact.
            if (photoChanged) {
                ContactRepository.setContactImageBytes(
                    contactWithSubobjects.contact,
                    photoData
                )
            }
            ContactRepository.getInstance().saveContact(this.contactWithSubobjects, account)
            // The window is hidden before the change is announced and the view is refreshed.
            vBoxEntries.scene.window.hide()
            ContactRepository.getInstance().lookupIndex.update(ContactSyncState(true, true))

            getProgramSettings().viewController.refresh()
        }
    }
    
    // MARK: components
    
    /**
     * Creates a combo box.
     * @param label The text for the label.
     * @param text The key of the currently selected value.
     * @param availableOptions All available values that should be displayed.
     * @param textForOption Function from key of selecting value to label displayed.
     * @param setText What to do when selected key changed.
     * @param editable True if this field should be editable.
     * @param otherLabel The key used for the "other" selection.
     * @param otherText The custom text shown when "other" is selected.
     * @param setOtherText What to do with a custom text entered for "other".
     */
    fun getRelComboBox(label: String, text: String?, availableOptions: Set<String>, textForOption: (String) -> String, setText: (String) -> Unit, editable: Boolean = false, otherLabel: String? = null, otherText: String? = null, setOtherText: ((String) -> Unit)? = null): ComboBox<String> {
        // A null key falls back to otherLabel, so an entry without a relation starts on the
        // "other" choice.
        val selected = text ?: otherLabel
        // Reverse map from shown label to key, filled in the iteration order of availableOptions.
        val values = LinkedHashMap<String, String>()
        availableOptions.forEach {
            values[textForOption.invoke(it)] = it
        }
        val result: ComboBox<String> = ComboBox(ObservableListWrapper(ArrayList(availableOptions)))
        // An otherLabel always makes the box editable, even when editable is false, because typing
        // free text is how a custom label is entered.
        result.isEditable = editable || otherLabel != null
        // With "other" selected, a non-blank custom label is shown in place of the key.
        if (otherLabel != null && selected == otherLabel && !StringUtils.isBlank(otherText)) {
            result.value = otherText
        } else {
            result.value = selected
        }
        
        // Maps what the combo box shows back to a stored key. A shown label is turned into its
        // key, and a raw key is passed as is. Any other text counts as a custom value: the key
        // becomes otherLabel and the text goes to setOtherText. For example, typing "Boat" stores
        // rel = otherLabel and label = "Boat". Without otherLabel the value is passed through
        // unchanged.
        val listener = { _: ObservableValue<*>?, _: String?, newValue: String ->
            if (otherLabel != null) {
                if (values[newValue] != null) {
                    setText(values[newValue]!!)
                } else if (availableOptions.contains(newValue)) {
                    setText(newValue)
                } else {
                    setText(otherLabel)
                    setOtherText?.invoke(newValue)
                }
            } else {
                setText(newValue)
            }
        }
        result.valueProperty().addListener { observable, oldValue, newValue ->
            listener(observable, oldValue, newValue)
        }
        
        // The list items are keys. Each cell shows the translated label for its key.
        result.setCellFactory {
            object : ListCell<String>() {
                override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)
                    this.text = if (empty || item == null) null else textForOption(item)
                }
            }
        }
        result.converter = ConditionalStringConverter(availableOptions, textForOption)
        
        return result
    }
    
    /**
     * Creates a check box.
     * @param label The text of the check box.
     * @param value The initial value.
     * @param selectedFromGroup The property holding the selected entry of the group, if any.
     * @param groupEntry The entry this check box stands for.
     * @param setValue The function that does something with the value to be set.
     */
    fun <T> getCheckBox(label: String, value: Boolean, selectedFromGroup: SimpleObjectProperty<T>?, groupEntry: T, setValue: (Boolean) -> Unit): CheckBox {
        val result = CheckBox(label)
        result.isSelected = value
        
        // Any change of the box, including one forced by the group listener below, is written
        // through setValue. Checking the box also makes this entry the selected one of the group.
        val listener = {
            _: ObservableValue<*>?, _: Boolean?, newValue: Boolean? ->
            setValue(newValue!!)
            if (newValue && selectedFromGroup != null) {
                selectedFromGroup.set(groupEntry)
            }
        }
        result.selectedProperty().addListener { observable, oldValue, newValue ->
            listener(observable, oldValue, newValue)
        }
        GridPane.setMargin(result, Insets(2.0, 2.0, 2.0, 2.0))

        if (selectedFromGroup != null) {
            // Keeps the primary flag exclusive within a group. When another box of the same group
            // is checked, the shared property changes and every other box unchecks itself, which
            // fires its own listener and calls setValue(false) on its entry. Unchecking a box
            // leaves the property pointing at that entry.
            val chooseOnly = { _: ObservableValue<*>?, _: Any?, newValue: Any? ->
                result.isSelected = newValue == groupEntry
            }
            selectedFromGroup.addListener { observable, oldValue, newValue ->
                chooseOnly(observable, oldValue, newValue)
            }
        }

        return result
    }
    
    /**
     * Creates a text field.
     * @param text The current value of the field.
     * @param setText The setter that does something (applies) with the current value.
     */
    fun getTextField(text: String?, setText: (String) -> Unit): TextField {

        val result = TextField(text)
        // Every edit is written through the setter at once, not when the field loses focus.
        result.textProperty().addListener { observable, oldValue, newValue ->
            onTextChanged(setText, observable, oldValue, newValue)
        }
        
        HBox.setHgrow(result, Priority.ALWAYS)
        return result
    }
    
    // MARK: ProgramSettingsAware2
    
    override fun setProgramSettings(programSettings: ViewContext) {
        programSettingsHolder.setProgramSettings(programSettings)
    }
    
    fun getProgramSettings(): ViewContext {
        return programSettingsHolder.getProgramSettings()
    }
    
    companion object {
        // MARK: helper methods
        
        private fun setGivenName(contact: Contact, givenName: String) {
            contact.givenName = givenName
        }
        
        private fun setAdditionalName(contact: Contact, additionalName: String) {
            contact.additionalName = additionalName
        }
        
        private fun setFamilyName(contact: Contact, familyName: String) {
            contact.familyName = familyName
        }
        
        private fun setFileAs(contact: Contact, fileAs: String) {
            // Trimmed, unlike the name parts and the notes.
            contact.fileAs = StringUtils.trim(fileAs)
        }
        
        private fun setNickname(contact: Contact, nickname: String) {
            contact.nickname = StringUtils.trim(nickname)
        }
        
        private fun setBirthday(contact: Contact, birthday: String) {
            contact.birthday = birthday
        }

        /**
         * Sets the billing information.
         */
        private fun setBillingInformation(contact: Contact, billingInformation: String) {
            contact.billingInformation = StringUtils.trim(billingInformation)
        }
        
        /**
         * Sets the content (notes).
         */
        private fun setNotes(contact: Contact, content: String) {
            contact.content = content
            // Saving notes always marks them as plain text.
            contact.contentType = "TEXT_PLAIN"
        }
        
        // MARK: sections
        
        // MARK: phones
        
        /**
         * Indicates whether the phone is the primary phone. Only sets the value.
         * Does not deal with flipping it when another one has also selected it.
         */
        private fun setPhonePrimary(contactPhoneNumber: ContactPhoneNumber, newValue: Boolean) {
            contactPhoneNumber.prim = newValue
        }

        private fun phoneRelLabel(controller: ContactEditController, key: String) : String {
            return ContactPhoneNumber.getRelLabel(controller.getProgramSettings().bundle, key)
        }

        /**
         * Sets the relation if a new value was selected.
         * @param contactPhoneNumber The number to change the relation of.
         * @param relation the new relation to set.
         */
        private fun setPhoneRel(contactPhoneNumber: ContactPhoneNumber, relation: String) {
            contactPhoneNumber.rel = relation
        }

        /**
         * Sets the label of the phone relation.
         * @param contactPhoneNumber The phone number.
         * @param label The label to set.
         */
        private fun setPhoneLabel(contactPhoneNumber: ContactPhoneNumber, label: String) {
            contactPhoneNumber.label = label
        }
        
        private fun setPhoneText(contactPhoneNumber: ContactPhoneNumber, text: String) {
            contactPhoneNumber.text = text
        }
        
        /**
         * @param controller The controller.
         * @param contactPhoneNumber The contact phone number to add
         * @return The pane for the phone.
         */
        private fun createPhoneEntry(controller: ContactEditController, contactPhoneNumber: ContactPhoneNumber): Pane {
            val gridPane = controller.getLabelEditGridPane(109.0)
            val areaCode = controller.translate("phone")
            val selectionsPane = controller.wrapInRow(
                controller.getCheckBox(controller.translate("primary"), contactPhoneNumber.prim,
                    controller.primaryPhoneProperty, contactPhoneNumber) {
                    setPhonePrimary(contactPhoneNumber, it)
                },
                controller.getRelComboBox(
                    controller.translate("rel"),
                    contactPhoneNumber.rel,
                    ContactPhoneNumber.getAvailableRel(),
                    { phoneRelLabel(controller, it) },
                    { setPhoneRel(contactPhoneNumber, it) },
                    editable = true,
                    otherLabel = "http://schemas.google.com/g/2005#other",
                    contactPhoneNumber.label,
                    {
                        setPhoneLabel(contactPhoneNumber, it)
                    }),
                controller.getTextField(contactPhoneNumber.text) {
                    setPhoneText(contactPhoneNumber, it)
                },
            )
            gridPane.addLabeledEntry(areaCode, selectionsPane)
            // Setting the group property here unchecks a box of the same group built earlier. If
            // several loaded phone numbers have prim set, only the last one built keeps it, and
            // the others are written back as false.
            if (contactPhoneNumber.prim) {
                controller.primaryPhoneProperty.set(contactPhoneNumber)
            }
            return gridPane
        }
        
        // MARK: emails

        /**
         * Indicates whether the e-mail is the primary e-mail. Only sets the value.
         * Does not deal with flipping it when another one has also selected it.
         */
        private fun setEmailPrimary(contactEmail: ContactEmail, newValue: Boolean) {
            contactEmail.prim = newValue;
        }

        /**
         * @return The label for the relation of the given e-mail.
         */
        private fun emailRelLabel(controller: ContactEditController, key: String) : String {
            return ContactEmail.getRelLabel(controller.getProgramSettings().bundle, key)
        }

        /**
         * Sets the relation if new value was selected.
         * @param contactEmail The e-mail to change the relation of.
         * @param relation the new relation to set.
         */
        private fun setEmailRel(contactEmail: ContactEmail, relation: String) {
            contactEmail.rel = relation
        }

        /**
         * Sets the label of the e-mail relation.
         * @param contactEmail The e-mail address.
         * @param label The label to set.
         */
        private fun setEmailLabel(contactEmail: ContactEmail, label: String) {
            contactEmail.label = label
        }
        
        private fun setEmailDisplayName(contactEmail: ContactEmail, displayName: String) {
            contactEmail.displayName = displayName
        }

        private fun setEmailAddress(contactEmail: ContactEmail, address: String) {
            contactEmail.address = address
        }
        
        /**
         * @param controller The controller.
         * @param contactEmail The e-mail address.
         * @return The pane for the e-mail.
         */
        private fun createEmailEntry(controller: ContactEditController, contactEmail: ContactEmail): Pane {
            val gridPane = controller.getLabelEditGridPane(109.0)
            val areaCode = controller.translate("email")
            val selectionsPane = controller.wrapInRow(
                controller.getCheckBox(controller.translate("primary"), contactEmail.prim,
                    controller.primaryEmailProperty, contactEmail) {
                    setEmailPrimary(contactEmail, it)
                },
                controller.getRelComboBox(controller.translate("rel"),
                    contactEmail.rel, ContactEmail.getAvailableRel(),
                    { emailRelLabel(controller, it) }, { setEmailRel(contactEmail, it) }, editable = false,
                    otherLabel = "http://schemas.google.com/g/2005#other",
                    otherText = contactEmail.label) {
                    setEmailLabel(contactEmail, it)
                },
                controller.getTextField(contactEmail.displayName) {
                    setEmailDisplayName(contactEmail, it)
                }.withPrompt(controller.translate("displayname")).also {
                    // The display name field is only shown, and only takes space, while the
                    // show-all check box is selected.
                    it.managedProperty().bind(it.visibleProperty())
                    it.visibleProperty().bind(controller.checkShowAllAttributes.selectedProperty())
                },
                controller.getTextField(contactEmail.address) {
                    setEmailAddress(contactEmail, it)
                }.withPrompt(controller.translate("emailaddress"))
                    )
            gridPane.addLabeledEntry(areaCode, selectionsPane)
            if (contactEmail.prim) {
                controller.primaryEmailProperty.set(contactEmail)
            }
            return gridPane
        }
        
        // MARK: group chips

        /**
         * @param contactGroup The group to show.
         */
        private fun createGroupChip(contactGroup: ContactGroup): Pane {
            return StackPane(Label(contactGroup.title))
        }
        
        /**
         * Shows a dialog with the groups, so the user can select one and add it.
         * @return null
         */
        private fun createGroupChipSource(controller: ContactEditController): ContactGroup? {
            val fkAccount = if (controller.contactWithSubobjects.contact.fkAccount != 0)
               controller.contactWithSubobjects.contact.fkAccount
                else if (controller.groups?.isNotEmpty() == true)
                    controller.groups!![0].fkAccount
                else
                    0
            val account = controller.getProgramSettings().calendarData.getAccount(fkAccount)
            // fkAccount 0 means no account is known, and groups of all accounts are offered. For a
            // Google account, system groups whose identifier is not supported are left out. Every
            // other group must belong to an account that syncs contacts.
            val contactGroups = ContactRepository.getInstance().contactGroups.items.filter { it.fkAccount == fkAccount || fkAccount == 0 }.filter {
                if (account?.accountType == Account.AccountType.GOOGLE_CALENDAR && it.systemGroup == "SYSTEM_CONTACT_GROUP"
                    && it.identifier !in SystemContactGroups.getSystemGroupResourceNames()) {
                    false
                } else {
                    controller.getProgramSettings().calendarData.getAccount(it.fkAccount)?.isSyncContacts ?: false
                }
            }
            
            // The titles in the dialog are in the same order as the list passed to the callback,
            // so a chosen index maps to the same group.
            val sortedContactGroups = contactGroups.sorted()

            val choiceListener = GroupSelectionListener(sortedContactGroups, controller)
            val window = controller.checkShowAllAttributes.scene.window
            DialogUtils.showChoiceDialog(choiceListener, null, window, window, *(sortedContactGroups.map { it.title }
                .toTypedArray()))
            
            // Always returns null, so addChip adds nothing itself. The chosen group comes back
            // through GroupSelectionListener.
            return null
        }
        
        // MARK: events

        private fun setEventRel(contactEvent: ContactEvent, relation: String) {
            contactEvent.rel = relation
        }

        private fun setEventLabel(contactEvent: ContactEvent, label: String) {
            contactEvent.label = label
        }
        
        private fun setEventWhen(contactEvent: ContactEvent, value: String) {
            contactEvent.whenEvent = value
        }
        
        private fun eventRelLabel(controller: ContactEditController, relation: String): String {
            return ContactEvent.getRelLabel(controller.getProgramSettings().bundle, relation)
        }
        
        /**
         * @param controller The controller.
         * @param contactEvent The event.
         * @return The pane for the event.
         */
        private fun createEventEntry(controller: ContactEditController, contactEvent: ContactEvent): Pane {
            val gridPane = controller.getLabelEditGridPane(109.0)
            val areaCode = controller.translate("contactevent")
            val selectionsPane = controller.wrapInRow(
                controller.getRelComboBox(controller.translate("rel"),
                    contactEvent.rel, ContactEvent.getAvailableRel(),
                    { eventRelLabel(controller, it) }, { setEventRel(contactEvent, it) }, editable = false,
                    otherLabel = "other",
                    otherText = contactEvent.label
                ) {
                    setEventLabel(contactEvent, it)
                },
                DatePicker().also { picker ->
                    picker.value = CalendarDateParser.parseDate(controller.getProgramSettings().calendarData, contactEvent.whenEvent)
                    picker.promptText = controller.translate("when")
                    picker.valueProperty().addListener { observable, oldValue, newValue ->
                        if (newValue == null) {
                            contactEvent.whenEvent = null
                        } else {
                            formatDateChange({ setEventWhen(contactEvent, it) }, "yyyy-MM-dd", observable, oldValue, newValue)
                        }
                    }
                }
            )
            gridPane.addLabeledEntry(areaCode, selectionsPane)
            return gridPane
        }
        
        // MARK: IMs

        /**
         * Indicates whether the IM address is the primary IM. Only sets the value.
         * Does not deal with flipping it when another one has also selected it.
         */
        private fun setImPrimary(contactIM: ContactIM, newValue: Boolean) {
            contactIM.prim = newValue;
        }

        /**
         * @return The label for the relation of the given IM address.
         */
        private fun imRelLabel(controller: ContactEditController, key: String) : String {
            return ContactIM.getRelLabel(controller.getProgramSettings().bundle, key)
        }

        /**
         * Sets the relation if new value was selected.
         * @param contactIM The IM address to change the relation of.
         * @param relation the new relation to set.
         */
        private fun setImRel(contactIM: ContactIM, relation: String) {
            contactIM.rel = relation
        }

        /**
         * Sets the label of the IM relation.
         * @param contactIM The IM address.
         * @param label The label to set.
         */
        private fun setImLabel(contactIM: ContactIM, label: String) {
            contactIM.label = label
        }

        /**
         * @return The label for the protocol of the IM.
         */
        private fun imProtocolLabel(controller: ContactEditController, s: String): String {
            return ContactIM.getProtocolLabel(controller.getProgramSettings().bundle, s)
        }

        private fun setImProtocol(contactIM: ContactIM, s: String) {
            contactIM.protocol = s
        }
        
        private fun setImAddress(contactIM: ContactIM, address: String) {
            contactIM.address = address
        }
        
        /**
         * @param controller The controller
         * @param contactIM The IM address.
         * @return The pane for the IM address.
         */
        private fun createImEntry(controller: ContactEditController, contactIM: ContactIM): Pane {
            val gridPane = controller.getLabelEditGridPane(109.0)
            val selectionsPane = controller.wrapInRow(
                controller.getCheckBox(controller.translate("primary"), contactIM.prim,
                    controller.primaryImProperty, contactIM) {
                    setImPrimary(contactIM, it)
                },
                controller.getRelComboBox(controller.translate("rel"),
                    contactIM.rel, ContactIM.getAvailableRel(),
                    { imRelLabel(controller, it) }, { setImRel(contactIM, it) }, editable = false,
                    otherLabel = "http://schemas.google.com/g/2005#other",
                    otherText = contactIM.label) {
                    setImLabel(contactIM, it)
                },
                controller.getRelComboBox(controller.translate("protocol"),
                    contactIM.protocol, ContactIM.getAvailableProtocols(),
                    { imProtocolLabel(controller, it) }, { setImProtocol(contactIM, it) }, editable = true),
                controller.getTextField(contactIM.address) {
                    setImAddress(contactIM, it)
                }.withPrompt(controller.translate("address"))
            )
            gridPane.addLabeledEntry("IM", selectionsPane)
            if (contactIM.prim) {
                controller.primaryImProperty.set(contactIM)
            }
            return gridPane
        }
        
        // MARK: organization
        
        private fun organizationRelLabel(controller: ContactEditController, key: String): String {
            return ContactOrganization.getRelLabel(controller.getProgramSettings().bundle, key)
        }

        private fun setOrganizationRel(contactOrganization: ContactOrganization, newValue: String) {
            contactOrganization.rel = newValue
        }

        private fun setOrganizationLabel(contactOrganization: ContactOrganization, newValue: String) {
            contactOrganization.label = newValue
        }
        
        private fun setOrganizationPrimary(contactOrganization: ContactOrganization, newValue: Boolean) {
            contactOrganization.prim = newValue
        }
        
        private fun setOrgDepartment(contactOrganization: ContactOrganization, newValue: String) {
            contactOrganization.orgDepartment = newValue
        }
        
        private fun setOrgJobDescription(contactOrganization: ContactOrganization, newValue: String) {
            contactOrganization.orgJobDescription = newValue
        }
        
        private fun setOrgName(contactOrganization: ContactOrganization, newValue: String) {
            contactOrganization.orgName = newValue
        }
        
        private fun setOrgSymbol(contactOrganization: ContactOrganization, newValue: String) {
            contactOrganization.orgSymbol = newValue
        }
        
        private fun setOrgTitle(contactOrganization: ContactOrganization, newValue: String) {
            contactOrganization.orgTitle = newValue
        }
        
        /**
         * @param controller The controller
         * @param contactOrganization The organization to add.
         * @return The pane for the organization.
         */
        private fun createOrganizationEntry(controller: ContactEditController, contactOrganization: ContactOrganization): Pane {
            val gridPane = controller.getLabelEditGridPane(109.0)
            
            gridPane.addLabeledEntry(controller.translate("rel"), contactOrganization.rel,
                ContactOrganization.getAvailableRel(), { organizationRelLabel(controller, it) },
                { setOrganizationRel(contactOrganization, it) },
                otherLabel = "http://schemas.google.com/g/2005#other",
                otherText = contactOrganization.label,
                setOtherText = { setOrganizationLabel(contactOrganization, it) })
            gridPane.addLabeledEntry(controller.translate("primary"), contactOrganization.prim,
                controller.primaryOrganizationProperty, contactOrganization) {
                setOrganizationPrimary(contactOrganization, it)
            }
            gridPane.addLabeledEntry(controller.translate("department"), contactOrganization.orgDepartment) {
                setOrgDepartment(contactOrganization, it)
            }
            gridPane.addLabeledEntry(controller.translate("jobdescription"), contactOrganization.orgJobDescription) {
                setOrgJobDescription(contactOrganization, it)
            }
            gridPane.addLabeledEntry(controller.translate("company"), contactOrganization.orgName) {
                setOrgName(contactOrganization, it)
            }
            gridPane.addLabeledEntry(controller.translate("symbol"), contactOrganization.orgSymbol) {
                setOrgSymbol(contactOrganization, it)
            }
            gridPane.addLabeledEntry(controller.translate("contacttitle"), contactOrganization.orgTitle) {
                setOrgTitle(contactOrganization, it)
            }
            if (contactOrganization.prim) {
                controller.primaryOrganizationProperty.set(contactOrganization)
            }
            return gridPane
        }
        
        // MARK: address

        /**
         * @return The label for the relation of the given address.
         */
        private fun addressRelLabel(controller: ContactEditController, key: String) : String {
            return ContactStructuredPostalAddress.getRelLabel(controller.getProgramSettings().bundle, key)
        }

        /**
         * Sets the relation if new value was selected.
         * @param contactAddress The address to change the relation of.
         * @param relation the new relation to set.
         */
        private fun setAddressRel(contactAddress: ContactStructuredPostalAddress, relation: String) {
            contactAddress.rel = relation
        }

        private fun setAddressLabel(contactAddress: ContactStructuredPostalAddress, label: String) {
            contactAddress.label = label
        }

        private fun setAddressPrimary(contactAddress: ContactStructuredPostalAddress, new: Boolean) {
            contactAddress.prim = new
        }

        /**
         * Each change of this field rebuilds the formatted address text.
         */
        private fun setAddressStreet(contactAddress: ContactStructuredPostalAddress, controller: ContactEditController, addressTextArea: TextArea, s: String) {
            contactAddress.street = s
            controller.formatPostal(contactAddress, addressTextArea)
        }

        private fun setAddressPobox(contactAddress: ContactStructuredPostalAddress, s: String) {
            contactAddress.pobox = s
        }

        private fun setAddressExtended(contactAddress: ContactStructuredPostalAddress, s: String) {
            contactAddress.extendedAddress = s
        }

        private fun setAddressNeighborhood(contactAddress: ContactStructuredPostalAddress, controller: ContactEditController, addressTextArea: TextArea, s: String) {
            contactAddress.neighborhood = s
            controller.formatPostal(contactAddress, addressTextArea)
        }

        private fun setAddressCity(contactAddress: ContactStructuredPostalAddress, controller: ContactEditController, addressTextArea: TextArea, s: String) {
            contactAddress.city = s
            controller.formatPostal(contactAddress, addressTextArea)
        }

        private fun setAddressSubregion(contactAddress: ContactStructuredPostalAddress, controller: ContactEditController, addressTextArea: TextArea, s: String) {
            contactAddress.subregion = s
            controller.formatPostal(contactAddress, addressTextArea)
        }

        private fun setAddressRegion(contactAddress: ContactStructuredPostalAddress, controller: ContactEditController, addressTextArea: TextArea, s: String) {
            contactAddress.region = s
            controller.formatPostal(contactAddress, addressTextArea)
        }

        private fun setAddressPostcode(contactAddress: ContactStructuredPostalAddress, controller: ContactEditController, addressTextArea: TextArea, s: String) {
            contactAddress.postcode = s
            controller.formatPostal(contactAddress, addressTextArea)
        }

        private fun setAddressCountry(contactAddress: ContactStructuredPostalAddress, s: String) {
            contactAddress.country = s
        }

        private fun setAddressCountryCode(contactAddress: ContactStructuredPostalAddress, s: String) {
            contactAddress.countryCode = s
        }

        private fun setAddressFormatted(contactAddress: ContactStructuredPostalAddress, s: String) {
            contactAddress.formattedAddress = s
        }

        /**
         * @param controller The controller
         * @param contactAddress The address to add.
         * @return The pane for the address.
         */
        private fun createAddressEntry(controller: ContactEditController, contactAddress: ContactStructuredPostalAddress): Pane {
            val gridPane = controller.getLabelEditGridPane(109.0)
            // Created before the fields so the reformatting setters can write into it. The same
            // instance is handed to the formatted address entry below.
            val addressTextArea =  TextArea(contactAddress.formattedAddress)

            gridPane.addLabeledEntry(controller.translate("rel"), contactAddress.rel,
                ContactStructuredPostalAddress.getAvailableRel(), { addressRelLabel(controller, it) },
                { setAddressRel(contactAddress, it) },
                otherLabel = "http://schemas.google.com/g/2005#other",
                otherText = contactAddress.label,
                setOtherText = {
                    setAddressLabel(contactAddress, it)
                })
            gridPane.addLabeledEntry(controller.translate("primary"), contactAddress.prim,
                controller.primaryAddressProperty, contactAddress) {
                setAddressPrimary(contactAddress, it)
            }
            gridPane.addLabeledEntry(controller.translate("street"), contactAddress.street) {
                setAddressStreet(contactAddress, controller, addressTextArea, it)
            }
            gridPane.addLabeledEntry(controller.translate("extendedaddress"), contactAddress.extendedAddress) {
                setAddressExtended(contactAddress, it)
            }
            gridPane.addLabeledEntry(controller.translate("pobox"), contactAddress.pobox) {
                setAddressPobox(contactAddress, it)
            }
            // Unlike the name section, neighborhood, subregion, region and the formatted address
            // are tied to the show-all check box whatever their content.
            gridPane.addLabeledEntry(controller.translate("neighborhood"), controller.checkShowAllAttributes.selectedProperty(), contactAddress.neighborhood) {
                setAddressNeighborhood(contactAddress, controller, addressTextArea, it)
            }
            gridPane.addLabeledEntry(controller.translate("city"), contactAddress.city) {
                setAddressCity(contactAddress, controller, addressTextArea, it)
            }
            gridPane.addLabeledEntry(controller.translate("subregion"), controller.checkShowAllAttributes.selectedProperty(), contactAddress.subregion) {
                setAddressSubregion(contactAddress, controller, addressTextArea, it)
            }
            gridPane.addLabeledEntry(controller.translate("region"), controller.checkShowAllAttributes.selectedProperty(), contactAddress.region) {
                setAddressRegion(contactAddress, controller, addressTextArea, it)
            }
            gridPane.addLabeledEntry(controller.translate("postcode"), contactAddress.postcode) {
                setAddressPostcode(contactAddress, controller, addressTextArea, it)
            }
            gridPane.addLabeledEntry(controller.translate("country"), contactAddress.country) {
                // Changing the country does not reformat. The new country only appears in the
                // formatted address after the next change to one of the reformatting fields.
                setAddressCountry(contactAddress, it)
            }
            gridPane.addLabeledEntry(controller.translate("countrycode"), contactAddress.countryCode) {
                setAddressCountryCode(contactAddress, it)
            }

            gridPane.addLabeledTextAreaEntry(controller.translate("formattedaddress"), controller.checkShowAllAttributes.selectedProperty(), contactAddress.formattedAddress, {
                setAddressFormatted(contactAddress, it)
            }, addressTextArea)

            if (contactAddress.prim) {
                controller.primaryAddressProperty.set(contactAddress)
            }
            return gridPane
        }
        
        // MARK: website

        private fun setWebsitePrimary(contactWebsite: ContactWebsite, newValue: Boolean) {
            contactWebsite.prim = newValue
        }

        /**
         * @return The label for the relation of the given website.
         */
        private fun websiteRelLabel(controller: ContactEditController, key: String) : String {
            return ContactWebsite.getRelLabel(controller.getProgramSettings().bundle, key)
        }

        /**
         * Sets the relation if new value was selected.
         * @param contactWebsite The website to change the relation of.
         * @param relation the new relation to set.
         */
        private fun setWebsiteRel(contactWebsite: ContactWebsite, relation: String) {
            contactWebsite.rel = relation
        }

        private fun setWebsiteLabel(contactWebsite: ContactWebsite, label: String) {
            contactWebsite.label = label
        }

        private fun setWebsiteHref(contactWebsite: ContactWebsite, s: String) {
            contactWebsite.href = s
        }
        /**
         * @param controller The controller
         * @param contactWebsite website to add.
         */
        private fun createWebsiteEntry(controller: ContactEditController, contactWebsite: ContactWebsite): Pane {
            val gridPane = controller.getLabelEditGridPane(109.0)
            val areaCode = controller.translate("website")
            val selectionsPane = controller.wrapInRow(
                controller.getCheckBox(controller.translate("primary"), contactWebsite.prim,
                    controller.primaryWebsiteProperty, contactWebsite) {
                    setWebsitePrimary(contactWebsite, it)
                },
                controller.getRelComboBox(controller.translate("rel"),
                    contactWebsite.rel, ContactWebsite.getAvailableRel(),
                    { websiteRelLabel(controller, it) }, { setWebsiteRel(contactWebsite, it) },
                    otherLabel = "other",
                    otherText = contactWebsite.label) {
                    setWebsiteLabel(contactWebsite, it)
                },
                controller.getTextField(contactWebsite.href) {
                    setWebsiteHref(contactWebsite, it)
                }.withPrompt("URL")
            )
            gridPane.addLabeledEntry(areaCode, selectionsPane)
            if (contactWebsite.prim) {
                controller.primaryWebsiteProperty.set(contactWebsite)
            }
            return gridPane
        }
        
        // MARK: relation
        
        private fun relationRelLabel(controller: ContactEditController, key: String): String {
            return ContactRelation.getRelLabel(controller.getProgramSettings().bundle, key)
        }
        
        private fun setRelationRel(contactRelation: ContactRelation, rel: String) {
            contactRelation.rel = rel
        }
        
        private fun setRelationLabel(contactRelation: ContactRelation, rel: String) {
            contactRelation.label = rel
        }
        
        private fun setRelationText(contactRelation: ContactRelation, text: String) {
            contactRelation.text = text
        }
        
        /**
         * @param controller The controller
         * @param contactRelation relation to add.
         */
        private fun createRelationEntry(controller: ContactEditController, contactRelation: ContactRelation): Pane {
            val gridPane = controller.getLabelEditGridPane(109.0)
            val areaCode = controller.translate("relation")
            
            val selectionsPane = controller.wrapInRow(
                controller.getRelComboBox(controller.translate("rel"),
                    contactRelation.rel, ContactRelation.getAvailableRel(),
                    { relationRelLabel(controller, it) }, { setRelationRel(contactRelation, it) },
                    otherLabel = "other",
                    otherText = contactRelation.label) {
                    setRelationLabel(contactRelation, it)
                },
                controller.getTextField(contactRelation.text) {
                    setRelationText(contactRelation, it)
                }.withPrompt(controller.translate("name"))
            )
            gridPane.addLabeledEntry(areaCode, selectionsPane)
            return gridPane
        }
        
        
        
        // MARK: helper methods
        
        
        /**
         * Lambda. Removes an entry
         */
        private fun <T> removeSectionEntry(
            section: Pane?,
            contactItem: T,
            entries: MutableList<T>?
        ) {
            // Removes the first element equal to contactItem. The list must not be null.
            entries!!.remove(contactItem)
        }

        /**
         * Lambda. Removes an entry
         */
        private fun <T> removeSectionRow(
            section: Pane?,
            contactItem: T,
            entries: MutableList<T>?
        ) {
            entries!!.remove(contactItem)
        }

        /**
         * Adds a new entry.
         * @param createNewEntry Creates a new entry in the list.
         * @param entries The entries to append them to.
         * @param builder The form builder to append the element to.
         * @param createSectionView Actually creates the element.
         */
        private fun <T> addNewRow(
            createNewEntry: () -> T?,
            entries: MutableList<T>?,
            builder: FormBuilder,
            createSectionView: (T) -> Pane
        ) {
            // A null entry adds neither a list item nor a row.
            val newEntry = createNewEntry()
            if (newEntry != null) {
                // The new entry is added to the list at once, so it is saved even if all its
                // fields stay empty.
                entries!!.add(newEntry)
                val newItemPane = createSectionView(newEntry)
                val removeable = RemoveableRow(15, newItemPane, RemoveableRow.Position.LEFT) {
                    removeSectionRow(it, newEntry, entries)
                }
                builder.addNodeAt(removeable, null, 0)
            }
        }

        /**
         * Lambda. Called when the "plus button" is clicked.
         */
        private fun onAddClicked(addAction: () -> Unit, actionEvent: MouseEvent) {
            addAction()
        }

        /**
         * Method to be called by lambda, removes an chip entry.
         */
        private fun <T> removeChipEntry(
            section: Pane?,
            contactItem: T,
            entries: MutableList<T>?
        ) {
            entries!!.remove(contactItem)
        }

        /**
         * Adds a new chip.
         * @param createNewEntry The entry to create
         * @param entries The items in the section to add the entry to.
         * @param flowPane The pane to add the entry to
         * @param addButton The add button in front of which the chip is inserted
         * @param createSectionView The view of the entry to add.
         * @param actionEvent The action event that triggered the action.
         */
        private fun <T> addChip(
            createNewEntry: () -> T?,
            entries: MutableList<T>?,
            flowPane: FlowPane,
            addButton: Button,
            createSectionView: (T) -> Pane,
            actionEvent: ActionEvent
        ) {
            val newEntry = createNewEntry()
            if (newEntry != null) {
                entries!!.add(newEntry)
                val newItemPane = RemoveableGroup(createSectionView(newEntry)) {
                    removeChipEntry(it, newEntry, entries)
                }
                // Inserts the chip directly in front of the add button.
                flowPane.children.add(flowPane.children.indexOf(addButton), newItemPane)
            }
        }

        /**
         * Method to be called by the lambda, removes a chip entry from the entries.
         */
        private fun <T> removeChip(
            section: Pane?,
            entries: MutableList<T>?,
            contactItem: T
        ) {
            entries!!.remove(contactItem)
        }

        /**
         * When text was changed.
         * @param setter The setter to set the value in a system-specific way.
         * @param value Value, not used.
         * @param oldValue Old value, not used.
         * @param newValue New value.
         */
        private fun onTextChanged(
            setter: (String) -> Unit,
            value: ObservableValue<*>?,
            oldValue: String?,
            newValue: String
        ) {
            setter(newValue)
        }

        /**
         * Formats a date.
         * @param setter The date setter that does something with a date.
         * @param pattern The pattern of the string to format.
         * @param value The value that changed
         * @param oldValue The old value
         * @param newValue The new value to set.
         */
        private fun formatDateChange(
            setter: (String) -> Unit,
            pattern: String,
            value: ObservableValue<*>?,
            oldValue: LocalDate?,
            newValue: LocalDate)
        {
            // Stores the picked date as text in the given pattern. For example, 5 March 2024 with
            // "yyyy-MM-dd" gives "2024-03-05".
            val dtf = DateTimeFormatter.ofPattern(pattern)
            setter(newValue.format(dtf))
        }

        // MARK: static

        /**
         * Recreates the groups section in the vboxEntries.
         */
        fun recreateGroupsSection(controller: ContactEditController) {
            // Needs groupsSection to be a current child of vBoxEntries. Otherwise indexOf gives -1
            // and the set call throws IndexOutOfBoundsException.
            val indexOfChildren = controller.vBoxEntries.children.indexOf(controller.groupsSection)
            controller.groupsSection = controller.createGroupsSection()
            // Replaces the old section in place, so it keeps its position above the separator.
            controller.vBoxEntries.children[indexOfChildren] = controller.groupsSection
        }
    }
}
