/*
 * Persists an address that mail can be sent from as a JPA entity, and builds such addresses in
 * memory from an account or an alias. The two-argument constructor makes an account address. The
 * four-argument one takes the alias pk and keeps the MailAlias in a transient field.
 * getNameAndEmail formats the address for display and toString returns the same text. copyFrom
 * overwrites all four fields from another instance.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.DbEntity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * An address mail can be sent from: an account's own address or one of its aliases. An alias
 * address has the alias's pk; an account address has the negative account pk, so the two never
 * match.
 */
@Entity
public class MailSenderAddress implements DbEntity {

    public MailSenderAddress() {
    }

    public MailSenderAddress(int fkMailAccount, String emailaddress) {
        // Account 4 gives pk -4; account 0 gives pk 0, the same value as an unset pk.
        this.pk = -fkMailAccount;
        this.fkMailAccount = fkMailAccount;
        this.emailaddress = emailaddress;
    }

    public MailSenderAddress(int fkMailAccount, int pk, String emailaddress, MailAlias mailAlias) {
        this.pk = pk;
        this.fkMailAccount = fkMailAccount;
        this.emailaddress = emailaddress;
        this._mailAlias = mailAlias;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkMailAccount;
    public String emailaddress;
    /**
     * Transient, so JPA does not store this field. An instance loaded from the database has a null
     * alias, and getNameAndEmail returns the bare address for it.
     */
    @Transient
    public MailAlias _mailAlias;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkMailAccount() {
        return fkMailAccount;
    }

    public void setFkMailAccount(int fkMailAccount) {
        this.fkMailAccount = fkMailAccount;
    }

    public String getEmailaddress() {
        return emailaddress;
    }

    public void setEmailaddress(String emailaddress) {
        this.emailaddress = emailaddress;
    }

    public MailAlias getMailAlias() {
        return _mailAlias;
    }

    /**
     * "Name <address>" for an alias with a display name, else the address.
     */
    public String getNameAndEmail() {
        if (_mailAlias != null && StringUtils.isNotBlank(_mailAlias.displayName)) {
            // A display name of Sales with address x gives "Sales <x>". The name is added without
            // quoting, whatever characters it contains.
            return _mailAlias.displayName + " <" + emailaddress + ">";
        }
        return emailaddress;
    }

    /**
     * A shallow copy: both instances share the same alias object. A null other throws a
     * NullPointerException.
     */
    public void copyFrom(MailSenderAddress other) {
        this.pk = other.pk;
        this.fkMailAccount = other.fkMailAccount;
        this.emailaddress = other.emailaddress;
        this._mailAlias = other._mailAlias;
    }

    @Override
    public String toString() {
        return getNameAndEmail();
    }

}
