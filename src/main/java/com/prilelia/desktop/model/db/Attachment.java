/*
 * Holds one event attachment row as a JPA entity with plain accessors; the constructor that takes
 * an AttachmentEntity copies only the file id, URL, title and MIME type.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.common.json.AttachmentEntity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A file attached to an event: a Google Drive file, or for Exchange a local copy (fileUrl) that
 * gets the server id (fileId) once uploaded. A deleted attachment stays until the sync removed
 * it from the server.
 */
@Entity
public class Attachment implements DbEntity {

    public Attachment() {
    }

    /**
     * fkEvent stays 0, iconLink null and deleted false, so the caller must link the event before
     * the attachment is stored.
     */
    public Attachment(AttachmentEntity entity) {
        this.fileId = entity.fileId;
        this.fileUrl = entity.fileUrl;
        this.title = entity.title;
        this.mimeType = entity.mimeType;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    /**
     * The pk of the owning event; 0 until it is set.
     */
    public int fkEvent;
    public String fileId;
    public String fileUrl;
    public String title;
    public String mimeType;
    public String iconLink;
    public boolean deleted;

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

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getIconLink() {
        return iconLink;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        // Returns the title as it is, so an attachment without a title shows as null.
        return title;
    }

}
