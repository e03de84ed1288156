/*
 * Supplies the key pk, the owning contact's key fkContact and the rel helpers shared by all
 * contact sub-objects. As a mapped superclass, its fields become columns of each subclass's own
 * table. The helpers convert between the stored REL_PREFIX form and the bare type: peopleTypeToRel
 * adds the prefix, relToPeopleType cuts at the last '#', and both relLabel overloads label a rel
 * by that bare type.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;

import java.util.ResourceBundle;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.apache.commons.lang.StringUtils;

/**
 * A row that belongs to a contact (fkContact). Kinds with a type keep it in rel as a Google
 * contacts rel URI ("http://schemas.google.com/g/2005#work"); the People API names the same
 * types without the prefix ("work").
 */
@MappedSuperclass
public abstract class ContactSubobject implements DbEntity {

    public static final String REL_PREFIX = "http://schemas.google.com/g/2005#";

    /**
     * The database assigns pk on insert through the IDENTITY strategy.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkContact;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkContact() {
        return fkContact;
    }

    public void setFkContact(int fkContact) {
        this.fkContact = fkContact;
    }

    /**
     * "work" gives the rel URI ".../2005#work"; null or blank gives the "other" rel.
     */
    public static String peopleTypeToRel(String type) {
        // Whitespace-only text counts as blank too, so "  " also gives the "other" rel.
        return REL_PREFIX + (StringUtils.isBlank(type) ? "other" : type);
    }

    /**
     * The People API type of a rel URI: the part after '#', or the rel itself without one.
     */
    public static String relToPeopleType(String rel) {
        if (rel == null) {
            return null;
        }
        // lastIndexOf means only the final '#' counts: "a#b#work" gives "work", and "#" alone
        // gives an empty string.
        int hash = rel.lastIndexOf('#');
        return hash >= 0 ? rel.substring(hash + 1) : rel;
    }

    /**
     * The translated name of a rel, looked up under its type ("work"); the type itself when the
     * bundle has none.
     */
    public static String relLabel(ResourceBundle bundle, String rel) {
        String type = relToPeopleType(rel);
        if (type == null) {
            return "";
        }
        return bundle != null && bundle.containsKey(type) ? bundle.getString(type) : type;
    }

    public static String relLabel(ConvertTranslations translations, String rel) {
        // Returns the bare type, or "" for a null rel, without consulting translations, so
        // REL_PREFIX + "work" gives "work".
        return StringUtils.defaultString(relToPeopleType(rel));
    }
}
