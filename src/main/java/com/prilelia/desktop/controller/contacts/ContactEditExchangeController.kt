/*
 * Builds and runs a JavaFX form for editing one contact and its subobjects, whose phone and
 * address kinds come from the Exchange web services key enums. setContactWithSubobjects copies
 * each subobject list of a ContactEntry into working lists, most of them observable. It then fills
 * vBoxEntries with a group combo box, the photo, name fields, one section per subobject kind,
 * notes and a row of add buttons. Each section pairs a row builder with a creator that either
 * makes a blank item or opens a menu of kinds not yet used; the chosen item goes into the working
 * list and gets a row. Field edits write straight into the model objects, and onSave rebuilds the
 * entry from the working lists and saves it. Both setContactWithSubobjects and onSave read
 * programSettings, so setProgramSettings has to run first.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.ProgramSettingsHolder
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
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.persistency.CalendarDateParser
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.LabelEditGridPane
import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.RemoveableRow.Position
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.desktop.view.custom.FormBuilder
import com.sun.javafx.collections.ObservableListWrapper
import javafx.beans.binding.Bindings
import javafx.beans.property.IntegerProperty
import javafx.beans.property.Property
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ObservableValue
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.ContextMenu
import javafx.scene.control.DatePicker
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.MenuItem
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
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey
import org.apache.commons.lang.StringUtils
import unnamed.StageWindow.Companion.addTextChangeListener
import unnamed.StageWindow.Companion.withPrompt
import java.net.URL
import java.time.format.DateTimeFormatter
import java.util.ResourceBundle

/**
 * Controller for the contact edit view; FXMLLoader injects vBoxEntries and checkShowAllAttributes
 * and then calls initialize.
 */
class ContactEditExchangeController : ProgramSettingsAware2, Initializable {
    /**
     * Holds the ViewContext given to setProgramSettings; the programSettings getter reads it back
     * from here.
     */
    private val programSettingsDelegate = ProgramSettingsHolder()

    /**
     * Container for all generated form content; setContactWithSubobjects clears it before it
     * builds the form again.
     */
    @FXML
    lateinit var vBoxEntries: VBox
        @JvmName("getVBoxEntries") get
        @JvmName("setVBoxEntries") set

    /**
     * Its selected property is the condition handed to optional name fields that are blank, so one
     * checkbox governs all of them.
     */
    @FXML
    lateinit var checkShowAllAttributes: CheckBox
        @JvmName("getCheckShowAllAttributes") get
        @JvmName("setCheckShowAllAttributes") set

    /**
     * Working copies of the contact's subobject lists, null until setContactWithSubobjects runs;
     * onSave passes them into a new ContactEntry.
     */
    private var emails: ObservableList<ContactEmail>? = null
    private var events: ObservableList<ContactEvent>? = null
    /**
     * A plain list with no section of its own: the group combo box replaces its content with the
     * single selected group.
     */
    private var groups: MutableList<ContactGroup>? = null
    private var ims: ObservableList<ContactIM>? = null
    private var organizations: ObservableList<ContactOrganization>? = null
    private var phoneNumbers: ObservableList<ContactPhoneNumber>? = null
    private var postalAddresses: ObservableList<ContactStructuredPostalAddress>? = null
    /**
     * Copied in and passed back in onSave; no row in this form edits it.
     */
    private var userDefinedFields: MutableList<ContactUserDefinedField>? = null
    private var websites: ObservableList<ContactWebsite>? = null
    private var relations: ObservableList<ContactRelation>? = null
    /**
     * The entry being edited; onSave replaces it with an entry built from the working lists.
     */
    private lateinit var contactWithSubobjects: ContactEntry

    private var groupPane: Pane? = null

    /**
     * Fixed at 140, the same as labelWidth.
     */
    val firstColWidth: Double
        get() = 140.0

    /**
     * photo is what the image view shows. onSave writes photoBytes to the repository only when
     * photoChanged is true; the image handlers receive this controller and can reach these public
     * fields.
     */
    var photo: Image? = null
    var photoBytes: ByteArray? = null
    var photoChanged: Boolean = false

    private val maxRows = 3
    private val maxColumns = 3

    /**
     * Label column width for the top panes; rows inside sections use labelWidth - 31, that is 109.
     */
    private val labelWidth = 140.0
    /**
     * Hold the primary phone number and IM; the row builders set them, and getCheckBox can take
     * either one as the shared selection for radio-like checkboxes.
     */
    private val primary_phone = SimpleObjectProperty<ContactPhoneNumber>()
    private val primary_im = SimpleObjectProperty<ContactIM>()

