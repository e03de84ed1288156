/*
 * Holds one web address of a contact: href, a rel type, label and prim. Its rel values are plain
 * words without REL_PREFIX. Labels come from ContactSubobject.relLabel, which uses such a word
 * unchanged as the bundle key.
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
 * A web address of a contact.
 */
@Entity
public class ContactWebsite extends ContactSubobject {

    public String href;
    public String rel;
    public String label;
    public boolean prim;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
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
     * Offered website types in display order. Because they are plain words, "home-page" is both
     * the stored rel and the bundle key looked up for its label.
     */
    private static final Set<String> AVAILABLE_REL = new LinkedHashSet<>(Arrays.asList("home-page", "blog", "profile", "home", "work", "other", "ftp"));

    public static Set<String> getAvailableRel() {
        return AVAILABLE_REL;
    }

    public static String getRelLabel(ResourceBundle bundle, String rel) {
        return relLabel(bundle, rel);
    }

    public static String getRelLabel(ConvertTranslations translations, String rel) {
        return relLabel(translations, rel);
    }

}
