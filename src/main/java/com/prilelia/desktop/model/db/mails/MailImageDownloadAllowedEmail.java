/*
 * Persists one sender address as a JPA entity, with pk taken from the database identity column.
 * The email is stored exactly as given, without trimming or case folding, so addresses that differ
 * only in case are separate values.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.DbEntity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A sender whose mails may load images from the web.
 */
@Entity
public class MailImageDownloadAllowedEmail implements DbEntity {

    /**
     * No-argument constructor, which JPA needs to load rows.
     */
    public MailImageDownloadAllowedEmail() {
    }

    public MailImageDownloadAllowedEmail(String email) {
        this.email = email;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public String email;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
