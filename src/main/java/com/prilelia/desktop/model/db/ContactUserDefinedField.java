/*
 * Stores one free-form pair for a contact, keyname and valuecontent, as plain text columns tied to
 * the contact through fkContact from ContactSubobject.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;

/**
 * A custom key and value of a contact.
 */
@Entity
public class ContactUserDefinedField extends ContactSubobject {

    public String keyname;
    public String valuecontent;

    public String getKeyname() {
        return keyname;
    }

    public void setKeyname(String keyname) {
        this.keyname = keyname;
    }

    public String getValuecontent() {
        return valuecontent;
    }

    public void setValuecontent(String valuecontent) {
        this.valuecontent = valuecontent;
    }

}
