/*
 * Builds the CardDAV form for editing a contact by overriding the section factories of
 * ContactEditController. Organizations, phone numbers, emails, postal addresses and websites each
 * become a section through createChipSection, which gets the controller's list, a localized
 * add-button text, an entry builder and a factory for a blank item. Each entry builder writes user
 * edits straight back into the item it was given through setter lambdas, so the controller's lists
 * hold the edited objects. Some less common fields are passed the selected property of the
 * show-all-attributes checkbox.
 */
package com.prilelia.desktop.controller.contacts

import unnamed.StageWindow.Companion.withPrompt
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.view.LabelEditGridPane
import com.prilelia.desktop.view.contacts.ContactEntry
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import org.apache.commons.lang.StringUtils

/**
 * A view controller for editing CardDAV contacts.
 */
internal class ContactEditCardDAVController : ContactEditController() {

  /**
   * Adds a single full-name row to the grid the caller supplies.
   */
  override fun addCustomEntries(contactWithSubobjects: ContactEntry, result: LabelEditGridPane) {
    val contact = contactWithSubobjects.contact

    // The checkbox property is passed only when the full name is null, empty or whitespace, and
    // null otherwise. Each edit stores the trimmed text and sets fullNameEdited.
    result.addLabeledEntry(translate("fullname"),
        if (StringUtils.isBlank(contact.fullName)) checkShowAllAttributes.selectedProperty() else null,
        contact.fullName) { contact.fullName = StringUtils.trim(it); fullNameEdited = true }
  }

  /**
   * Returns an empty HBox, so this form puts no photo controls in the photo area.
   */
  override fun createPhotoSection(): Pane {
    return HBox()
  }

  override fun createOrganizationSection(): EntrySection<ContactOrganization> =
      createChipSection(this.organizations, getProgramSettings().bundle.getString("addorganization"),
          ::createOrganizationEntry, ::newOrganization)
  
  private fun createOrganizationEntry(contactOrganization: ContactOrganization): Pane {
    // Each entry grid is 31 narrower than firstColWidth, the same width used by every entry
    // builder in this class.
    val result = getLabelEditGridPane(firstColWidth-31)
    result.addLabeledEntry(translate("name"), contactOrganization.orgName) { contactOrganization.orgName = it }
    return result
  }
  
  private fun newOrganization(): ContactOrganization = ContactOrganization()
  
  override fun createPhoneSection(): EntrySection<ContactPhoneNumber> =
      createChipSection(this.phoneNumbers, getProgramSettings().bundle.getString("addphonenumber"),
          ::createPhoneEntry, ::newPhoneNumber)

  /**
   * Turns a phone rel value into display text using the program's resource bundle.
   */
  private fun phoneRelLabel(rel: String) = ContactPhoneNumber.getRelLabel(getProgramSettings().bundle, rel)

  private fun createPhoneEntry(contactPhoneNumber: ContactPhoneNumber): Pane {
    val result = getLabelEditGridPane(firstColWidth - 31)

    val phoneString = translate("phone")
    val relString = translate("rel")

    // The combo box edits rel and label through the two setter lambdas. Phone passes true for the
    // flag where the email and address builders pass false, and all three pass the same fallback
    // relation string.
    val relCombo = getRelComboBox(relString, contactPhoneNumber.rel, ContactPhoneNumber.getAvailableRel(),
      this::phoneRelLabel, { contactPhoneNumber.rel = it }, true,
      "http://schemas.google.com/g/2005#other", contactPhoneNumber.label, { contactPhoneNumber.label = it })
    val phoneField = getTextField(contactPhoneNumber.text) { contactPhoneNumber.text = it }

    result.addLabeledEntry(phoneString, wrapInRow(relCombo, phoneField))

    // The Uri row uses a fixed, untranslated caption.
    result.addLabeledEntry("Uri", contactPhoneNumber.uri) { contactPhoneNumber.uri = it }

    return result
  }

  private fun newPhoneNumber() = ContactPhoneNumber()
  
  override fun createEmailSection(): EntrySection<ContactEmail> =
      createChipSection(this.emails, getProgramSettings().bundle.getString("addemailaddress"),
          ::createEmailEntry, ::newEmail)

  private fun emailRelLabel(rel: String) = ContactEmail.getRelLabel(getProgramSettings().bundle, rel)