    /**
     * Ties the show-all checkbox two-way to a persisted boolean under the key contactallattr, so
     * its state carries over between dialogs.
     */
    override fun initialize(location: URL?, resources: ResourceBundle?) {
        checkShowAllAttributes.selectedProperty().bindBidirectional(PropertyUtils.createBooleanProperty("contactallattr", false, false) as Property<Boolean?>)
    }

    /**
     * Must run after FXML injection and setProgramSettings. It can be called again, because it
     * clears vBoxEntries and rebuilds everything from the new entry.
     */
    fun setContactWithSubobjects(contactWithSubobjects: ContactEntry) {
        this.contactWithSubobjects = contactWithSubobjects

        val b = contactWithSubobjects.contact

        // When only displayName is filled, it is copied into givenName so that it appears in the
        // first-name field and survives onSave, which rebuilds fullName and displayName from the
        // name parts.
        if (!b.displayName.isNullOrBlank() && b.fullName.isNullOrBlank() && b.givenName.isNullOrBlank() &&
            b.additionalName.isNullOrBlank() && b.familyName.isNullOrBlank() && b.fileAs.isNullOrBlank()) {
            b.givenName = b.displayName
        }

        // toMutableList makes new lists, so adding or removing rows leaves the entry's own lists
        // alone until onSave. The element objects are shared, so field edits go straight into
        // them. A null list becomes an empty one.
        emails = ObservableListWrapper(contactWithSubobjects.emails?.toMutableList() ?: mutableListOf())
        events = ObservableListWrapper(contactWithSubobjects.events?.toMutableList() ?: mutableListOf())
        groups = contactWithSubobjects.groups?.toMutableList() ?: mutableListOf()
        ims = ObservableListWrapper(contactWithSubobjects.ims?.toMutableList() ?: mutableListOf())
        // Organizations whose isEmpty is true are dropped, so they get no row and are left out of
        // the list that onSave passes on.
        organizations = ObservableListWrapper(
            (contactWithSubobjects.organizations?.toMutableList() ?: mutableListOf()).filter { !it.isEmpty }.toMutableList()
        )
        phoneNumbers = ObservableListWrapper(contactWithSubobjects.phoneNumbers?.toMutableList() ?: mutableListOf())
        postalAddresses = ObservableListWrapper(contactWithSubobjects.postalAddresses?.toMutableList() ?: mutableListOf())
        userDefinedFields = contactWithSubobjects.userDefinedFields?.toMutableList() ?: mutableListOf()
        websites = ObservableListWrapper(contactWithSubobjects.websites?.toMutableList() ?: mutableListOf())
        relations = ObservableListWrapper(contactWithSubobjects.relations?.toMutableList() ?: mutableListOf())

        // A null result falls back to the unknown-person image below.
        photo = ContactRepository.getContactImage(contactWithSubobjects.contact)

        vBoxEntries.children.clear()

        // groups has to be filled before this call, because createGroupPane reads it for both the
        // account and the preselected group.
        groupPane = createGroupPane()
        vBoxEntries.children.add(groupPane)

        vBoxEntries.children.add(DialogUtils.createSeparator())

        // An 80x80 photo; a click goes to ImageClickHandler and a context-menu request goes to
        // ClearImageMenuHandler, and both are given this controller and the view.
        vBoxEntries.children.add(StackPane().also {
            val image = photo?.let { image -> ImageView(image) } ?: ImageView(ContactRepository.getUnknownPersonImage())
            image.fitWidth = 80.0
            image.fitHeight = 80.0
            DialogUtils.styleImageView(image)
            it.children.add(image)
            StackPane.setAlignment(image, Pos.CENTER)
            image.setOnMouseClicked(ImageClickHandler(this, image))
            image.setOnContextMenuRequested(ClearImageMenuHandler(this, image))
        })

        vBoxEntries.children.add(createLabelPane(labelWidth).also {
            val bc = this.contactWithSubobjects.contact
            // The three name parts sit in one growing row, and each field writes to the contact on
            // every text change.
            it.addLabeledEntry(
                getString("name"),
                HBox(5.0, *arrayOf(
                    createTextField(bc.givenName).withPrompt(getString("firstname")).addTextChangeListener { bc.givenName = it },
                    createTextField(bc.additionalName).withPrompt(getString("middlename")).addTextChangeListener { bc.additionalName = it },
                    createTextField(bc.familyName).withPrompt(getString("lastname")).addTextChangeListener { bc.familyName = it }
                )).also { GridPane.setHgrow(it, Priority.ALWAYS) }
            )
            // A blank title is passed the show-all checkbox state as its condition, while a filled
            // one gets null; the same pattern repeats for suffix, file-as and nickname, and each
            // value is trimmed before it is stored.
            it.addLabeledEntry(
                getString("contacttitle"),
                if (StringUtils.isBlank(bc.title)) checkShowAllAttributes.selectedProperty() else null, bc.title
            ) {
                bc.title = StringUtils.trim(it)
            }
            it.addLabeledEntry(
                getString("suffix"),
                if (StringUtils.isBlank(bc.nameSuffix)) checkShowAllAttributes.selectedProperty() else null, bc.nameSuffix
            ) {
                bc.nameSuffix = StringUtils.trim(it)
            }
            it.addLabeledEntry(
                getString("fileas"),
                if (StringUtils.isBlank(bc.fileAs)) checkShowAllAttributes.selectedProperty() else null, bc.fileAs
            ) {
                bc.fileAs = StringUtils.trim(it)
            }
            it.addLabeledEntry(
                getString("nickname"),
                if (StringUtils.isBlank(bc.nickname)) checkShowAllAttributes.selectedProperty() else null, bc.nickname
            ) {
                bc.nickname = StringUtils.trim(it)
            }
            // The birthday entry uses the pattern yyyy-MM-dd, and the picked value is written
            // straight back to the contact.
            it.addLabeledDateEntry(getString("birthday"), bc.birthday, "yyyy-MM-dd") {
                bc.birthday = it
            }
        })

        // The last argument caps the size of each section's list: phones at one per PhoneNumberKey
        // value, e-mail and IM at 3, events at 1, addresses at 3, websites at 2, with no cap for
        // organizations and relations. The menus offer only kinds not yet used, so for events the
        // single anniversary entry and the cap of 1 agree.
        val phoneNumberSection = createSection(phoneNumbers, getString("addphonenumber"), this::createPhoneRow, this::showPhoneMenu, PhoneNumberKey.values().size)
        vBoxEntries.children.add(phoneNumberSection.pane)
        val emailSection = createSection(emails, getString("addemailaddress"), this::createEmailRow, this::addNewEmail, 3)
        vBoxEntries.children.add(emailSection.pane)
        val eventSection = createSection(events, getString("addevent"), this::createEventRow, this::showEventMenu, 1)
        vBoxEntries.children.add(eventSection.pane)
        val imSection = createSection(ims, getString("addIMaddress"), this::createImRow, this::addNewIm, 3)
        vBoxEntries.children.add(imSection.pane)
        val organizationSection = createSection(organizations, getString("addorganization"), this::createOrganizationRow, this::addNewOrganization, null)
        vBoxEntries.children.add(organizationSection.pane)
        val addressSection = createSection(postalAddresses, getString("addaddress"), this::createAddressRow, this::showAddressMenu, 3)
        vBoxEntries.children.add(addressSection.pane)
        val websiteSection = createSection(websites, getString("addwebsite"), this::createWebsiteRow, this::showWebsiteMenu, 2)
        vBoxEntries.children.add(websiteSection.pane)
        val relationSection = createSection(relations, getString("addrelation"), this::createRelationRow, this::showRelationMenu, null)
        vBoxEntries.children.add(relationSection.pane)

        vBoxEntries.children.add(createLabelPane(labelWidth).also {
            val bc = this.contactWithSubobjects.contact
            it.addLabeledTextAreaEntry(getString("notes"), bc.content) { bc.content = it }
        })

        // These buttons create the first item of each section, since a section's own plus button
        // is hidden until it has a row. Their disable bindings use the same caps as the sections,
        // and organization and relation have none.
        vBoxEntries.children.add(FlowPane(5.0, 5.0,
            createAddButton(getString("phone"), phoneNumberSection).also {
                it.disableProperty().bind(Bindings.greaterThanOrEqual(Bindings.size(phoneNumbers), PhoneNumberKey.values().size))
            },
            createAddButton(getString("email"), emailSection).also {
                it.disableProperty().bind(Bindings.greaterThanOrEqual(Bindings.size(emails), 3))
            },
            createAddButton(getString("contactevent"), eventSection).also {
                it.disableProperty().bind(Bindings.greaterThanOrEqual(Bindings.size(events), 1))
            },
            createAddButton(getString("IM"), imSection).also {
                it.disableProperty().bind(Bindings.greaterThanOrEqual(Bindings.size(ims), 3))
            },
            createAddButton(getString("organization"), organizationSection),
            createAddButton(getString("address"), addressSection).also {
                it.disableProperty().bind(Bindings.greaterThanOrEqual(Bindings.size(postalAddresses), 3))
            },
            createAddButton(getString("website"), websiteSection).also {
                it.disableProperty().bind(Bindings.greaterThanOrEqual(Bindings.size(websites), 2))
            },
            createAddButton(getString("relation"), relationSection)
        ))
    }

