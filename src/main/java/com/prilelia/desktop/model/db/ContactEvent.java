/*
 * Holds one dated entry of a contact as a ContactSubobject row: the ISO date, an optional end
 * time, a raw value string, and its rel type and label. The static methods list the allowed rel
 * values and pass label lookups to the superclass helper.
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
 * A date of a contact (whenEvent is an ISO date), such as an anniversary.
 */
@Entity
public class ContactEvent extends ContactSubobject {

    public String whenEvent;
    /**
     * These are strings as stored; nothing here parses or checks them against whenEvent.
     */
    public String whenEventEndTime;
    public String whenEventValueString;
    public String rel;
    public String label;

    public String getWhenEvent() {
        return whenEvent;
    }

    public void setWhenEvent(String whenEvent) {
        this.whenEvent = whenEvent;
    }

    public String getWhenEventEndTime() {
        return whenEventEndTime;
    }

    public void setWhenEventEndTime(String whenEventEndTime) {
        this.whenEventEndTime = whenEventEndTime;
    }

    public String getWhenEventValueString() {
        return whenEventValueString;
    }

    public void setWhenEventValueString(String whenEventValueString) {
        this.whenEventValueString = whenEventValueString;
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
     * Plain names without REL_PREFIX, unlike ContactEmail's values, kept in the order anniversary,
     * other.
     */
    private static final Set<String> AVAILABLE_REL = new LinkedHashSet<>(Arrays.asList("anniversary", "other"));

    public static Set<String> getAvailableRel() {
        return AVAILABLE_REL;
    }

    public static String getRelLabel(ResourceBundle bundle, String rel) {
        // Both overloads pass straight to the superclass relLabel.
        return relLabel(bundle, rel);
    }

    public static String getRelLabel(ConvertTranslations translations, String rel) {
        return relLabel(translations, rel);
    }

}
