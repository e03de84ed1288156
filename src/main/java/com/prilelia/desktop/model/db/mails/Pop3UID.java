/*
 * Records one message already fetched from a POP3 mailbox as a JPA entity, tied to a label row
 * through fkMailLabel.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.DbEntity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A message already downloaded from a POP3 mailbox (label fkMailLabel), by its UID or message id.
 */
@Entity
public class Pop3UID implements DbEntity {

    /**
     * JPA needs this no-argument constructor to build instances when it reads rows.
     */
    public Pop3UID() {
    }

    /**
     * Builds a row to insert, leaving pk at 0 for the database to assign.
     */
    public Pop3UID(int fkMailLabel, String uid, String messageid, Date receivedDate) {
        this.fkMailLabel = fkMailLabel;
        this.uid = uid;
        this.messageid = messageid;
        this.receivedDate = receivedDate;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkMailLabel;
    /**
     * Either uid or messageid may identify the message, and both are stored exactly as given,
     * nulls included.
     */
    public String uid;
    public String messageid;
    /**
     * The Date passed to the constructor is stored by reference, not copied.
     */
    public Date receivedDate;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkMailLabel() {
        return fkMailLabel;
    }

    public void setFkMailLabel(int fkMailLabel) {
        this.fkMailLabel = fkMailLabel;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }

}