    /**
     * Passes the button's own screen position to the section, so any menu the creator opens
     * appears at the button.
     */
    private fun createAddButton(s: String, section: PositionEntrySection<*>): Node = Button(s).also { button ->
        button.graphic = EventFormatter.createAdjustedIcon("plusbutton.png", null, 16)
        button.setOnAction {
            section.onCreate(ScreenPoint(button))
        }
    }

    /**
     * Every grid pane is made with the calendar data from programSettings and the given label
     * width.
     */
    private fun createLabelPane(labelWidth: Double) = LabelEditGridPane(programSettings.calendarData, labelWidth)

    /**
     * Builds one editable list section. function makes the row for an item, and function1 is the
     * creator: it gets a screen point and a callback, and calls that callback with each new item.
     * integer, when given, caps the list size.
     */
    private fun <T> createSection(
        list: List<T>?,
        label: String,
        function: (T) -> Pane,
        function1: (ScreenPoint, (T) -> Unit) -> Unit,
        integer: Int?
    ): PositionEntrySection<T> {
        val box =  VBox(5.0)

        val rows = FormBuilder(box)

        // Reusing the ObservableList itself matters: additions and removals then change the field
        // that onSave reads and that the add-button size bindings watch.
        val list1 = if (list is ObservableList) {
            list
        } else {
            ObservableListWrapper(list)
        };

        // Each existing item gets a removable row whose remove callback takes the item out of
        // list1.
        list?.forEach {
            rows.addNodeAt(RemoveableRow(15, function.invoke(it), Position.LEFT) { pane ->
                removeItem(list1, it, pane)
            }, null, 0)
        }

        // The creator decides when and whether the callback runs; showPhoneMenu runs it only after
        // a menu item is picked, while addNewEmail runs it at once.
        val function2: (ScreenPoint) -> Unit = {
            function1.invoke(it){
                addListItem(list1, rows, function, it)
            }
        }

        val button = Utils.createPlusButton(EventHandler<MouseEvent> { function2.invoke(ScreenPoint(it!!)) }).also {
            StackPane.setAlignment(it, Pos.BOTTOM_CENTER)
            StackPane.setMargin(it, Insets(0.0, 0.0, 6.0, 0.0))
            // With a cap of 3, the plus button stays visible for sizes 0 to 2 and hides at 3; a
            // null cap leaves it visible.
            if (integer != null) {
                it.visibleProperty().bind(Bindings.lessThan(Bindings.size(list1), integer))
            }
        }

        // The plus column is shown only while the box has rows, and managed follows visible, so an
        // empty section takes no space.
        val stackPane = StackPane(button).also {
            it.managedProperty().bind(it.visibleProperty())
            it.visibleProperty().bind(Bindings.isNotEmpty(box.children))
        }

        // The returned section exposes the pane and an onCreate action, and createAddButton calls
        // onCreate with its own point.
        return PositionEntrySection(HBox(5.0, box, stackPane).also {
            HBox.setHgrow(box, Priority.ALWAYS)
        }) {
            function2.invoke(it)
        }
    }

