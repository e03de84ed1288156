/*
 * One excluded date of a recurrence rule. fkParsedRecurrenceException holds the pk of the owning
 * ParsedRecurrence, whose hasLoaded reads these rows and keeps only their exceptionDate values.
 * The one-argument constructor sets just the date and leaves the link at its default 0. The
 * owner's pk therefore has to be set before saving for hasLoaded's lookup to find the row.
 */
package com.prilelia.desktop.model.db;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A date excluded from a recurrence (EXDATE); fkParsedRecurrenceException is the pk of the
 * ParsedRecurrence row.
 */
@Entity
public class ParsedRecurrenceException implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkParsedRecurrenceException;
    public Date exceptionDate;

    /**
     * No-argument constructor, needed so rows can be built when they are read back.
     */
    public ParsedRecurrenceException() {
    }

    /**
     * Sets only the date; pk and the link to the rule keep their default 0.
     */
    public ParsedRecurrenceException(Date exceptionDate) {
        this.exceptionDate = exceptionDate;
    }

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkParsedRecurrenceException() {
        return fkParsedRecurrenceException;
    }

    public void setFkParsedRecurrenceException(int fkParsedRecurrenceException) {
        this.fkParsedRecurrenceException = fkParsedRecurrenceException;
    }

    public Date getExceptionDate() {
        return exceptionDate;
    }

    public void setExceptionDate(Date exceptionDate) {
        this.exceptionDate = exceptionDate;
    }
}
