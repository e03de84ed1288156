/*
 * Holds one postal address of a contact as separate parts, such as street, pobox, neighborhood,
 * city, subregion, region, postcode and country, plus rel, mailClass, label and prim. Both rel and
 * mailClass are stored in REL_PREFIX form and labelled through ContactSubobject.relLabel, and rel
 * converts to and from the People API type there as well. asPhysicalAddressEntry builds the
 * Exchange address object from a subset of the parts.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressEntry;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.ResourceBundle;

import javax.persistence.Entity;

/**
 * A postal address of a contact.
 */
@Entity
public class ContactStructuredPostalAddress extends ContactSubobject {

    public String street;
    public String pobox;
    public String neighborhood;
    public String city;
    public String subregion;
    public String region;
    public String postcode;
    public String country;
    public String countryCode;
    public String extendedAddress;
    public String formattedAddress;
    public String housename;
    public String mailClass;
    public String rel;
    public String label;
    public boolean prim;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPobox() {
        return pobox;
    }

    public void setPobox(String pobox) {
        this.pobox = pobox;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSubregion() {
        return subregion;
    }

    public void setSubregion(String subregion) {
        this.subregion = subregion;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getExtendedAddress() {
        return extendedAddress;
    }

    public void setExtendedAddress(String extendedAddress) {
        this.extendedAddress = extendedAddress;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public String getHousename() {
        return housename;
    }

    public void setHousename(String housename) {
        this.housename = housename;
    }

    public String getMailClass() {
        return mailClass;
    }

    public void setMailClass(String mailClass) {
        this.mailClass = mailClass;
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
     * Offers home, work and other in REL_PREFIX form, in this display order.
     */
    private static final Set<String> AVAILABLE_REL = new LinkedHashSet<>(Arrays.asList(REL_PREFIX + "home", REL_PREFIX + "work", REL_PREFIX + "other"));

    public static Set<String> getAvailableRel() {
        return AVAILABLE_REL;
    }

    public static String getRelLabel(ResourceBundle bundle, String rel) {
        return relLabel(bundle, rel);
    }

    public static String getRelLabel(ConvertTranslations translations, String rel) {
        return relLabel(translations, rel);
    }

    public static String fromPeopleAPIToRel(String type) {
        // A blank or null People API type becomes the "other" rel.
        return peopleTypeToRel(type);
    }

    public static String fromRelToPeopleAPI(String rel) {
        return relToPeopleType(rel);
    }

    /**
     * Mail classes are stored like rels, as REL_PREFIX plus a word, and the word after '#', such
     * as "letters", is what getMailClassLabel looks up.
     */
    private static final Set<String> AVAILABLE_MAIL_CLASS = new LinkedHashSet<>(Arrays.asList(REL_PREFIX + "both", REL_PREFIX + "letters", REL_PREFIX + "parcels", REL_PREFIX + "neither"));

    public static Set<String> getAvailableMailClass() {
        return AVAILABLE_MAIL_CLASS;
    }

    public static String getMailClassLabel(ResourceBundle bundle, String mailClass) {
        // Uses the rel lookup, so REL_PREFIX + "parcels" shows the bundle's "parcels" text, or
        // "parcels" itself when the bundle has no such key. A null mailClass gives an empty
        // string.
        return relLabel(bundle, mailClass);
    }

    /**
     * The name of an Exchange address key (PhysicalAddressKey), used as its label.
     */
    public static String getExchangeLabel(ConvertTranslations translations, String key) {
        // Returns the key as given; translations is not used.
        return key;
    }

    public PhysicalAddressEntry asPhysicalAddressEntry() throws Exception {
        // Only street, city, region (as state), postcode and country (as country or region) reach
        // the Exchange entry, and null parts are passed on as null. pobox, neighborhood,
        // subregion, countryCode, extendedAddress, formattedAddress, housename and mailClass are
        // not carried over. The method declares Exception, so callers must handle or rethrow it.
        PhysicalAddressEntry entry = new PhysicalAddressEntry();
        entry.setStreet(street);
        entry.setCity(city);
        entry.setState(region);
        entry.setPostalCode(postcode);
        entry.setCountryOrRegion(country);
        return entry;
    }

}