    /**
     * The item joins the list before its row is built, so size bindings update and organization
     * rows see the right index.
     */
    private fun <T> addListItem(list: ObservableList<T>, rows: FormBuilder, function: (T) -> Pane, o: T) {
        list.add(o)
        rows.addNodeAt(RemoveableRow(15, function.invoke(o), Position.LEFT){
            removeItem(list, o, it)
        }, null, 0)
    }

    /**
     * Removes the item from the working list, which keeps it out of onSave and lowers the size
     * that the caps are bound to.
     */
    private fun <T> removeItem(list: ObservableList<T>, o: T, pane: Pane) {
        list.remove(o)
    }

    /**
     * A contact is kept in at most one group here: every new selection replaces the whole groups
     * list.
     */
    private fun onGroupChanged(contactEditExchangeController: ContactEditExchangeController, value: ObservableValue<*>?, group: ContactGroup?, group1: ContactGroup?) {
        contactEditExchangeController.groups?.clear()
        contactEditExchangeController.groups?.add(group1!!)
    }

    /**
     * Uses the contact's account, or the first group's account when the contact has 0. Groups are
     * offered from that account, or from any account when the id is still 0, and only when the
     * owning account syncs contacts. Example: fkAccount 0 and a first group with fkAccount 5 means
     * only groups of account 5 are offered.
     */
    private fun createGroupPane(): Pane {
        var accountId = contactWithSubobjects.contact.fkAccount
        if (accountId == 0 && groups?.isNotEmpty() == true) {
            accountId = groups!![0]!!.fkAccount
        }
        val finalAccountId = accountId

        val repository = ContactRepository.getInstance()
        val groupList = repository.contactGroups.items.filter {
            if (it!!.fkAccount == finalAccountId || finalAccountId == 0) {
                programSettings.calendarData.getAccount(it.fkAccount)?.isSyncContacts ?: false
            } else {
                false
            }
        }.sorted()

        return createLabelPane(labelWidth).also { pane ->
            pane.addLabeledEntry(
                programSettings.translations.getString("group"),
                ComboBox<ContactGroup?>(
                    ObservableListWrapper(
                        groupList
                    )
                ).also {
                    // The listener is added before the preselection below, so selecting the
                    // contact's first group also runs onGroupChanged and resets groups to that one
                    // group.
                    it.selectionModel.selectedItemProperty().addListener { value, group, group1 ->
                        onGroupChanged(this, value, group, group1)
                    }
                    it.cellFactory = ContactGroupCellFactory()
                    it.selectionModel.select(contactWithSubobjects.groups?.getOrNull(0))
                }
            )
        }
    }

