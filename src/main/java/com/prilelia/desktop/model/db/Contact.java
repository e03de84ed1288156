/*
 * Stores one contact of an account as a database row: sync bookkeeping (identifier, etag, updated,
 * deleted, needsUpload), name parts, and free text fields. generateDisplayName derives the shown
 * name from the name parts with a fixed order of fallbacks. toString returns that name, which can
 * be null. A transient field carries a platform contact object that is never stored.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * A contact of a contacts account. Its e-mail addresses, phone numbers and other lists are
 * ContactSubobject rows pointing at it. changedContactGroups holds the group ids changed locally
 * as JSON {"lists":[...]}.
 */
@Entity
public class Contact implements DbEntity {

    /**
     * JPA needs a no-argument constructor to create entities when loading rows.
     */
    public Contact() {
    }

    /**
     * Sets only displayName; all other fields keep their defaults, and pk stays 0 until the row is
     * persisted.
     */
    public Contact(String displayName) {
        this.displayName = displayName;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkAccount;
    public String identifier;
    public String etag;
    public String updated;
    public boolean deleted;
    public boolean needsUpload;
    public String displayName;
    public String fullName;
    public String givenName;
    public String additionalName;
    public String familyName;
    public String namePrefix;
    public String nameSuffix;
    public String fileAs;
    public String nickname;
    /**
     * Kept as a string; nothing here parses or checks the date.
     */
    public String birthday;
    public String billingInformation;
    public String title;
    public String content;
    public String contentType;
    public String photoLink;
    public boolean hasPhoto;
    public String changedContactGroups;
    /** The UID of the contact's vCard on a CardDAV server. */
    public String uid;
    @Transient
    public Object _macOSContact;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkAccount() {
        return fkAccount;
    }

    public void setFkAccount(int fkAccount) {
        this.fkAccount = fkAccount;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isNeedsUpload() {
        return needsUpload;
    }

    public void setNeedsUpload(boolean needsUpload) {
        this.needsUpload = needsUpload;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getAdditionalName() {
        return additionalName;
    }

    public void setAdditionalName(String additionalName) {
        this.additionalName = additionalName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public String getNameSuffix() {
        return nameSuffix;
    }

    public void setNameSuffix(String nameSuffix) {
        this.nameSuffix = nameSuffix;
    }

    public String getFileAs() {
        return fileAs;
    }

    public void setFileAs(String fileAs) {
        this.fileAs = fileAs;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getBillingInformation() {
        return billingInformation;
    }

    public void setBillingInformation(String billingInformation) {
        this.billingInformation = billingInformation;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getPhotoLink() {
        return photoLink;
    }

    public void setPhotoLink(String photoLink) {
        this.photoLink = photoLink;
    }

    public boolean isHasPhoto() {
        return hasPhoto;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }

    public String getChangedContactGroups() {
        return changedContactGroups;
    }

    public void setChangedContactGroups(String changedContactGroups) {
        this.changedContactGroups = changedContactGroups;
    }

    /**
     * Sets displayName from the name parts: fullName, else prefix, given, middle and family name
     * and suffix joined by blanks, else fileAs or nickname. Keeps the old name when all are blank.
     */
    public void generateDisplayName() {
        // A non-blank fullName wins outright, even when the separate parts say something else.
        String name = fullName;
        if (StringUtils.isBlank(name)) {
            StringBuilder sb = new StringBuilder();
            // Parts go in the order prefix, given, additional, family, suffix, each trimmed, with
            // blank ones skipped so no doubled spaces appear. Example: "Dr.", " Ann ", null,
            // "Lee", "" gives "Dr. Ann Lee".
            for (String part : new String[]{namePrefix, givenName, additionalName, familyName, nameSuffix}) {
                if (StringUtils.isNotBlank(part)) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(part.trim());
                }
            }
            name = sb.toString();
        }
        if (StringUtils.isBlank(name)) {
            // fileAs comes before nickname; when fileAs is blank, nickname is taken even if it is
            // blank too.
            name = StringUtils.isNotBlank(fileAs) ? fileAs : nickname;
        }
        // The name is only overwritten when a non-blank one was found, so a contact with every
        // part blank keeps its current displayName, e.g. one set by the constructor.
        if (StringUtils.isNotBlank(name)) {
            displayName = name;
        }
    }

    @Override
    public String toString() {
        // May return null when no display name was set or generated.
        return displayName;
    }

}
