/*
 * Holds one link attached to a task: the owning task's pk in fkTask, a type string, a description
 * and the link text. JPA persists it with a pk the database generates on insert. The fields are
 * public and also reachable through plain getters and setters, so both paths read and write the
 * same state.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A link of a Google task (for example to the e-mail it was created from).
 */
@Entity
public class GTasksTaskLink implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    /**
     * Holds the pk of the owning task row; nothing here checks that such a row exists.
     */
    public int fkTask;
    public String type;
    public String description;
    public String link;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkTask() {
        return fkTask;
    }

    public void setFkTask(int fkTask) {
        this.fkTask = fkTask;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

}
