/*
 * Persists an unsent message as a JPA entity, tied to its account by fkMailAccount. The sender,
 * recipients, subject and HTML body are kept as plain strings exactly as they are given. Two
 * parallel sets of ids are held: the draft* fields for the server's copy of the draft, and the
 * plain ones for the message being answered. Every member is a plain accessor, so nothing here
 * fills, checks or keeps these ids in step with each other.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.DbEntity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A message being written, kept so it can be reopened. draftMessageId, draftMailId and
 * draftThreadId identify the draft saved on the server; messageId, mailId and threadId the message
 * it answers.
 */
@Entity
public class MailDraft implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkMailAccount;
    public String mailFrom;
    /**
     * One string holds all To recipients, and the same holds for Cc and Bcc; this class never
     * splits them into single addresses.
     */
    public String mailTo;
    public String mailCc;
    public String mailBcc;
    public String subject;
    public String bodyHtml;
    /**
     * Set separately from messageId; nothing in this class derives one from the other.
     */
    public String mailInReplyTo;
    public String messageId;
    public String mailId;
    public String threadId;
    /**
     * Null until setDraftMessageId is called. It can be null while messageId is set, or set while
     * messageId is null, because the two sets of ids are independent.
     */
    public String draftMessageId;
    public String draftMailId;
    public String draftThreadId;
    /**
     * A mutable Date kept by reference and null until first set; changing the object passed in
     * also changes the stored value.
     */
    public Date lastSaved;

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

    public String getMailFrom() {
        return mailFrom;
    }

    public void setMailFrom(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    public String getMailTo() {
        return mailTo;
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    public String getMailCc() {
        return mailCc;
    }

    public void setMailCc(String mailCc) {
        this.mailCc = mailCc;
    }

    public String getMailBcc() {
        return mailBcc;
    }

    public void setMailBcc(String mailBcc) {
        this.mailBcc = mailBcc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public void setBodyHtml(String bodyHtml) {
        this.bodyHtml = bodyHtml;
    }

    public String getMailInReplyTo() {
        return mailInReplyTo;
    }

    public void setMailInReplyTo(String mailInReplyTo) {
        this.mailInReplyTo = mailInReplyTo;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMailId() {
        return mailId;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getDraftMessageId() {
        return draftMessageId;
    }

    public void setDraftMessageId(String draftMessageId) {
        this.draftMessageId = draftMessageId;
    }

    public String getDraftMailId() {
        return draftMailId;
    }

    public void setDraftMailId(String draftMailId) {
        this.draftMailId = draftMailId;
    }

    public String getDraftThreadId() {
        return draftThreadId;
    }

    public void setDraftThreadId(String draftThreadId) {
        this.draftThreadId = draftThreadId;
    }

    public Date getLastSaved() {
        return lastSaved;
    }

    public void setLastSaved(Date lastSaved) {
        this.lastSaved = lastSaved;
    }

}
