/*
 * Holds one guest row of an event (linked by fkEvent) with its address, an optional display value,
 * its role as relation plus sub-type, and its reply status. The nested enums carry the mapping
 * rules. StatusType turns a Graph response string into a status and looks up a translated label by
 * resource key. setRelationSubTypeFromRequiredType maps a constant of any enum onto
 * RelationSubType by its name. getLabel and toString both prefer the display value and fall back
 * to the bare address when the value is blank.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.persistency.CalendarData;
import java.util.ResourceBundle;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.apache.commons.lang.StringUtils;

/**
 * A guest of an event: email address, display name (value), role and answer.
 */
@Entity
public class Attendee implements DbEntity {

    /**
     * Stored as the ordinal; keep the constant order.
     */
    public enum RelationType {
        ATTENDEE,
        ORGANIZER
    }

    public enum RelationSubType {
        REQUIRED,
        OPTIONAL,
        RESOURCE
    }

    /**
     * Also stored by ordinal under JPA's default, so the constant order matters for rows already
     * saved.
     */
    public enum StatusType {
        /**
         * Each constant carries the resource-bundle key that getLabel looks up.
         */
        NONE("attendeestatusnone"),
        ACCEPTED("attendeestatusaccepted"),
        TENTATIVE("attendeestatustentative"),
        DECLINED("attendeestatusdeclined"),
        INVITED("attendeestatusinvited");

        private final String resourceKey;

        StatusType(String resourceKey) {
            this.resourceKey = resourceKey;
        }

        /**
         * The translated name of the status, or null when the bundle has none.
         */
        public String getLabel(ResourceBundle bundle) {
            // The containsKey guard avoids the MissingResourceException that getString throws for
            // an absent key. For example, DECLINED with a bundle lacking "attendeestatusdeclined"
            // yields null, so callers must handle null.
            return bundle.containsKey(resourceKey) ? bundle.getString(resourceKey) : null;
        }

        /**
         * Maps a Microsoft Graph response ("accepted", "tentativelyAccepted", "declined",
         * "notResponded", "organizer", "none").
         */
        public static StatusType fromGraph(String response) {
            // A null response counts as no reply; a string switch on null would throw
            // NullPointerException.
            if (response == null) {
                return NONE;
            }
            switch (response) {
                case "accepted":
                // The organizer response shows as ACCEPTED, the same as an explicit acceptance.
                case "organizer":
                    return ACCEPTED;
                case "tentativelyAccepted":
                    return TENTATIVE;
                case "declined":
                    return DECLINED;
                case "notResponded":
                    return INVITED;
                // Cases match exactly, so any unknown or differently cased string, e.g.
                // "Accepted", ends up as NONE.
                default:
                    return NONE;
            }
        }
    }

    /**
     * Filled by the database's identity column on insert; until then it keeps the int default 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkEvent;
    public String email;
    public String value;
    /**
     * A new attendee starts as a required plain attendee with no reply until these are set.
     */
    public RelationType relation = RelationType.ATTENDEE;
    public RelationSubType relationSubType = RelationSubType.REQUIRED;
    public StatusType status = StatusType.NONE;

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

    public RelationType getRelation() {
        return relation;
    }

    public void setRelation(RelationType relation) {
        this.relation = relation;
    }

    public RelationSubType getRelationSubType() {
        return relationSubType;
    }

    public void setRelationSubType(RelationSubType relationSubType) {
        this.relationSubType = relationSubType;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType status) {
        this.status = status;
    }

    /**
     * Returns the same field as getEmail.
     */
    public String getAddress() {
        return email;
    }

    public String getLabel() {
        // Example: value "Ann" gives "Ann"; a value of null or "  " gives the email, which may
        // itself be null.
        return StringUtils.isBlank(value) ? email : value;
    }

    public boolean isUserSelf(String userEmail) {
        return userEmail != null && StringUtils.equalsIgnoreCase(userEmail, email);
    }

    /**
     * Takes OPTIONAL or RESOURCE from a constant of that name; any other makes the attendee
     * required.
     */
    public void setRelationSubTypeFromRequiredType(Enum<?> requiredType) {
        // Only the constant's name() is compared, so a constant of any enum type named OPTIONAL or
        // RESOURCE maps across. Null, REQUIRED or any other name falls through to REQUIRED.
        if (requiredType != null && "OPTIONAL".equals(requiredType.name())) {
            relationSubType = RelationSubType.OPTIONAL;
        } else if (requiredType != null && "RESOURCE".equals(requiredType.name())) {
            relationSubType = RelationSubType.RESOURCE;
        } else {
            relationSubType = RelationSubType.REQUIRED;
        }
    }

    @Override
    public String toString() {
        return StringUtils.isBlank(value) ? email : value + " <" + email + ">";
    }

    /**
     * One line of the event's debug dump: the attendee with its role and reply.
     */
    public String toString(ConvertTranslations translations, CalendarData calendarData, Event event) {
        return toString() + " " + relation + "/" + relationSubType + " " + status;
    }

}
