/*
 * Maps one Event row to public fields and adds the checks and lookups the views use. Simple checks
 * such as isRecurring, isRecurrenceException and isHasLocation derive from the fields alone.
 * Reminders and attendees are read from their tables once per object and then cached, while
 * attachments are queried on every call. The @Transient fields, such as the device colour and the
 * contact id that makes isContact true, live only in this object. getIntentPk gives each
 * occurrence of a series its own id for reminders, and getIconURL lets keyword actions override
 * the event's own image link.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.DragDropContainer2;
import com.prilelia.desktop.foundation.DragDropContainerImpl;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.DateFormats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import kotlin.Unit;

import org.apache.commons.lang.StringUtils;

/**
 * An event as the views show it: a row of table Event. Every column is declared here, so loading
 * a SimpleEvent reads the whole row; Event adds what editing and sync need. A recurrence
 * exception points at its series with fkOrigEvent and holds the series' original start in
 * origStartTime.
 */
public class SimpleEvent implements DbEntity, CalendarItem, CategorizedEvent {

    /**
     * Stored as the ordinal; keep the constant order.
     */
    public enum VisibilityType {
        /**
         * Each constant carries the bundle key of its label, from choice 0 to choice 4.
         */
        DEFAULT("privacySelectChoices0"),
        PUBLIC("privacySelectChoices1"),
        PRIVATE("privacySelectChoices2"),
        CONFIDENTIAL("privacySelectChoices3"),
        PERSONAL("privacySelectChoices4");

        private final String stringResId;

        VisibilityType(String stringResId) {
            this.stringResId = stringResId;
        }

        /**
         * The bundle key of the visibility's name.
         */
        public String getStringResId() {
            return stringResId;
        }

        /**
         * Maps a Microsoft Graph sensitivity ("normal", "personal", "private", "confidential").
         */
        public static VisibilityType fromGraphAPI(String sensitivity) {
            // null, "normal" and any unknown text all map to DEFAULT; no Graph value yields PUBLIC
            // here.
            if (sensitivity == null) {
                return DEFAULT;
            }
            switch (sensitivity) {
                case "personal":
                    return PERSONAL;
                case "private":
                    return PRIVATE;
                case "confidential":
                    return CONFIDENTIAL;
                default:
                    return DEFAULT;
            }
        }
    }

    /**
     * Stored as the ordinal; keep the constant order.
     */
    public enum TransparencyType {
        /**
         * OPAQUE and NODATA share the "busy" label key, so both show the same name while staying
         * distinct when stored.
         */
        OPAQUE("busy"),
        TRANSPARENT("free"),
        TENTATIVE("tentative"),
        OUTLOOK_AWAY("away"),
        WORKING_ELSEWHERE("workingelsewhere"),
        NODATA("busy");

        private final String stringResId;

        TransparencyType(String stringResId) {
            this.stringResId = stringResId;
        }

        /**
         * The bundle key of the name shown for this choice.
         */
        public String getStringResId() {
            return stringResId;
        }

        /**
         * The showAs value of a Graph event.
         */
        public String toGraphAPI() {
            // OPAQUE falls to the default "busy", while NODATA becomes "unknown" even though its
            // label shows busy. OUTLOOK_AWAY becomes "oof".
            switch (this) {
                case TRANSPARENT: return "free";
                case TENTATIVE: return "tentative";
                case OUTLOOK_AWAY: return "oof";
                case WORKING_ELSEWHERE: return "workingElsewhere";
                case NODATA: return "unknown";
                default: return "busy";
            }
        }
    }