    /**
     * Reads the ViewContext stored by setProgramSettings; translations, calendar data, accounts,
     * sync and the view refresh all come through it.
     */
    val programSettings: ViewContext
        get() = programSettingsDelegate.getProgramSettings()

    override fun setProgramSettings(programSettings: ViewContext) {
        programSettingsDelegate.setProgramSettings(programSettings)
    }

    /**
     * Looks up a translated text by key, and every label in the form goes through it.
     */
    internal fun getString(s: String): String = programSettings.translations.getString(s)

    /**
     * Unbounded max width plus horizontal grow lets the three name fields share the row.
     */
    private fun createTextField(s: String?): TextField = TextField(s).also {
        it.maxWidth = Double.MAX_VALUE
        HBox.setHgrow(it, Priority.ALWAYS)
    }

    /**
     * setValue runs on every change, including unchecks. When selectedFromGroup is given, checking
     * a box stores its groupEntry there, and every box watching that property stays checked only
     * if its own entry equals the new value, so one box per group is checked.
     */
    fun <T> getCheckBox(
        label: String,
        value: Boolean,
        selectedFromGroup: SimpleObjectProperty<T>?,
        groupEntry: T,
        setValue: (Boolean) -> Unit
    ): CheckBox {
        val box = CheckBox(label)
        box.isSelected = value
        box.selectedProperty().addListener { value, b, selected ->
            setValue.invoke(selected)
            if (selected && selectedFromGroup != null) {
                selectedFromGroup.set(groupEntry)
            }
        }
        GridPane.setMargin(box, Insets(2.0))

        if (selectedFromGroup != null) {
            selectedFromGroup.addListener { value, oldEntry, newEntry ->
                box.isSelected = newEntry == groupEntry
            }
        }

        return box
    }

    /**
     * Lines the given nodes up on their baseline with 5 pixels of spacing and lets the row grow in
     * a grid column.
     */
    private fun wrapInRow(vararg elements: Node?): Region = HBox(5.0, *elements).also {
        it.alignment = Pos.BASELINE_LEFT
        GridPane.setMargin(it, Insets(2.0))
        GridPane.setHgrow(it, Priority.ALWAYS)
    }

    /**
     * Every text change is written through setText at once, so there is no separate commit step
     * before onSave.
     */
    fun getTextField(text: String?, setText: (String) -> Unit): TextField {
        val textField = TextField(text)
        textField.textProperty().addListener { value, s, s1 ->
            setText.invoke(s1)
        }
        HBox.setHgrow(textField, Priority.ALWAYS)
        return textField
    }

    private fun createEmailRow(email: ContactEmail): Pane {
        return createLabelPane(labelWidth - 31).also {
            it.addLabeledEntry(
                getString("email"),
                wrapInRow(
                    getTextField(email.address) { email.address = it }.withPrompt(getString("emailaddress"))
                )
            )
        }
    }

    /**
     * Options hold the raw keys, and textForOption gives their display text; map goes from display
     * text to key. Giving otherLabel makes the box editable. The start value is text, or
     * otherLabel when text is null, and that otherLabel is replaced by otherText when otherText is
     * not blank. Example: text null, otherLabel "other" and otherText "Gym" show "Gym".
     */
    fun getRelComboBox(label: String, text: String?, availableOptions: Set<String>, textForOption: (String) -> String, setText: (String) -> Unit, editable: Boolean = false, otherLabel: String? = null, otherText: String? = null, setOtherText: ((String) -> Unit)? = null): ComboBox<String> {
        val s1 = text ?: otherLabel
        val map = availableOptions.associateBy { textForOption.invoke(it) }
        return ComboBox<String>(ObservableListWrapper(availableOptions.toList())).also {
            it.isEditable = editable || otherLabel != null
            it.value = if (otherLabel != null && s1 == otherLabel && !StringUtils.isBlank(otherText)) otherText ?: otherLabel else s1

            it.valueProperty().addListener { value, s, s1 ->
                notifyOptionChanged(otherLabel != null, map, setText, availableOptions, otherLabel, setOtherText, value, s, s1)
            }
            it.setCellFactory { OptionCell(textForOption) }
            it.converter = FilteredStringConverter(availableOptions, textForOption)
        }
    }

