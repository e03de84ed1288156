/*
 * Represents one calendar of an account as a database row: its names, shown and server colours,
 * type, access level, sync and download settings, and ordering. The nested enums give its kind,
 * rights and the subscription sync mode. The derived getters turn these fields into display and
 * permission answers with fixed fallbacks: title from displayName or name, a packed colour,
 * visibility from downloadconfig, writability from accesslevel, and a time zone that is never
 * blank.
 */
package com.prilelia.desktop.model.db;

import app.color.ColorUtils;
import com.prilelia.desktop.model.Downloadconfig;

import java.util.TimeZone;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.apache.commons.lang.StringUtils;

/**
 * A calendar of an account (fkAccount). colorR/G/B is the colour shown, origColorR/G/B the one
 * the server gave; customColor marks a colour the user chose. idurl identifies the calendar on
 * its server.
 */
@Entity
public class Calendar implements DbEntity {

    /**
     * Stored as the ordinal; keep the constant order.
     */
    public enum CalendarType {
        GOOGLE,
        EXCHANGEEWS,
        CALDAV,
        ANDROID,
        LOCAL,
        EVERNOTE;

        /**
         * Whether events of this calendar type keep an icon of their own.
         */
        public boolean isSupportsIndividualIconsPerEvent() {
            // Only GOOGLE and LOCAL answer true; every other type, e.g. CALDAV, answers false.
            return this == GOOGLE || this == LOCAL;
        }
    }

    /**
     * The constants are stored by ordinal under JPA's default. isWritable names EDITOR and OWNER
     * explicitly, so it does not depend on this order.
     */
    public enum Accesslevel {
        FREEBUSY,
        READ,
        EDITOR,
        OWNER
    }

    /**
     * How often a subscribed (.ics) calendar is downloaded.
     */
    public enum SubscribeICSSyncInterval {
        /**
         * Also stored by ordinal, so keep AUTOSYNC before MANUAL.
         */
        AUTOSYNC,
        MANUAL
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkAccount;
    public String name;
    public String displayName;
    public String calbarName;
    /**
     * The components of the colour actually shown, which getColorInt combines; origColor* keep the
     * server's values beside them.
     */
    public int colorR;
    public int colorG;
    public int colorB;
    public int origColorR;
    public int origColorG;
    public int origColorB;
    public boolean customColor;
    public CalendarType calendarType;
    /**
     * A new calendar starts fully writable, selected, and downloaded and visible until the server
     * or user says otherwise.
     */
    public Accesslevel accesslevel = Accesslevel.OWNER;
    public String idurl;
    public String alternateLink;
    public boolean selected = true;
    public Downloadconfig downloadconfig = Downloadconfig.DOWNLOAD_VISIBLE;
    public String syncToken;
    /**
     * May be null or blank; read it through getTimezoneNotNull when a zone is needed.
     */
    public String timezone;
    public int soundindex;
    public boolean deleted;
    public boolean primaryCalendar;
    public boolean supportsAttachments;
    public boolean eventLabelsSupported;
    public int sortOrder;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCalbarName() {
        return calbarName;
    }

    public void setCalbarName(String calbarName) {
        this.calbarName = calbarName;
    }

    public int getColorR() {
        return colorR;
    }

    public void setColorR(int colorR) {
        this.colorR = colorR;
    }

    public int getColorG() {
        return colorG;
    }

    public void setColorG(int colorG) {
        this.colorG = colorG;
    }

    public int getColorB() {
        return colorB;
    }

    public void setColorB(int colorB) {
        this.colorB = colorB;
    }

    public int getOrigColorR() {
        return origColorR;
    }

    public void setOrigColorR(int origColorR) {
        this.origColorR = origColorR;
    }

    public int getOrigColorG() {
        return origColorG;
    }

    public void setOrigColorG(int origColorG) {
        this.origColorG = origColorG;
    }

    public int getOrigColorB() {
        return origColorB;
    }

    public void setOrigColorB(int origColorB) {
        this.origColorB = origColorB;
    }

    public boolean isCustomColor() {
        return customColor;
    }

    public void setCustomColor(boolean customColor) {
        this.customColor = customColor;
    }

    public CalendarType getCalendarType() {
        return calendarType;
    }

    public void setCalendarType(CalendarType calendarType) {
        this.calendarType = calendarType;
    }

    public Accesslevel getAccesslevel() {
        return accesslevel;
    }

    public void setAccesslevel(Accesslevel accesslevel) {
        this.accesslevel = accesslevel;
    }

    public String getIdurl() {
        return idurl;
    }

    public void setIdurl(String idurl) {
        this.idurl = idurl;
    }

    public String getAlternateLink() {
        return alternateLink;
    }

    public void setAlternateLink(String alternateLink) {
        this.alternateLink = alternateLink;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Downloadconfig getDownloadconfig() {
        return downloadconfig;
    }

    public void setDownloadconfig(Downloadconfig downloadconfig) {
        this.downloadconfig = downloadconfig;
    }

    public String getSyncToken() {
        return syncToken;
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public int getSoundindex() {
        return soundindex;
    }

    public void setSoundindex(int soundindex) {
        this.soundindex = soundindex;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isPrimaryCalendar() {
        return primaryCalendar;
    }

    public void setPrimaryCalendar(boolean primaryCalendar) {
        this.primaryCalendar = primaryCalendar;
    }

    public boolean isSupportsAttachments() {
        return supportsAttachments;
    }

    public void setSupportsAttachments(boolean supportsAttachments) {
        this.supportsAttachments = supportsAttachments;
    }

    public boolean isEventLabelsSupported() {
        return eventLabelsSupported;
    }

    public void setEventLabelsSupported(boolean eventLabelsSupported) {
        this.eventLabelsSupported = eventLabelsSupported;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * The user's name for the calendar, else its server name.
     */
    public String getDisplayTitle() {
        // A blank displayName counts as absent. Example: displayName "  " and name null give "",
        // so the result is never null.
        return StringUtils.isNotBlank(displayName) ? displayName : StringUtils.defaultString(name);
    }

    public int getColorInt() {
        // Combines the shown colour, not origColorR/G/B, so a custom colour is what comes back.
        return ColorUtils.rgb(colorR, colorG, colorB);
    }

    public boolean isVisible() {
        // A null downloadconfig counts as visible; any Downloadconfig value other than
        // DOWNLOAD_VISIBLE does not.
        return downloadconfig == null || downloadconfig == Downloadconfig.DOWNLOAD_VISIBLE;
    }

    public boolean isWritable() {
        // FREEBUSY, READ and a null accesslevel all count as read-only.
        return accesslevel == Accesslevel.EDITOR || accesslevel == Accesslevel.OWNER;
    }

    /**
     * The calendar's time zone id, else the default zone's.
     */
    public String getTimezoneNotNull() {
        // A blank zone falls back to the JVM default zone, so the same row can report different
        // zones on machines with different settings.
        return StringUtils.isNotBlank(timezone) ? timezone : TimeZone.getDefault().getID();
    }

    @Override
    public String toString() {
        // Never null, because getDisplayTitle falls back to "".
        return getDisplayTitle();
    }

}
