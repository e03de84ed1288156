/*
 * Stores one mail conversation of an account as a JPA database row: the server's thread id,
 * history id, snippet and the ids of its messages. GMailThreads.GMailThread.asMailThread builds
 * these rows. It fills every field except the key, and sets messageIds only when the thread lists
 * messages.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.DbEntity;

import java.math.BigInteger;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A conversation of a mail account, as the server (Gmail) groups messages.
 */
@Entity
public class MailThread implements DbEntity {

    /**
     * The database assigns this on insert through an identity column, so it stays 0 on a new
     * object until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkMailAccount;
    public String threadId;
    /**
     * Copied unchanged from the server's thread; BigInteger also keeps values that would overflow
     * a long.
     */
    public BigInteger historyId;
    public String snippet;
    /**
     * The ids of the thread's messages on the server, separated by blanks.
     */
    public String messageIds;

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

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public BigInteger getHistoryId() {
        return historyId;
    }

    public void setHistoryId(BigInteger historyId) {
        this.historyId = historyId;
    }

    public String getMessageIds() {
        return messageIds;
    }

    public void setMessageIds(String messageIds) {
        this.messageIds = messageIds;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

}
