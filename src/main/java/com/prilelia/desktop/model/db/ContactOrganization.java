/*
 * Holds one organization entry of a contact. It has six free-text fields (name, department, job
 * description, symbol, title and gwhere) plus rel, label and prim. Its rel is stored in REL_PREFIX
 * form and labelled through ContactSubobject.relLabel. isEmpty decides whether any of the six text
 * fields carries content.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;
import org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.ResourceBundle;

import javax.persistence.Entity;

/**
 * An organization (employer) of a contact.
 */
@Entity
public class ContactOrganization extends ContactSubobject {

    public String orgName;
    public String orgDepartment;
    public String orgJobDescription;
    public String orgSymbol;
    public String orgTitle;
    public String gwhere;
    public String rel;
    public String label;
    public boolean prim;

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgDepartment() {
        return orgDepartment;
    }

    public void setOrgDepartment(String orgDepartment) {
        this.orgDepartment = orgDepartment;
    }

    public String getOrgJobDescription() {
        return orgJobDescription;
    }

    public void setOrgJobDescription(String orgJobDescription) {
        this.orgJobDescription = orgJobDescription;
    }

    public String getOrgSymbol() {
        return orgSymbol;
    }

    public void setOrgSymbol(String orgSymbol) {
        this.orgSymbol = orgSymbol;
    }

    public String getOrgTitle() {
        return orgTitle;
    }

    public void setOrgTitle(String orgTitle) {
        this.orgTitle = orgTitle;
    }

    public String getGwhere() {
        return gwhere;
    }

    public void setGwhere(String gwhere) {
        this.gwhere = gwhere;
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
     * Only work and other are offered for organizations, both in REL_PREFIX form and in that
     * order.
     */
    private static final Set<String> AVAILABLE_REL = new LinkedHashSet<>(Arrays.asList(REL_PREFIX + "work", REL_PREFIX + "other"));

    public static Set<String> getAvailableRel() {
        return AVAILABLE_REL;
    }

    public static String getRelLabel(ResourceBundle bundle, String rel) {
        return relLabel(bundle, rel);
    }

    public static String getRelLabel(ConvertTranslations translations, String rel) {
        return relLabel(translations, rel);
    }

    public boolean isEmpty() {
        // isAllBlank treats null, empty and whitespace-only text alike, so an entry whose six text
        // fields are all like that counts as empty even when rel, label or prim are set. A single
        // non-blank field, such as an orgTitle of "Manager", makes it non-empty.
        return StringUtils.isAllBlank(orgName, orgDepartment, orgJobDescription, orgSymbol, orgTitle, gwhere);
    }

}
