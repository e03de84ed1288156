/*
 * Bundles a contact record with the lists of its sub-objects, so views and syncs can pass one
 * object around. convert fills every list from the contact repository by the contact's primary key
 * and resolves group memberships to group objects, while the plain constructor leaves the lists
 * null. The getters hand out the stored lists themselves and the setters replace them, so whoever
 * changes a returned list changes the entry.
 */
package com.prilelia.desktop.view.contacts;

import com.prilelia.desktop.model.db.Contact;
import com.prilelia.desktop.model.db.ContactEmail;
import com.prilelia.desktop.model.db.ContactEvent;
import com.prilelia.desktop.model.db.ContactGroup;
import com.prilelia.desktop.model.db.ContactIM;
import com.prilelia.desktop.model.db.ContactInGroup;
import com.prilelia.desktop.model.db.ContactOrganization;
import com.prilelia.desktop.model.db.ContactPhoneNumber;
import com.prilelia.desktop.model.db.ContactRelation;
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress;
import com.prilelia.desktop.model.db.ContactUserDefinedField;
import com.prilelia.desktop.model.db.ContactWebsite;
import com.prilelia.desktop.network.contacts.ContactRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact together with its sub-objects (e-mails, phone numbers, addresses ...). A list that is
 * null was not loaded; the editor and the syncs treat it as empty.
 */
public class ContactEntry {

    /**
     * Public, and also returned by getDbContact; both read the same reference.
     */
    public Contact contact;
    private List<ContactEmail> emails;
    private List<ContactEvent> events;
    private List<ContactGroup> groups;
    private List<ContactIM> ims;
    private List<ContactOrganization> organizations;
    private List<ContactPhoneNumber> phoneNumbers;
    private List<ContactStructuredPostalAddress> postalAddresses;
    private List<ContactUserDefinedField> userDefinedFields;
    private List<ContactWebsite> websites;
    private List<ContactRelation> relations;

    /**
     * Only the contact is set; every sub-object list stays null, which marks it as not loaded.
     */
    public ContactEntry(Contact contact) {
        this.contact = contact;
    }

    /**
     * The lists are stored as passed, without copying, and any of them may be null.
     */
    public ContactEntry(Contact contact, List<ContactEmail> emails, List<ContactEvent> events, List<ContactGroup> groups,
                        List<ContactIM> ims, List<ContactOrganization> organizations, List<ContactPhoneNumber> phoneNumbers,
                        List<ContactStructuredPostalAddress> postalAddresses, List<ContactUserDefinedField> userDefinedFields,
                        List<ContactWebsite> websites, List<ContactRelation> relations) {
        this.contact = contact;
        this.emails = emails;
        this.events = events;
        this.groups = groups;
        this.ims = ims;
        this.organizations = organizations;
        this.phoneNumbers = phoneNumbers;
        this.postalAddresses = postalAddresses;
        this.userDefinedFields = userDefinedFields;
        this.websites = websites;
        this.relations = relations;
    }

    /**
     * The contact with all sub-objects and groups stored for it. A macOS contact has none stored.
     */
    public static ContactEntry convert(Contact contact) {
        ContactEntry entry = new ContactEntry(contact);
        // A macOS contact is returned with the contact alone, so all its lists stay null.
        if (contact._macOSContact != null) {
            return entry;
        }
        ContactRepository repository = ContactRepository.getInstance();
        int pk = contact.pk;
        // Each list is copied into a new ArrayList, so adding or removing entries on the entry
        // leaves the list returned by the repository untouched.
        entry.emails = new ArrayList<>(repository.contactEmails.listByContactPk(pk));
        entry.events = new ArrayList<>(repository.contactEvents.listByContactPk(pk));
        entry.ims = new ArrayList<>(repository.contactIms.listByContactPk(pk));
        entry.organizations = new ArrayList<>(repository.contactOrganizations.listByContactPk(pk));
        entry.phoneNumbers = new ArrayList<>(repository.contactPhoneNumbers.listByContactPk(pk));
        entry.postalAddresses = new ArrayList<>(repository.contactAddresses.listByContactPk(pk));
        entry.userDefinedFields = new ArrayList<>(repository.contactUserDefinedFields.listByContactPk(pk));
        entry.websites = new ArrayList<>(repository.contactWebsites.listByContactPk(pk));
        entry.relations = new ArrayList<>(repository.contactRelations.listByContactPk(pk));
        entry.groups = new ArrayList<>();
        // Memberships hold only group keys, so each one is looked up, and a membership whose group
        // is not found is skipped. Example: memberships for groups 3 and 7, with only 3 found,
        // give a single group.
        for (ContactInGroup membership : repository.contactsInGroup.listByContactPk(pk)) {
            ContactGroup group = repository.findGroupByPk(membership.fkContactGroup);
            if (group != null) {
                entry.groups.add(group);
            }
        }
        return entry;
    }

    public Contact getDbContact() {
        return contact;
    }

    /**
     * Returns the stored list itself, or null when it was not loaded.
     */
    public List<ContactEmail> getEmails() {
        return emails;
    }

    /**
     * Stores the reference; passing null marks the e-mails as not loaded again.
     */
    public void setEmails(List<ContactEmail> emails) {
        this.emails = emails;
    }

    public List<ContactEvent> getEvents() {
        return events;
    }

    public void setEvents(List<ContactEvent> events) {
        this.events = events;
    }

    /**
     * Holds only the groups that were found when the entry was converted.
     */
    public List<ContactGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<ContactGroup> groups) {
        this.groups = groups;
    }

    public List<ContactIM> getIms() {
        return ims;
    }

    public void setIms(List<ContactIM> ims) {
        this.ims = ims;
    }

    public List<ContactOrganization> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(List<ContactOrganization> organizations) {
        this.organizations = organizations;
    }

    public List<ContactPhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<ContactPhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public List<ContactStructuredPostalAddress> getPostalAddresses() {
        return postalAddresses;
    }

    public void setPostalAddresses(List<ContactStructuredPostalAddress> postalAddresses) {
        this.postalAddresses = postalAddresses;
    }

    public List<ContactUserDefinedField> getUserDefinedFields() {
        return userDefinedFields;
    }

    public void setUserDefinedFields(List<ContactUserDefinedField> userDefinedFields) {
        this.userDefinedFields = userDefinedFields;
    }

    public List<ContactWebsite> getWebsites() {
        return websites;
    }

    public void setWebsites(List<ContactWebsite> websites) {
        this.websites = websites;
    }

    public List<ContactRelation> getRelations() {
        return relations;
    }

    public void setRelations(List<ContactRelation> relations) {
        this.relations = relations;
    }

    @Override
    public String toString() {
        // A null contact gives an empty string, while a contact without a display name gives
        // "null" through String.valueOf.
        return contact == null ? "" : String.valueOf(contact.displayName);
    }
}