    /**
     * Cells show the display text for a raw key; empty cells show nothing.
     */
    private class OptionCell(val textForOption: (String) -> String) : ListCell<String>() {
        override fun updateItem(item: String?, empty: Boolean) {
            super.updateItem(item, empty)

            text = if (empty) "" else textForOption(item ?: "")
        }
    }

    /**
     * The row label is the stored key name. A number flagged prim becomes primary_phone when its
     * row is built.
     */
    private fun createPhoneRow(number: ContactPhoneNumber): Pane {
        return createLabelPane(labelWidth - 31).also {
            it.addLabeledEntry(number.label, wrapInRow(getTextField(number.text) { number.text = it }))
            if (number.prim) {
                primary_phone.set(number)
            }

        }
    }

    /**
     * whenEvent is parsed for the picker and written back as yyyy-MM-dd, and clearing the picker
     * stores null.
     */
    private fun createEventRow(event: ContactEvent): Pane {
        return createLabelPane(labelWidth - 31).also { pane ->
            pane.addLabeledEntry(
                getString("contactevent"),
                wrapInRow(
                    Label(ContactEvent.getRelLabel(programSettings.translations, event.rel)),
                    DatePicker().also {
                        it.value = CalendarDateParser.parseDate(programSettings.calendarData, event.whenEvent)
                        it.promptText = getString("when")
                        it.valueProperty().addListener { value, localDate, date ->
                            event.whenEvent = date?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                        }
                    }
                )
            )
        }
    }

    private fun createImRow(im: ContactIM): Pane {
        return createLabelPane(labelWidth - 31).also { pane ->
            pane.addLabeledEntry(
                "IM",
                wrapInRow(getTextField(im.address) { im.address = it }.withPrompt(getString("address")))
            )
            // An IM flagged prim becomes primary_im when its row is built.
            if (im.prim) {
                primary_im.set(im)
            }
        }
    }

    /**
     * Job description and department get a condition that is true while this organization is first
     * in the list; indexProperty keeps it current, so removing the first organization makes the
     * next one's condition true.
     */
    private fun createOrganizationRow(organization: ContactOrganization): Pane {
        return createLabelPane(labelWidth - 31).also { pane ->
            pane.addLabeledEntry(
                getString("jobdescription"),
                Bindings.equal(0, organizations!!.indexProperty(organization)),
                organization.orgJobDescription,
            ) { organization.orgJobDescription = it }
            pane.addLabeledEntry(
                getString("name"),
                organization.orgName,
            ) { organization.orgName = (it) }
            pane.addLabeledEntry(
                getString("department"),
                Bindings.equal(0, organizations!!.indexProperty(organization)),
                organization.orgDepartment,
            ) { organization.orgDepartment = it }
        }
    }

    /**
     * A header shows the address's stored label, followed by four free-text fields.
     */
    private fun createAddressRow(address: ContactStructuredPostalAddress): Pane {
        return createLabelPane(labelWidth - 31).also { pane ->
            pane.addBoldHeader(address.label)

            pane.addLabeledEntry(
                getString("street"),
                address.street,
            ) { address.street = it }
            pane.addLabeledEntry(
                getString("city"),
                address.city,
            ) { address.city = it }
            pane.addLabeledEntry(
                getString("postcode"),
                address.postcode,
            ) { address.postcode = it }
            pane.addLabeledEntry(
                getString("country"),
                address.country,
            ) { address.country = it }
        }
    }

    /**
     * The kind label comes from the website's rel, and the field writes href on every change.
     */
    private fun createWebsiteRow(website: ContactWebsite): Pane {
        return createLabelPane(labelWidth - 31).also { pane ->
            pane.addLabeledEntry(
                getString("website"),
                wrapInRow(
                    Label(ContactWebsite.getRelLabel(programSettings.translations, website.rel)),
                    getTextField(website.href) {
                        website.href = it
                    }.withPrompt("URL")
                )
            )
        }
    }

    /**
     * The kind label comes from the relation's rel, and the field writes the related name on every
     * change.
     */
    private fun createRelationRow(relation: ContactRelation): Pane {
        return createLabelPane(labelWidth - 31).also { pane ->
            pane.addLabeledEntry(
                getString("relation"),
                wrapInRow(
                    Label(ContactRelation.getRelLabel(programSettings.translations, relation.rel)),
                    getTextField(relation.text) {
                        relation.text = it
                    }.withPrompt(getString("name"))
                )
            )
        }
    }

