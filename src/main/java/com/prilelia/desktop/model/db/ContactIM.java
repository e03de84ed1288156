/*
 * Stores one instant messaging address of a contact and converts its rel and protocol between the
 * stored form, which carries REL_PREFIX, and the People API form. Rel values go through
 * ContactSubobject's peopleTypeToRel, relToPeopleType and relLabel. Protocols need their own
 * two-way conversion because the People API writes them in camel case. AVAILABLE_REL and
 * AVAILABLE_PROTOCOLS list the offered values in insertion order.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.persistence.Entity;

/**
 * An instant messaging address of a contact; protocol is a rel URI such as ".../2005#SKYPE".
 */
@Entity
public class ContactIM extends ContactSubobject {

    public String address;
    public String protocol;
    public String rel;
    public String label;
    public boolean prim;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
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
        return peopleTypeToRel(type);
    }

    public static String fromRelToPeopleAPI(String rel) {
        return relToPeopleType(rel);
    }

    /**
     * Every protocol is stored as REL_PREFIX plus an upper-case name, the same form
     * fromPeopleAPIToProtocol produces, and the LinkedHashSet keeps the listed order for callers
     * that iterate it.
     */
    private static final Set<String> AVAILABLE_PROTOCOLS = new LinkedHashSet<>(Arrays.asList(REL_PREFIX + "AIM", REL_PREFIX + "MSN", REL_PREFIX + "YAHOO", REL_PREFIX + "SKYPE", REL_PREFIX + "QQ", REL_PREFIX + "GOOGLE_TALK", REL_PREFIX + "ICQ", REL_PREFIX + "JABBER"));

    public static Set<String> getAvailableProtocols() {
        return AVAILABLE_PROTOCOLS;
    }

    /**
     * Protocols share the rel label lookup: the text after '#', such as "SKYPE", is the bundle
     * key, and that text itself is returned when the bundle lacks it.
     */
    public static String getProtocolLabel(ResourceBundle bundle, String protocol) {
        return relLabel(bundle, protocol);
    }

    /**
     * People API protocols are lower camel case ("googleTalk"), the rel URIs upper case with
     * underscores ("GOOGLE_TALK").
     */
    public static String fromPeopleAPIToProtocol(String protocol) {
        if (protocol == null) {
            return null;
        }
        // The regex puts an underscore between each lower-case letter and the upper-case letter
        // after it, then everything goes upper case: "googleTalk" becomes "google_Talk", then
        // REL_PREFIX + "GOOGLE_TALK", while "aim" becomes REL_PREFIX + "AIM".
        return REL_PREFIX + protocol.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
    }

    public static String fromProtocolToPeopleAPI(String protocol) {
        // relToPeopleType keeps only the text after the last '#' and passes null through, so a
        // null protocol returns null here.
        String name = relToPeopleType(protocol);
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        // Lower-cases the name, drops each '_' and upper-cases the letter after it, so
        // "GOOGLE_TALK" gives "googleTalk" and "ICQ" gives "icq", the reverse of
        // fromPeopleAPIToProtocol for the listed protocols.
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

}
