/*
 * Persists one MIME part of a stored message as a JPA entity. It holds the raw bytes in data, the
 * content type string, an optional content id, and whether the part is an inline body part. The
 * constructors fill these fields from a parsed part, and one of them falls back to the
 * Content-Disposition header for the name. findFilename then picks the name shown to the user, and
 * toString returns the same value.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.DbEntity;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.apache.commons.lang.StringUtils;

/**
 * A file of a message; a body part (isBodyPart) is shown inline, referenced by its content id
 * (cid).
 */
@Entity
public class MailAttachment implements DbEntity {

    /**
     * No-argument constructor, which JPA needs to load rows.
     */
    public MailAttachment() {
    }

    public MailAttachment(String mimeType, boolean isBodyPart, String cid, byte[] data, String filename) {
        this.mimeType = mimeType;
        this.isBodyPart = isBodyPart;
        this.cid = cid;
        this.data = data;
        this.filename = filename;
    }

    /**
     * A blank file name is taken from the filename parameter of the Content-Disposition header.
     */
    public MailAttachment(String mimeType, boolean isBodyPart, String cid, byte[] data, String filename, String disposition) {
        this(mimeType, isBodyPart, cid, data, filename);
        // The header is parsed only when the filename is blank and a header is present. On a
        // ParseException the trace is printed and filename keeps the blank value passed in. For
        // "attachment; filename=a.pdf" the result is a.pdf; a header without that parameter gives
        // null.
        if (StringUtils.isBlank(filename) && disposition != null) {
            try {
                this.filename = new ContentDisposition(disposition).getParameter("filename");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    /**
     * None of the constructors set it, so it stays 0 until setFkMailMessage is called.
     */
    public int fkMailMessage;
    public String mimeType;
    public boolean isBodyPart;
    public String cid;
    public byte[] data;
    public String filename;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkMailMessage() {
        return fkMailMessage;
    }

    public void setFkMailMessage(int fkMailMessage) {
        this.fkMailMessage = fkMailMessage;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isIsBodyPart() {
        return isBodyPart;
    }

    public void setIsBodyPart(boolean isBodyPart) {
        this.isBodyPart = isBodyPart;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * The file name, else the "name" parameter of the content type, else the content id.
     */
    public String findFilename() {
        if (StringUtils.isNotBlank(filename)) {
            return filename;
        }
        if (mimeType != null) {
            try {
                // Reads the parameters of the content type, so "image/png; name=logo.png" gives
                // logo.png. A malformed type only prints a trace and falls through to the cid.
                String name = new ContentType(mimeType).getParameter("name");
                if (StringUtils.isNotBlank(name)) {
                    return name;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // defaultString turns a null cid into an empty string. Every branch therefore returns a
        // non-null value, so toString never returns null.
        return StringUtils.defaultString(cid);
    }

    @Override
    public String toString() {
        return findFilename();
    }

}