    // With an "other" option, text that matches no known option selects that option and is passed on separately.
    private fun notifyOptionChanged(
        hasOtherLabel: Boolean,
        map: Map<String, String>,
        setText: (String) -> Unit,
        availableOptions: Set<String>,
        otherLabel: String?,
        setOtherText: ((String) -> Unit)?,
        value: ObservableValue<*>?,
        s: String?,
        s1: String
    ) {
        if (hasOtherLabel) {
            // Example: with a map from "Work" to "work", typing "Work" stores "work" and typing
            // "work" stores "work", while typing "Gym" stores otherLabel and passes "Gym" to
            // setOtherText.
            map[s1]?.let {
                setText.invoke(it)
            } ?: if (availableOptions.contains(s1)) setText.invoke(s1) else setText.invoke(otherLabel!!).also {
                setOtherText?.invoke(s1)
            }
        } else {
            setText.invoke(s1)
        }
    }

    /**
     * Offers each PhoneNumberKey name not yet used as a label, so each key appears at most once.
     * Once all keys are used, the size cap hides the plus button and disables the add button. The
     * menu opens at the given screen point on the form's window.
     */
    private fun showPhoneMenu(buttonContext: ScreenPoint, createdListener: (ContactPhoneNumber) -> Unit) {
        val contextMenu = ContextMenu()

        val menuItems = (phoneNumbers?.map { it.label } ?: emptyList()).let { phoneNumberLabels ->
            PhoneNumberKey.values().map { it.name }.filter { !phoneNumberLabels.contains(it) }.map { key ->
                val label = ContactPhoneNumber.getExchangeLabel(programSettings.context, key)

                MenuItem(label).also { menuItem ->
                    menuItem.setOnAction {
                        addPhoneNumber(createdListener, key, it)
                    }
                }
            }
        }

        contextMenu.items.addAll(menuItems)

        contextMenu.show(vBoxEntries.scene.window, buttonContext.screenX, buttonContext.screenY)
    }

    /**
     * Makes a phone number labelled with the chosen key and hands it to the section, which adds it
     * to the list and builds its row.
     */
    private fun addPhoneNumber(createdListener: (ContactPhoneNumber) -> Unit, key: String, actionEvent: ActionEvent) {
        val contactPhoneNumber = ContactPhoneNumber().also {
            it.label = key
        }
        createdListener.invoke(contactPhoneNumber)
    }

    /**
     * The only kind offered is anniversary, and only while no event has it.
     */
    private fun showEventMenu(buttonContext: ScreenPoint, createdListener: (ContactEvent) -> Unit) {
        val contextMenu = ContextMenu()

        val menuItems = (events?.map { it.rel } ?: emptyList()).let { eventRelNames ->
            listOf("anniversary").filter { !eventRelNames.contains(it) }.map { key ->
                val label = ContactEvent.getRelLabel(programSettings.translations, key)

                MenuItem(label).also { menuItem ->
                    menuItem.setOnAction {
                        addEvent(createdListener, key, it)
                    }
                }
            }
        }

        contextMenu.items.addAll(menuItems)

        contextMenu.show(vBoxEntries.scene.window, buttonContext.screenX, buttonContext.screenY)
    }

    /**
     * Makes an event with the chosen rel and hands it to the section callback.
     */
    private fun addEvent(createdListener: (ContactEvent) -> Unit, key: String, actionEvent: ActionEvent) {
        val event = ContactEvent()
        event.rel = key
        createdListener.invoke(event)
    }

    /**
     * Offers the PhysicalAddressKey names not yet used, within the section cap of 3.
     */
    private fun showAddressMenu(buttonContext: ScreenPoint, createdListener: (ContactStructuredPostalAddress) -> Unit) {
        val contextMenu = ContextMenu()

        val menuItems = (postalAddresses?.map { it.label } ?: emptyList()).let { addressLabels ->
            PhysicalAddressKey.values().map { it.name }.filter { !addressLabels.contains(it) }.map { key ->
                val label = ContactStructuredPostalAddress.getExchangeLabel(programSettings.context, key)

                MenuItem(label).also { menuItem ->
                    menuItem.setOnAction {
                        addAddress(createdListener, key, it)
                    }
                }
            }
        }

        contextMenu.items.addAll(menuItems)

        contextMenu.show(vBoxEntries.scene.window, buttonContext.screenX, buttonContext.screenY)
    }

    /**
     * Makes an address labelled with the chosen key and hands it to the section callback.
     */
    private fun addAddress(createdListener: (ContactStructuredPostalAddress) -> Unit, key: String, actionEvent: ActionEvent) {
        val address = ContactStructuredPostalAddress()
        address.label = key
        createdListener.invoke(address)
    }