  private fun createEmailEntry(contactEmail: ContactEmail): Pane {
    val result = getLabelEditGridPane(firstColWidth - 31)

    val emailString = translate("email")
    val relString = translate("rel")

    val relCombo = getRelComboBox(relString, contactEmail.rel, ContactEmail.getAvailableRel(),
      this::emailRelLabel, { contactEmail.rel = it }, false,
      "http://schemas.google.com/g/2005#other", contactEmail.label, { contactEmail.label = it })
    // The prompt text appears only while the address field is empty.
    val addressField = getTextField(contactEmail.address) { contactEmail.address = it }
        .withPrompt(translate("emailaddress"))

    result.addLabeledEntry(emailString, wrapInRow(relCombo, addressField))

    return result
  }

  private fun newEmail() = ContactEmail()

  /**
   * These two helpers turn address rel and mail-class values into localized labels for the
   * selectors below.
   */
  private fun addressRelLabel(rel: String) = ContactStructuredPostalAddress.getRelLabel(getProgramSettings().bundle, rel)
  private fun mailClassLabel(rel: String) = ContactStructuredPostalAddress.getMailClassLabel(getProgramSettings().bundle, rel)

  private fun createAddressEntry(contactStructuredPostalAddress: ContactStructuredPostalAddress): Pane {
    val result = getLabelEditGridPane(firstColWidth - 31)

    val relString = translate("rel")
    // This overload of addLabeledEntry adds the rel selector as its own row, unlike phone and
    // email, where the combo box shares a row with the text field.
    result.addLabeledEntry(relString, contactStructuredPostalAddress.rel, ContactStructuredPostalAddress.getAvailableRel(),
      this::addressRelLabel, { contactStructuredPostalAddress.rel = it }, false,
      "http://schemas.google.com/g/2005#other", contactStructuredPostalAddress.label, { contactStructuredPostalAddress.label = it })

    val mailClassString = translate("mailclass")
    // Mail class passes null for the fallback string, the label and the label setter, so only
    // mailClass is edited here. It also gets the show-all-attributes property, as do house name
    // and region.
    result.addLabeledEntry(mailClassString, contactStructuredPostalAddress.mailClass, ContactStructuredPostalAddress.getAvailableMailClass(),
      this::mailClassLabel, { contactStructuredPostalAddress.mailClass = it }, false, null, null, null,
      checkShowAllAttributes.selectedProperty())

    result.addLabeledEntry(translate("housename"), checkShowAllAttributes.selectedProperty(), contactStructuredPostalAddress.housename) { contactStructuredPostalAddress.housename = it }
    result.addLabeledEntry(translate("street"), contactStructuredPostalAddress.street) { contactStructuredPostalAddress.street = it }
    result.addLabeledEntry(translate("pobox"), contactStructuredPostalAddress.pobox) { contactStructuredPostalAddress.pobox = it }
    result.addLabeledEntry(translate("city"), contactStructuredPostalAddress.city) { contactStructuredPostalAddress.city = it }
    result.addLabeledEntry(translate("region"), checkShowAllAttributes.selectedProperty(), contactStructuredPostalAddress.region) { contactStructuredPostalAddress.region = it }
    result.addLabeledEntry(translate("postcode"), contactStructuredPostalAddress.postcode) { contactStructuredPostalAddress.postcode = it }
    result.addLabeledEntry(translate("country"), contactStructuredPostalAddress.country) { contactStructuredPostalAddress.country = it }

    return result
  }

  /**
   * Supplies the blank postal address that the address section creates when the user adds one.
   */
  private fun newEvent() = ContactStructuredPostalAddress()

  override fun createAddressSection(): EntrySection<ContactStructuredPostalAddress> =
      createChipSection(this.postalAddresses, getProgramSettings().bundle.getString("addaddress"),
          ::createAddressEntry, ::newEvent)

  /**
   * Only href is edited. The URL prompt is a fixed string, not a translation.
   */
  private fun createWebsiteEntry(contactWebsite: ContactWebsite): Pane {
    val result = getLabelEditGridPane(firstColWidth - 31)

    val websiteString = translate("website")
    val urlField = getTextField(contactWebsite.href) { contactWebsite.href = it }
        .withPrompt("URL")

    result.addLabeledEntry(websiteString, wrapInRow(urlField))

    return result
  }

  /**
   * Supplies the blank ContactWebsite that the website section creates when the user adds one.
   */
  private fun newIm() = ContactWebsite()

  override fun createWebsiteSection(): EntrySection<ContactWebsite> =
    createChipSection(this.websites, getProgramSettings().bundle.getString("addwebsite"),
      ::createWebsiteEntry, ::newIm)

}
