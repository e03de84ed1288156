/*
 * A database record pairing a mail message key in fkMailMessage with a date-time in untilDate. The
 * database generates the primary key on insert, and getPk and setPk expose it through DbEntity.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.DbEntity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class MailSnooze implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkMailMessage;
    public Date untilDate; // datetime

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
         this.pk=pk;
    }
}
