/*
 * Holds one e-mail address of a contact as a ContactSubobject row: the address, a display name,
 * its rel type, a free label and the primary flag. The static methods pass rel handling to the
 * superclass helpers: listing choices, labels from a bundle or translations, and conversion to and
 * from People API types. asEmailAddress and toString turn the row into an EWS address or an "Name
 * <address>" string.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import org.apache.commons.lang.StringUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.ResourceBundle;

import javax.persistence.Entity;
import javax.persistence.Transient;

/**
 * An e-mail address of a contact.
 */
@Entity
public class ContactEmail extends ContactSubobject {

    public String address;
    public String displayName;
    public String rel;
    public String label;
    /**
     * Marks the contact's primary address.
     */
    public boolean prim;

    /**
     * The contact the address belongs to, when it is known.
     */
    @Transient
    public Contact _fkContact;

    public ContactEmail() {
    }

    public ContactEmail(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isPrim() {
        return prim;
    }

    public void setPrim(boolean prim) {
        this.prim = prim;
    }

    /**
     * The LinkedHashSet keeps the order home, work, other for choice lists. getAvailableRel
     * returns this one shared instance to every caller.
     */
    private static final Set<String> AVAILABLE_REL = new LinkedHashSet<>(Arrays.asList(REL_PREFIX + "home", REL_PREFIX + "work", REL_PREFIX + "other"));

    public static Set<String> getAvailableRel() {
        return AVAILABLE_REL;
    }

    public static String getRelLabel(ResourceBundle bundle, String rel) {
        // Both getRelLabel overloads pass straight to the superclass relLabel; they differ only in
        // where the translations come from.
        return relLabel(bundle, rel);
    }

    public static String getRelLabel(ConvertTranslations translations, String rel) {
        return relLabel(translations, rel);
    }

    public static String fromPeopleAPIToRel(String type) {
        // Conversions in both directions go through the ContactSubobject helpers, so all subtypes
        // share one mapping.
        return peopleTypeToRel(type);
    }

    public static String fromRelToPeopleAPI(String rel) {
        return relToPeopleType(rel);
    }

    public EmailAddress asEmailAddress() {
        // Builds an EWS EmailAddress with the display name first and the address second.
        return new EmailAddress(displayName, address);
    }

    @Override
    public String toString() {
        return StringUtils.isBlank(displayName) ? StringUtils.defaultString(address) : displayName + " <" + address + ">";
    }

}
