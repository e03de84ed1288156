/*
 * Persists one guest of a template event as a JPA entity, with pk taken from the database identity
 * column. A new guest starts as an ATTENDEE with status NONE, using the relation and status enums
 * of Attendee, until the setters change them.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A guest of a template (fkEvent is the TemplateEvent's pk).
 */
@Entity
public class TemplateAttendee implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    /**
     * A plain int with no mapped relation, so the guest is tied to its template only by this
     * number; it stays 0 until setFkEvent is called.
     */
    public int fkEvent;
    public String email;
    public String value;
    public Attendee.RelationType relation = Attendee.RelationType.ATTENDEE;
    public Attendee.StatusType status = Attendee.StatusType.NONE;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkEvent() {
        return fkEvent;
    }

    public void setFkEvent(int fkEvent) {
        this.fkEvent = fkEvent;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Attendee.RelationType getRelation() {
        return relation;
    }

    public void setRelation(Attendee.RelationType relation) {
        this.relation = relation;
    }

    public Attendee.StatusType getStatus() {
        return status;
    }

    public void setStatus(Attendee.StatusType status) {
        this.status = status;
    }

}