    /**
     * IDENTITY key: 0 until insert. getReminders, getAttendees and getAttachments skip the
     * database while pk is 0 or less.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkCalendar;
    public String identifier;
    public String icaluid;
    /**
     * Free-text columns are sized at 32000 so long titles, locations, comments and rules fit.
     */
    @Column(length = 32000)
    public String title;
    @Column(length = 32000)
    public String location;
    @Column(length = 32000)
    public String comment;
    public Date startTime;
    public Date endTime;
    public String startTimeZone;
    public String endTimeZone;
    public boolean allday;
    @Column(length = 32000)
    public String recurrence;
    /**
     * 0 marks a normal event or series. Any other value makes isRecurrenceException true and
     * isRecurring false.
     */
    public int fkOrigEvent;
    public String fkOrigEventID;
    public Date origStartTime;
    public String origCalendarId;
    public boolean deleted;
    public boolean needsUpload;
    public boolean uploadError;
    public String errorMessage;
    public boolean hasReminders;
    public boolean hasAttendees;
    /**
     * Boxed so "not known" (null) stays apart from false; isHasAttachments treats null as false.
     */
    public Boolean hasAttachmentObjects;
    /**
     * New events start with visibility DEFAULT and transparency OPAQUE.
     */
    public VisibilityType visibility = VisibilityType.DEFAULT;
    public TransparencyType transparency = TransparencyType.OPAQUE;
    public String eventColorIndex;
    public String eventLabelId;
    /**
     * Boxed, and both null and 0 mean no colour, as individualColor() shows.
     */
    public Integer individualColor;
    public String eventType;
    public String exchangeCategories;
    public String weblink;
    public String webtype;
    public boolean useGCReminders;
    /**
     * Defaults to true, as do canGuestsInviteOthers and canGuestsSeeGuests; canGuestsModify
     * defaults to false.
     */
    public boolean sendNotifications = true;
    public boolean canGuestsInviteOthers = true;
    public boolean canGuestsModify;
    public boolean canGuestsSeeGuests = true;
    public boolean completable;
    public boolean countdown;
    public String conferenceName;
    public String conferenceNotes;
    public String conferenceStatusCode;
    public String conferenceIconUri;
    @Column(length = 32000)
    public String conferenceEntryPointsJson;
    public int exchangeMyResponseType;
    public int exchangeResponseTypeToUpload;
    public boolean exchangeIsResponseRequested;
    public Date exchangeAppointmentReplyTime;
    public Date creationDate;
    public Date modificationDate;

    /**
     * The colour the device's calendar gave the event; not stored.
     */
    @Transient
    public Integer _eventColor;
    @Transient
    public String _androidId;
    /**
     * For birthdays and other dates of contacts: the contact's pk.
     */
    @Transient
    public long _contactId;
    @Transient
    public TemplateFolder _templateFolderForNewEvent;
    /**
     * Null until the first getReminders call, then kept for the object's life. This class never
     * refreshes it, so rows added to table Reminder later are not seen through the same object.
     */
    @Transient
    protected List<Reminder> _cachedReminders;
    /**
     * Same first-use cache as _cachedReminders, filled by getAttendees and also read by
     * isUnanweredByThisUser.
     */
    @Transient
    protected List<Attendee> _cachedAttendees;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkCalendar() {
        return fkCalendar;
    }

