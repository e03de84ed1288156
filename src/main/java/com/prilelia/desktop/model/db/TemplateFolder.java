/*
 * Persists one folder of the template tree as a JPA entity and places it through TemplateOrder.
 * fkParentFolder names the enclosing folder, and fkPrevFolder or fkPrevEvent names the entry it
 * follows. setPrevObject sets both predecessor links in one call, so at most one of them is
 * non-zero after it runs. toString returns the name, so lists that show folders display that name.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A folder of templates. The templates of a linked folder are created together, at their offsets
 * from the first one.
 */
@Entity
public class TemplateFolder implements DbEntity, TemplateOrder {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public String name;
    public boolean linkedEvents;
    /**
     * Like the other int links, it is 0 until a setter gives it a value.
     */
    public int fkParentFolder;
    public int fkPrevFolder;
    public int fkPrevEvent;
    public String syncID;
    public long syncChangeStamp;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLinkedEvents() {
        return linkedEvents;
    }

    public void setLinkedEvents(boolean linkedEvents) {
        this.linkedEvents = linkedEvents;
    }

    public int getFkParentFolder() {
        return fkParentFolder;
    }

    public void setFkParentFolder(int fkParentFolder) {
        this.fkParentFolder = fkParentFolder;
    }

    public int getFkPrevFolder() {
        return fkPrevFolder;
    }

    public void setFkPrevFolder(int fkPrevFolder) {
        this.fkPrevFolder = fkPrevFolder;
    }

    public int getFkPrevEvent() {
        return fkPrevEvent;
    }

    public void setFkPrevEvent(int fkPrevEvent) {
        this.fkPrevEvent = fkPrevEvent;
    }

    public String getSyncID() {
        return syncID;
    }

    public void setSyncID(String syncID) {
        this.syncID = syncID;
    }

    public long getSyncChangeStamp() {
        return syncChangeStamp;
    }

    public void setSyncChangeStamp(long syncChangeStamp) {
        this.syncChangeStamp = syncChangeStamp;
    }

    @Override
    public void setPrevObject(TemplateOrder templateOrder) {
        // Each link is set only for the matching kind and cleared for the other. A TemplateEvent
        // with pk 7 gives fkPrevEvent 7 and fkPrevFolder 0. A folder with pk 3 gives the reverse.
        // Null or any other TemplateOrder type fails both instanceof tests and sets both links to
        // 0.
        setFkPrevEvent(templateOrder instanceof TemplateEvent ? templateOrder.getPk() : 0);
        setFkPrevFolder(templateOrder instanceof TemplateFolder ? templateOrder.getPk() : 0);
    }

    @Override
    public String toString() {
        // Returns null when no name has been set.
        return name;
    }

}