    /**
     * Offers work and home, each once, which fits the section cap of 2.
     */
    private fun showWebsiteMenu(buttonContext: ScreenPoint, createdListener: (ContactWebsite) -> Unit) {
        val contextMenu = ContextMenu()

        val menuItems = (websites?.map { it.rel } ?: emptyList()).let { relNames ->
            listOf("work", "home").filter { !relNames.contains(it) }.map { key ->
                val label = ContactWebsite.getRelLabel(programSettings.translations, key)

                MenuItem(label).also { menuItem ->
                    menuItem.setOnAction {
                        addWebsite(createdListener, key, it)
                    }
                }
            }
        }

        contextMenu.items.addAll(menuItems)

        contextMenu.show(vBoxEntries.scene.window, buttonContext.screenX, buttonContext.screenY)
    }

    /**
     * Makes a website with the chosen rel and hands it to the section callback.
     */
    private fun addWebsite(createdListener: (ContactWebsite) -> Unit, key: String, actionEvent: ActionEvent) {
        val address = ContactWebsite()
        address.rel = key
        createdListener.invoke(address)
    }

    /**
     * Spouse drops out once used, while child always stays in the menu.
     */
    private fun showRelationMenu(buttonContext: ScreenPoint, createdListener: (ContactRelation) -> Unit) {
        val contextMenu = ContextMenu()

        // Several children may be added, but only one spouse.
        val menuItems = (relations?.map { it.rel } ?: emptyList()).let { relNames ->
            listOf("spouse", "child").filter { it == "child" || !relNames.contains(it) }.map { key ->
                val label = ContactRelation.getRelLabel(programSettings.translations, key)

                MenuItem(label).also { menuItem ->
                    menuItem.setOnAction {
                        addRelation(createdListener, key, it)
                    }
                }
            }
        }

        contextMenu.items.addAll(menuItems)

        contextMenu.show(vBoxEntries.scene.window, buttonContext.screenX, buttonContext.screenY)
    }

    /**
     * Makes a relation with the chosen rel and hands it to the section callback.
     */
    private fun addRelation(createdListener: (ContactRelation) -> Unit, key: String, actionEvent: ActionEvent) {
        val relation = ContactRelation()
        relation.rel = key
        createdListener.invoke(relation)
    }

    /**
     * These three creators open no menu: each makes a blank item and hands it straight to the
     * section callback, so the screen point goes unused.
     */
    private fun addNewEmail(buttonContext: ScreenPoint, function: (ContactEmail) -> Unit) {
        val email = ContactEmail()
        function.invoke(email)
    }

    private fun addNewIm(buttonContext: ScreenPoint, function: (ContactIM) -> Unit) {
        val im = ContactIM()
        function.invoke(im)
    }

    private fun addNewOrganization(buttonContext: ScreenPoint, function: (ContactOrganization) -> Unit) {
        val organization = ContactOrganization()
        function.invoke(organization)
    }

    /**
     * Order: rebuild the entry from the working lists, derive the names, pick an account, then
     * save. The account is the contact's own, else the first group's, else the first account with
     * a contacts scope. When none is found, nothing is saved and the window stays open.
     */
    fun onSave() {
        this.contactWithSubobjects = ContactEntry(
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
            relations
        )

        // Update full name:

        contactWithSubobjects.contact.fullName = MailUtils.join(" ", contactWithSubobjects.contact.givenName, contactWithSubobjects.contact.additionalName, contactWithSubobjects.contact.familyName)
        // displayName always takes the freshly joined full name, so an earlier display name is
        // replaced.
        contactWithSubobjects.contact.displayName = contactWithSubobjects.contact.fullName

        // Objekt speichern:
        val account = if (contactWithSubobjects.contact.fkAccount != 0) {
            programSettings.calendarData.getAccount(contactWithSubobjects.contact.fkAccount)
        } else {
            if (groups!!.size > 0) {
                programSettings.calendarData.getAccount(groups!![0]!!.fkAccount)
            } else {
                programSettings.calendarData.getAccounts().firstOrNull { it._isHasContactsScope() }
            }
        }

        if (account != null) {
            // needsUpload marks the contact for the upload-only sync started after the save.
            contactWithSubobjects.contact.needsUpload = true

            if (photoChanged) {
                ContactRepository.setContactImageBytes(contactWithSubobjects.contact, photoBytes)
            }

            ContactRepository.getInstance().saveContact(contactWithSubobjects, account)

            // The window closes only after saveContact returns; the upload-only sync and the view
            // refresh follow.
            vBoxEntries.scene.window.hide()

            programSettings.actionsManager.startSync(false, SyncType.SYNC_UPLOAD_ONLY)

            programSettings.viewController.refresh()

        }
    }

    /**
     * Starts at the item's current index, or -1 when it is absent, and updates on every change to
     * the list, so bindings built on it follow reordering and removal.
     */
    private infix fun <T> ObservableList<T>.indexProperty(t: T): IntegerProperty = SimpleIntegerProperty(this.indexOf(t)).also { property ->
        addListener(ListChangeListener {
            property.set(this.indexOf(t))
        })
    }
}
