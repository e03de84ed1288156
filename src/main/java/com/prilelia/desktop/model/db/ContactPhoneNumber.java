/*
 * Holds one phone number of a contact, as text and uri, with a rel type, a label and prim. Rel
 * values are stored with REL_PREFIX. The static helpers list the offered types, label them from a
 * ResourceBundle or ConvertTranslations, and convert to and from the People API type by cutting or
 * adding the prefix, all through ContactSubobject.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.ResourceBundle;

import javax.persistence.Entity;

/**
 * A phone number of a contact; text is the number, uri its tel: form.
 */
@Entity
public class ContactPhoneNumber extends ContactSubobject {

    public String text;
    public String uri;
    public String rel;
    public String label;
    public boolean prim;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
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
     * Offered phone types in display order. The names after REL_PREFIX, such as "work_fax", are
     * also the People API types and the bundle keys that relLabel looks up.
     */
    private static final Set<String> AVAILABLE_REL = new LinkedHashSet<>(Arrays.asList(REL_PREFIX + "mobile", REL_PREFIX + "home", REL_PREFIX + "work", REL_PREFIX + "main", REL_PREFIX + "work_fax", REL_PREFIX + "home_fax", REL_PREFIX + "pager", REL_PREFIX + "other"));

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
        return peopleTypeToRel(type);
    }

    public static String fromRelToPeopleAPI(String rel) {
        return relToPeopleType(rel);
    }

    /**
     * The name of an Exchange phone number key (PhoneNumberKey), used as its label.
     */
    public static String getExchangeLabel(ConvertTranslations translations, String key) {
        // Returns the key unchanged; translations is not consulted.
        return key;
    }

}
