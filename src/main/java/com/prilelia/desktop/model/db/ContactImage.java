/*
 * Holds a contact's image as raw bytes in imageBytes, plus a needsUpload flag, as plain persisted
 * fields. pk and fkContact come from ContactSubobject.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;

/**
 * The photo of a contact.
 */
@Entity
public class ContactImage extends ContactSubobject {

    public byte[] imageBytes;
    public boolean needsUpload;

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public boolean isNeedsUpload() {
        return needsUpload;
    }

    public void setNeedsUpload(boolean needsUpload) {
        this.needsUpload = needsUpload;
    }

}
