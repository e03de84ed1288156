/*
 * Persists one send-as address of a mail account as a JPA entity. It is linked to the account by
 * the int fkMailAccount, and its pk comes from the database identity column. It holds the address,
 * display name, reply-to, signature and flags for default, primary and alias handling. The
 * smtpMsa_ fields hold an optional submission server. The getters and setters only copy values;
 * nothing here checks or derives a field.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.DbEntity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A send-as address of a mail account (Gmail), with its own SMTP server when it has one.
 */
@Entity
public class MailAlias implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkMailAccount;
    public String sendAsEmail;
    public String displayName;
    public String replyToAddress;
    public String signature;
    /**
     * The accessors keep the field's is prefix, which gives isIsDefault and setIsDefault here and
     * isIsPrimary and setIsPrimary below.
     */
    public boolean isDefault;
    public boolean isPrimary;
    public boolean treatAsAlias;
    /**
     * Kept as free text; this class does not restrict it to a set of values.
     */
    public String verificationStatus;
    /**
     * Null by default, as are the username, password and security mode, so a new alias carries no
     * server settings of its own.
     */
    public String smtpMsa_host;
    /**
     * Starts at -1 rather than 0, so a port that was never set differs from every real port number
     * in the range 0 to 65535.
     */
    public int smtpMsa_port = -1;
    public String smtpMsa_username;
    public String smtpMsa_password;
    /**
     * A plain string; this class does not check it against any list of modes.
     */
    public String smtpMsa_securityMode;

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

    public String getSendAsEmail() {
        return sendAsEmail;
    }

    public void setSendAsEmail(String sendAsEmail) {
        this.sendAsEmail = sendAsEmail;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getReplyToAddress() {
        return replyToAddress;
    }

    public void setReplyToAddress(String replyToAddress) {
        this.replyToAddress = replyToAddress;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean isIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isIsPrimary() {
        return isPrimary;
    }

    public void setIsPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    public boolean isTreatAsAlias() {
        return treatAsAlias;
    }

    public void setTreatAsAlias(boolean treatAsAlias) {
        this.treatAsAlias = treatAsAlias;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }

    public void setVerificationStatus(String verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    public String getSmtpMsa_host() {
        return smtpMsa_host;
    }

    public void setSmtpMsa_host(String smtpMsa_host) {
        this.smtpMsa_host = smtpMsa_host;
    }

    public int getSmtpMsa_port() {
        return smtpMsa_port;
    }

    public void setSmtpMsa_port(int smtpMsa_port) {
        this.smtpMsa_port = smtpMsa_port;
    }

    public String getSmtpMsa_username() {
        return smtpMsa_username;
    }

    public void setSmtpMsa_username(String smtpMsa_username) {
        this.smtpMsa_username = smtpMsa_username;
    }

    public String getSmtpMsa_password() {
        return smtpMsa_password;
    }

    public void setSmtpMsa_password(String smtpMsa_password) {
        this.smtpMsa_password = smtpMsa_password;
    }

    public String getSmtpMsa_securityMode() {
        return smtpMsa_securityMode;
    }

    public void setSmtpMsa_securityMode(String smtpMsa_securityMode) {
        this.smtpMsa_securityMode = smtpMsa_securityMode;
    }

}
