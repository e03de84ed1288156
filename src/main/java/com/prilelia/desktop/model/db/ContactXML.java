/*
 * Keeps one text value per contact row in xmlContent, tied to its contact through fkContact
 * inherited from ContactSubobject.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;

/**
 * The raw server representation of a contact (a vCard or XML text) kept for upload.
 */
@Entity
public class ContactXML extends ContactSubobject {

    public String xmlContent;

    public String getXmlContent() {
        return xmlContent;
    }

    public void setXmlContent(String xmlContent) {
        this.xmlContent = xmlContent;
    }

}
