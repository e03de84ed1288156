/*
 * Persists one file of an unsent draft as a JPA entity. It is tied to the draft by the int
 * fkMailDraft and holds a name, type, content id, inline flag and bytes. equalsWithoutPk compares
 * two rows by their content alone, so a newly built attachment whose pk is still 0 can match one
 * that is already stored.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.DbEntity;

import java.util.Arrays;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A file attached to a draft (fkMailDraft).
 */
@Entity
public class MailDraftAttachment implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkMailDraft;
    public String filename;
    public String mimeType;
    public String cid;
    public boolean isBodyPart;
    public byte[] data;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkMailDraft() {
        return fkMailDraft;
    }

    public void setFkMailDraft(int fkMailDraft) {
        this.fkMailDraft = fkMailDraft;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public boolean isIsBodyPart() {
        return isBodyPart;
    }

    public void setIsBodyPart(boolean isBodyPart) {
        this.isBodyPart = isBodyPart;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Compares every field except pk. The bytes are compared element by element with
     * Arrays.equals, and the strings with null-safe Objects.equals, so two null names match. A
     * null other gives false. Example: both in draft 5 with the same bytes, one with pk 0 and the
     * other with pk 12, gives true.
     */
    public boolean equalsWithoutPk(MailDraftAttachment other) {
        return other != null
                && fkMailDraft == other.fkMailDraft
                && isBodyPart == other.isBodyPart
                && Objects.equals(filename, other.filename)
                && Objects.equals(mimeType, other.mimeType)
                && Objects.equals(cid, other.cid)
                && Arrays.equals(data, other.data);
    }

}