    public void setFkCalendar(int fkCalendar) {
        this.fkCalendar = fkCalendar;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIcaluid() {
        return icaluid;
    }

    public void setIcaluid(String icaluid) {
        this.icaluid = icaluid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getStartTimeZone() {
        return startTimeZone;
    }

    public void setStartTimeZone(String startTimeZone) {
        this.startTimeZone = startTimeZone;
    }

    public String getEndTimeZone() {
        return endTimeZone;
    }

    public void setEndTimeZone(String endTimeZone) {
        this.endTimeZone = endTimeZone;
    }

    public boolean isAllday() {
        return allday;
    }

    public void setAllday(boolean allday) {
        this.allday = allday;
    }

    public String getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    public int getFkOrigEvent() {
        return fkOrigEvent;
    }

    public void setFkOrigEvent(int fkOrigEvent) {
        this.fkOrigEvent = fkOrigEvent;
    }

    public String getFkOrigEventID() {
        return fkOrigEventID;
    }

    public void setFkOrigEventID(String fkOrigEventID) {
        this.fkOrigEventID = fkOrigEventID;
    }

    public Date getOrigStartTime() {
        return origStartTime;
    }

    public void setOrigStartTime(Date origStartTime) {
        this.origStartTime = origStartTime;
    }

    public String getOrigCalendarId() {
        return origCalendarId;
    }

    public void setOrigCalendarId(String origCalendarId) {
        this.origCalendarId = origCalendarId;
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

    public boolean isUploadError() {
        return uploadError;
    }

    public void setUploadError(boolean uploadError) {
        this.uploadError = uploadError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isHasReminders() {
        return hasReminders;
    }

    public void setHasReminders(boolean hasReminders) {
        this.hasReminders = hasReminders;
    }

    public boolean isHasAttendees() {
        return hasAttendees;
    }

    public void setHasAttendees(boolean hasAttendees) {
        this.hasAttendees = hasAttendees;
    }

    public Boolean getHasAttachmentObjects() {
        return hasAttachmentObjects;
    }

    public void setHasAttachmentObjects(Boolean hasAttachmentObjects) {
        this.hasAttachmentObjects = hasAttachmentObjects;
    }

    public VisibilityType getVisibility() {
        return visibility;
    }

    public void setVisibility(VisibilityType visibility) {
        this.visibility = visibility;
    }

    public TransparencyType getTransparency() {
        return transparency;
    }

    public void setTransparency(TransparencyType transparency) {
        this.transparency = transparency;
    }

    public String getEventColorIndex() {
        return eventColorIndex;
    }

    public void setEventColorIndex(String eventColorIndex) {
        this.eventColorIndex = eventColorIndex;
    }

    public String getEventLabelId() {
        return eventLabelId;
    }

    public void setEventLabelId(String eventLabelId) {
        this.eventLabelId = eventLabelId;
    }

    /**
     * The colour the user gave this event, or null. A stored 0 (no colour) reads as null.
     */
    public Integer individualColor() {
        // The null test comes first, so the unboxing for the comparison with 0 cannot fail. A
        // stored 0 gives null, while a stored 5 gives 5.
        return individualColor == null || individualColor == 0 ? null : individualColor;
    }

    public void setIndividualColor(Integer individualColor) {
        this.individualColor = individualColor;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getExchangeCategories() {
        return exchangeCategories;
    }

    public void setExchangeCategories(String exchangeCategories) {
        this.exchangeCategories = exchangeCategories;
    }

    public String getWeblink() {
        return weblink;
    }

    public void setWeblink(String weblink) {
        this.weblink = weblink;
    }

    public String getWebtype() {
        return webtype;
    }

    public void setWebtype(String webtype) {
        this.webtype = webtype;
    }

    public boolean isUseGCReminders() {
        return useGCReminders;
    }

    public void setUseGCReminders(boolean useGCReminders) {
        this.useGCReminders = useGCReminders;
    }

    public boolean isSendNotifications() {
        return sendNotifications;
    }

    public void setSendNotifications(boolean sendNotifications) {
        this.sendNotifications = sendNotifications;
    }

    public boolean isCanGuestsInviteOthers() {
        return canGuestsInviteOthers;
    }

    public void setCanGuestsInviteOthers(boolean canGuestsInviteOthers) {
        this.canGuestsInviteOthers = canGuestsInviteOthers;
    }

    public boolean isCanGuestsModify() {
        return canGuestsModify;
    }

    public void setCanGuestsModify(boolean canGuestsModify) {
        this.canGuestsModify = canGuestsModify;
    }

    public boolean isCanGuestsSeeGuests() {
        return canGuestsSeeGuests;
    }

    public void setCanGuestsSeeGuests(boolean canGuestsSeeGuests) {
        this.canGuestsSeeGuests = canGuestsSeeGuests;
    }

    public boolean isCompletable() {
        return completable;
    }

    public void setCompletable(boolean completable) {
        this.completable = completable;
    }

    public boolean is_countdownevent() {
        return countdown;
    }

    public void setCountdown(boolean countdown) {
        this.countdown = countdown;
    }

    public String getConferenceName() {
        return conferenceName;
    }

    public String getConferenceNotes() {
        return conferenceNotes;
    }

    public String getConferenceStatusCode() {
        return conferenceStatusCode;
    }

    public String getConferenceIconUri() {
        return conferenceIconUri;
    }

    public String getConferenceEntryPointsJson() {
        return conferenceEntryPointsJson;
    }

    public int getExchangeMyResponseType() {
        return exchangeMyResponseType;
    }

    public int getExchangeResponseTypeToUpload() {
        return exchangeResponseTypeToUpload;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public Integer get_eventColor() {
        return _eventColor;
    }

    public String get_androidId() {
        return _androidId;
    }

    public TemplateFolder get_templateFolderForNewEvent() {
        return _templateFolderForNewEvent;
    }

    public void set_templateFolderForNewEvent(TemplateFolder templateFolder) {
        this._templateFolderForNewEvent = templateFolder;
    }

    public boolean isRecurring() {
        // True only for a series master: a non-blank rule and no fkOrigEvent. An exception that
        // carries a copy of the series rule still returns false.
        return StringUtils.isNotBlank(recurrence) && fkOrigEvent == 0;
    }

    public boolean isRecurrenceException() {
        // Any nonzero fkOrigEvent counts, whatever recurrence holds.
        return fkOrigEvent != 0;
    }

    public boolean isContact() {
        // _contactId is transient, so a row read from the database returns false until the contact
        // id is set.
        return _contactId != 0;
    }

    public boolean isHasComment() {
        // Tests the comment with task lines removed, so a comment holding only task lines counts
        // as having no comment.
        return StringUtils.isNotBlank(getDisplayComment());
    }

    public boolean isHasLocation() {
        return StringUtils.isNotBlank(location);
    }

    public boolean isHasAttachments() {
        return Boolean.TRUE.equals(hasAttachmentObjects);
    }

    /**
     * True when the comment links a note (an Evernote link).
     */
    public boolean isHasNote() {
        // Case-insensitive substring test on the raw comment; a null comment gives false.
        return StringUtils.containsIgnoreCase(comment, "evernote");
    }

    public boolean isHasTasksInEvents() {
        return EventTaskLines.containsTasks(comment);
    }

    /**
     * The description as shown: the comment without its event task lines.
     */
    public String getDisplayComment() {
        return EventTaskLines.removeTasks(comment);
    }

    @Override
    public String getDisplayTitle(CalendarData c) {
        // Never null: a missing title becomes the empty string.
        return StringUtils.defaultString(title);
    }

    /**
     * The title shown for the event on the given day.
     */
    public String getTitleText(CalendarData c, ConvertTranslations translations, Date day, boolean withTime, boolean withLocation) {
        // Only the location is added. For example, title Meeting with location Room 4 gives
        // "Meeting (Room 4)", and a blank location adds nothing.
        String text = getDisplayTitle(c);
        if (withLocation && isHasLocation()) {
            text = text + " (" + location + ")";
        }
        return text;
    }

    @Override
    public boolean isAlldayOrTask() {
        // Only the allday flag decides the result.
        return allday;
    }

    @Override
    public Date getDate(TimeZone tz) {
        return startTime;
    }

    @Override
    public long getDuration() {
        // Returns 0 when either end is missing, otherwise the length in milliseconds. For example,
        // 09:00 to 10:30 gives 5400000.
        if (startTime == null || endTime == null) {
            return 0;
        }
        return endTime.getTime() - startTime.getTime();
    }

    /**
     * The URL of the event's icon, or null when it has none. A keyword's icon action applies last,
     * as keyword colours do.
     */
    public String getIconURL(CalendarData c) {
        // A one-element array so the lambda can replace the value. The starting value is weblink
        // only when webtype starts with "image/", otherwise null.
        String[] url = { StringUtils.startsWith(webtype, "image/") ? weblink : null };
        // Each matching icon action overwrites url[0] with its parameters in turn, so the last one
        // applied wins over the event's own link.
        KeywordRegistry.INSTANCE.applyMatchingActions(KeywordAction.KEYWORD_ACTION_TYPE.KA_ICON.ordinal(), this, (k, ka) -> {
            url[0] = ka.getParameters();
            // The callback is a Kotlin function type returning Unit, so it must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        return url[0];
    }

    public boolean isDraggable() {
        return true;
    }

    public boolean isSelectable() {
        return true;
    }

    public DragDropContainer2 createDragDropContainer() {
        return new DragDropContainerImpl();
    }

    /**
     * The id under which reminders and notifications refer to the event: its pk, for a recurring
     * event followed by ':' and the start of the occurrence in milliseconds.
     */
    public String getIntentPk(Account account, Calendar calendar) {
        // For example, pk 42 with start 1700000000000 gives "42:1700000000000", one id per
        // occurrence. Exceptions, single events and a series without a start give just "42".
        if (isRecurring() && startTime != null) {
            return pk + ":" + startTime.getTime();
        }
        return String.valueOf(pk);
    }

    public String getIntentPk(Calendar calendar, Account account) {
        // Same id with the arguments in the other order.
        return getIntentPk(account, calendar);
    }

    /**
     * The reminders, read from table Reminder on first use.
     */
    public List<Reminder> getReminders(ConvertTranslations translations, DateFormats dateFormats) {
        if (_cachedReminders == null) {
            // An unsaved event gets an empty list without a query. Copying into a new ArrayList
            // keeps the cached list modifiable whatever list findWhere returns.
            _cachedReminders = pk > 0
                    ? new ArrayList<>(DatabaseAccess.getInstance().findWhere(Reminder.class, "fkEvent=?", pk))
                    : new ArrayList<>();
        }
        return _cachedReminders;
    }

    /**
     * The guests, read from table Attendee on first use.
     */
    public List<Attendee> getAttendees(ConvertTranslations translations, DateFormats dateFormats) {
        if (_cachedAttendees == null) {
            // Same rule as getReminders: no query while pk is 0 or less, and a modifiable copy
            // otherwise.
            _cachedAttendees = pk > 0
                    ? new ArrayList<>(DatabaseAccess.getInstance().findWhere(Attendee.class, "fkEvent=?", pk))
                    : new ArrayList<>();
        }
        return _cachedAttendees;
    }

    /**
     * The attachments that are not deleted, read from table Attachment.
     */
    public List<Attachment> getAttachments() {
        // Nothing is cached, so every call runs a new query. An unsaved event gets an immutable
        // empty list.
        if (pk <= 0) {
            return Collections.emptyList();
        }
        // Rows flagged deleted are filtered out by the query itself.
        return DatabaseAccess.getInstance().findWhere(Attachment.class, "fkEvent=? AND deleted=FALSE", pk);
    }

    /**
     * True when an attendee with the account's address has not answered yet.
     */
    public boolean isUnanweredByThisUser(Calendar calendar, Account account, CalendarData calendarData) {
        // Checked first so events without guests never load attendees.
        if (!hasAttendees) {
            return false;
        }
        // calendarData is consulted only when no account is passed. With neither an account nor a
        // calendar the method returns false.
        if (account == null && calendar != null) {
            account = calendarData.getAccount(calendar);
        }
        if (account == null) {
            return false;
        }
        // Matches on the account's user email, or on its username when the email is blank.
        String self = StringUtils.defaultIfBlank(account.getUserEmail(), account.getUsername());
        // Reads the cached attendee list, loading it on first use.
        for (Attendee attendee : getAttendees(null, null)) {
            if (attendee.isUserSelf(self)) {
                // Only the first attendee matching this user decides. INVITED or NONE counts as
                // not answered, and any other status returns false.
                return attendee.getStatus() == Attendee.StatusType.INVITED || attendee.getStatus() == Attendee.StatusType.NONE;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Returns the raw title, which may be null, unlike getDisplayTitle.
        return title;
    }
}
