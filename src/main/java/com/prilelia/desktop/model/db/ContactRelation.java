/*
 * Holds one related person of a contact: text is the name, rel the relation type and label free
 * text. Its rel values carry no REL_PREFIX, so the People API conversions return their input
 * unchanged.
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
 * A person related to a contact (text is the name).
 */
@Entity
public class ContactRelation extends ContactSubobject {

    public String text;
    public String rel;
    public String label;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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

    /**
     * These are plain relation names. relLabel still works on them because relToPeopleType returns
     * a value without '#' as it is, so "domestic-partner" is its own bundle key.
     */
    private static final Set<String> AVAILABLE_REL = new LinkedHashSet<>(Arrays.asList("assistant", "brother", "child", "domestic-partner", "father", "friend", "manager", "mother", "parent", "partner", "referred-by", "relative", "sister", "spouse"));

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
        // Identity in both directions, null included.
        return type;
    }

    public static String fromRelToPeopleAPI(String rel) {
        return rel;
    }

}
