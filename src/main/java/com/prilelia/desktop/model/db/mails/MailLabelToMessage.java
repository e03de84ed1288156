/*
 * Persists the link between a stored message and one label of an account as a JPA entity. Nothing
 * here stops several rows from sharing one fkMailMessage, one for each label. The constructor
 * fills the three foreign keys and the IMAP UID. The POP3 UID stays null, and the deleted and
 * needsUpload flags stay false, until their setters are called.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.DbEntity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Assigns a message to a label (folder); mailUid is the message's IMAP UID in that folder and
 * mailPop3Uid its POP3 UID.
 */
@Entity
public class MailLabelToMessage implements DbEntity {

    /**
     * The UID of a link whose folder UID could not be read.
     */
    public static final long _UNKNOWN_UID = -1L;

    public MailLabelToMessage() {
    }

    public MailLabelToMessage(int fkMailAccount, int fkMailLabel, int fkMailMessage, Long mailUid) {
        this.fkMailAccount = fkMailAccount;
        this.fkMailLabel = fkMailLabel;
        this.fkMailMessage = fkMailMessage;
        this.mailUid = mailUid;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkMailAccount;
    public int fkMailLabel;
    public int fkMailMessage;
    /**
     * A boxed Long, so null stays distinct both from a real UID and from _UNKNOWN_UID. The
     * constructor accepts null here too.
     */
    public Long mailUid;
    public String mailPop3Uid;
    /**
     * Only marks the row; nothing in this class removes the row or the message.
     */
    public boolean deleted;
    /**
     * Starts false, and neither constructor sets it.
     */
    public boolean needsUpload;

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

    public int getFkMailLabel() {
        return fkMailLabel;
    }

    public void setFkMailLabel(int fkMailLabel) {
        this.fkMailLabel = fkMailLabel;
    }

    public int getFkMailMessage() {
        return fkMailMessage;
    }

    public void setFkMailMessage(int fkMailMessage) {
        this.fkMailMessage = fkMailMessage;
    }

    public Long getMailUid() {
        return mailUid;
    }

    public void setMailUid(Long mailUid) {
        this.mailUid = mailUid;
    }

    public String getMailPop3Uid() {
        return mailPop3Uid;
    }

    public void setMailPop3Uid(String mailPop3Uid) {
        this.mailPop3Uid = mailPop3Uid;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isNeedsUpload() {
        return needsUpload;
    }

    public void setNeedsUpload(boolean needsUpload) {
        this.needsUpload = needsUpload;
    }

}
