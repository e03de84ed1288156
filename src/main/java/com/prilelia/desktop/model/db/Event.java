/*
 * Extends SimpleEvent with data kept beside the event row rather than in it. Attachments and
 * customer notifications are read lazily from their own tables by fkEvent equal to pk, and written
 * back by saveEmbeddedObjects once the event itself is stored. Reminders and guests are cached
 * through getReminders and getAttendees, and each change updates the has-flags. clone,
 * eventInitWithUserDataOfEvent and createRecurrenceException build copies with their own lists.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.EventTask;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.DateFormats;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * An event with everything editing and sync need beside its row: the cached reminders, guests,
 * attachments, customer notifications and the parsed recurrence. Customer notifications travel
 * in the comment sent to the server as "[cn:minutes;receiver;contact;message]" lines.
 */
@Entity
public class Event extends SimpleEvent implements Cloneable {

    /**
     * Title tags that setCompleted and setFloating add to or strip from the front of the title.
     */
    private static final String COMPLETED_TAG = "[C]";
    private static final String FLOATING_TAG = "[F]";
    /**
     * Marks the start of a customer notification line in the comment; a line counts as one only if
     * it also ends with ']'.
     */
    private static final String NOTIFICATION_PREFIX = "[cn:";

    /**
     * Transient caches, never columns. null means not yet loaded, while an empty list means loaded
     * with nothing in it.
     */
    @Transient
    private ParsedRecurrence _parsedRecurrence;
    @Transient
    private List<Attachment> _attachments;
    @Transient
    private List<CustomerNotification> _customerNotifications;

    public List<Reminder> get_cachedReminders() {
        // Relies on getReminders, called without translations or date formats, to fill the cache.
        if (_cachedReminders == null) {
            getReminders(null, null);
        }
        return _cachedReminders;
    }

    public void set_cachedReminders(List<Reminder> reminders) {
        this._cachedReminders = reminders;
        this.hasReminders = reminders != null && !reminders.isEmpty();
    }

    public List<Attendee> get_cachedAttendees() {
        if (_cachedAttendees == null) {
            getAttendees(null, null);
        }
        return _cachedAttendees;
    }

    public void set_cachedAttendees(List<Attendee> attendees) {
        this._cachedAttendees = attendees;
        this.hasAttendees = attendees != null && !attendees.isEmpty();
    }

    public ParsedRecurrence get_parsedRecurrence() {
        return _parsedRecurrence;
    }

    public void set_parsedRecurrence(ParsedRecurrence parsedRecurrence) {
        this._parsedRecurrence = parsedRecurrence;
    }

    public void addAttendee(Attendee attendee, ConvertTranslations translations, DateFormats dateFormats) {
        // Goes through getAttendees so the guests are loaded before the new one is added. The flag
        // can be set directly because the list is no longer empty.
        getAttendees(translations, dateFormats).add(attendee);
        hasAttendees = true;
    }

    public void removeAttendee(Attendee attendee) {
        // get_cachedAttendees loads the guests first, so _cachedAttendees is filled by the next
        // line. Removal uses Attendee's equals, and the flag drops when the last guest goes.
        get_cachedAttendees().remove(attendee);
        hasAttendees = !_cachedAttendees.isEmpty();
    }

    /**
     * All attachments, those marked deleted included; read from table Attachment on first use.
     */
    public List<Attachment> get_AttachmentsIncludingDeleted() {
        if (_attachments == null) {
            // An unsaved event (pk 0) gets an empty list without a query. A stored one copies the
            // rows into an ArrayList so addAttachment can add to it.
            _attachments = pk > 0
                    ? new ArrayList<>(DatabaseAccess.getInstance().findWhere(Attachment.class, "fkEvent=?", pk))
                    : new ArrayList<>();
        }
        return _attachments;
    }

    @Override
    public List<Attachment> getAttachments() {
        // Builds a fresh filtered list on each call, so adding to it does not reach the event; use
        // addAttachment for that.
        List<Attachment> result = new ArrayList<>();
        for (Attachment attachment : get_AttachmentsIncludingDeleted()) {
            if (!attachment.isDeleted()) {
                result.add(attachment);
            }
        }
        return result;
    }

    public void addAttachment(Attachment attachment) {
        get_AttachmentsIncludingDeleted().add(attachment);
        hasAttachmentObjects = true;
    }

    /**
     * Marks the attachment deleted; the sync removes it from the server and the database.
     */
    public void removeAttachment(Attachment attachment) {
        // The attachment stays in the cache so that saveEmbeddedObjects still writes it with its
        // deleted mark. The flag then follows the remaining undeleted attachments, so removing the
        // last one gives false.
        attachment.setDeleted(true);
        hasAttachmentObjects = !getAttachments().isEmpty();
    }

    public void clearAttachmentsFromDB() {
        // Deletes the rows at once rather than at the next save. It leaves an empty list, not
        // null, so the cache does not reload them.
        DatabaseAccess.getInstance().deleteWhere("fkEvent=?", Attachment.class, String.valueOf(pk));
        _attachments = new ArrayList<>();
        hasAttachmentObjects = false;
    }

    public List<CustomerNotification> getCustomerNotifications() {
        if (_customerNotifications == null) {
            // Loaded the same way as attachments: no query while pk is 0, otherwise every row
            // whose fkEvent is this event's pk.
            _customerNotifications = pk > 0
                    ? new ArrayList<>(DatabaseAccess.getInstance().findWhere(CustomerNotification.class, "fkEvent=?", pk))
                    : new ArrayList<>();
        }
        return _customerNotifications;
    }

    public void addCustomerNotification(CustomerNotification notification) {
        getCustomerNotifications().add(notification);
    }

    public void clearCustomerNotifications() {
        // Only the cache is emptied; the stored rows go at the next saveEmbeddedObjects, which
        // replaces all of them. An empty list, not null, stops a reload from bringing them back.
        _customerNotifications = new ArrayList<>();
    }

    /**
     * Writes the attachments and customer notifications with this event's pk; does nothing while
     * the event has no pk yet.
     */
    public void saveEmbeddedObjects(Account account, Calendar calendar) {
        // Call this only after the event row itself is inserted, because the rows need its pk as
        // fkEvent.
        if (pk <= 0) {
            return;
        }
        // The list is read before the delete. If it is not loaded yet, this load still finds the
        // stored rows, whereas loading after the delete would find none and drop them all.
        List<CustomerNotification> notifications = getCustomerNotifications();
        DatabaseAccess.getInstance().deleteWhere("fkEvent=?", CustomerNotification.class, String.valueOf(pk));
        for (CustomerNotification notification : notifications) {
            notification.setFkEvent(pk);
            // The old rows are gone, so pk is reset to 0 and each notification is inserted as a
            // new row.
            notification.setPk(0);
            DatabaseAccess.getInstance().save(notification);
        }
        // Attachments are written only if they were loaded. Unlike the notifications they keep
        // their pk, and deleted-marked ones are saved with the mark.
        if (_attachments != null) {
            for (Attachment attachment : _attachments) {
                attachment.setFkEvent(pk);
                DatabaseAccess.getInstance().save(attachment);
            }
        }
    }

    /**
     * The comment as sent to the server: the comment followed by one line per customer
     * notification.
     */
    public String getCommentWithEmbeddedObjects() {
        StringBuilder sb = new StringBuilder(StringUtils.defaultString(comment));
        for (CustomerNotification n : getCustomerNotifications()) {
            // A newline goes only between parts, so an empty comment with one notification yields
            // just that line.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            // Each field is URL-encoded, so ';', ']' and line breaks inside it cannot break the
            // line format. For example, comment "Bring files", minutes 30, receiver "x;y", contact
            // "Client A" and message "See you" give "Bring files", a newline, then
            // "[cn:30;x%3By;Client+A;See+you]".
            sb.append(NOTIFICATION_PREFIX).append(n.getMinutes()).append(';').append(encode(n.getReceiver()))
                    .append(';').append(encode(n.getContactName())).append(';').append(encode(n.getMessage())).append(']');
        }
        return sb.toString();
    }

    /**
     * Takes a comment as the server sent it: customer notification lines become the event's
     * customer notifications, the rest becomes the comment.
     */
    public void setCommentAndParseEmbeddedObjects(String text, CalendarData calendarData) {
        // Without any notification line the text becomes the comment as it is, and the cached
        // notifications are left as they were.
        if (text == null || !text.contains(NOTIFICATION_PREFIX)) {
            setComment(text);
            return;
        }
        List<CustomerNotification> notifications = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Limit -1 keeps trailing empty strings, so blank lines at the end of the comment are not
        // lost.
        for (String line : text.split("\n", -1)) {
            if (line.startsWith(NOTIFICATION_PREFIX) && line.endsWith("]")) {
                // Cuts off "[cn:" and the closing ']' and splits the rest. Limit -1 keeps empty
                // fields, so "[cn:15;;;]" yields four parts: minutes 15 and three empty texts.
                String[] parts = line.substring(NOTIFICATION_PREFIX.length(), line.length() - 1).split(";", -1);
                if (parts.length == 4) {
                    try {
                        CustomerNotification n = new CustomerNotification();
                        n.setMinutes(Integer.parseInt(parts[0]));
                        n.setReceiver(decode(parts[1]));
                        n.setContactName(decode(parts[2]));
                        n.setMessage(decode(parts[3]));
                        notifications.add(n);
                        continue;
                    } catch (NumberFormatException e) {
                        // A line with other than four parts, or whose minutes are not a number,
                        // falls through and stays in the comment as plain text.
                        e.printStackTrace();
                    }
                }
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        setComment(sb.toString());
        // Replaces the cache even when every candidate line failed, leaving it empty, and
        // saveEmbeddedObjects then stores exactly this list.
        _customerNotifications = notifications;
    }

    private static String encode(String s) {
        try {
            // null is encoded as an empty field. UTF-8 is a charset every Java runtime must
            // support, so the catch only turns the checked exception into an unchecked one.
            return URLEncoder.encode(StringUtils.defaultString(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<EventTask> get_eventTasks() {
        // Tasks are parsed from the comment on each call rather than cached, and
        // saveEventTasksIntoComment writes them back into it.
        return EventTaskLines.parseTasks(comment);
    }

    public void saveEventTasksIntoComment(List<EventTask> tasks) {
        setComment(EventTaskLines.writeTasks(comment, tasks));
    }

    public String getCommentWithoutEventTasks(String text) {
        // Works on the given text, not on this event's comment.
        return EventTaskLines.removeTasks(text);
    }

    public String getHistoryTitle() {
        return title;
    }

    /**
     * Not yet stored, or not yet on the server (no server identifier).
     */
    public boolean isNew() {
        // isUnsavedNew checks only the first half, so a stored event never sent to the server is
        // new but not unsaved-new.
        return pk == 0 || identifier == null;
    }

    public boolean isUnsavedNew() {
        return pk == 0;
    }

    public boolean isCanCreateSingleRecurrenceException() {
        // Both answers depend only on isRecurring; the calendar data is not read.
        return isRecurring();
    }

    public boolean isCanCreateDeleteSingleRecurrenceException(CalendarData calendarData) {
        return isRecurring();
    }

    public void setCompleted(boolean completed, CalendarData calendarData) {
        setCompleted(completed, calendarData, null);
    }

    /**
     * Adds or removes the completed tag "[C]" at the start of the title.
     */
    public void setCompleted(boolean completed, CalendarData calendarData, Calendar calendar) {
        // Only the title changes; calendarData and calendar are not read.
        title = setTag(title, COMPLETED_TAG, completed);
    }

    /**
     * Adds or removes the floating tag "[F]" at the start of the title.
     */
    public void setFloating(boolean floating) {
        title = setTag(title, FLOATING_TAG, floating);
    }

    private static String setTag(String text, String tag, boolean on) {
        // Removes the tag wherever it appears, trims, then puts it back at the front when on, so
        // repeated calls never double it. For example, ("[C] Call", off) gives "Call", ("Call",
        // on) gives "[C] Call", and a null title switched on gives "[C] " with its trailing space.
        String withoutTag = StringUtils.replace(StringUtils.defaultString(text), tag, "").trim();
        return on ? tag + " " + withoutTag : withoutTag;
    }

    /**
     * A copy with its own lists of reminders, guests, attachments and customer notifications.
     */
    @Override
    public Event clone() {
        try {
            // super.clone copies fields shallowly. The four lists are copied so that adding or
            // removing in one event leaves the other alone, but the reminder, guest, attachment
            // and notification objects, and _parsedRecurrence, are still shared.
            Event copy = (Event) super.clone();
            copy._cachedReminders = _cachedReminders == null ? null : new ArrayList<>(_cachedReminders);
            copy._cachedAttendees = _cachedAttendees == null ? null : new ArrayList<>(_cachedAttendees);
            copy._attachments = _attachments == null ? null : new ArrayList<>(_attachments);
            copy._customerNotifications = _customerNotifications == null ? null : new ArrayList<>(_customerNotifications);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the data the user edits is the same.
     */
    public boolean isSameAsEvent(Event other) {
        // Compares only user-editable fields. pk, identifier, reminders, guests, attachments and
        // customer notifications are not part of it, and the colour is compared through
        // individualColor().
        return other != null
                && fkCalendar == other.fkCalendar
                && allday == other.allday
                && Objects.equals(title, other.title)
                && Objects.equals(location, other.location)
                && Objects.equals(comment, other.comment)
                && Objects.equals(startTime, other.startTime)
                && Objects.equals(endTime, other.endTime)
                && Objects.equals(recurrence, other.recurrence)
                && visibility == other.visibility
                && transparency == other.transparency
                && Objects.equals(eventColorIndex, other.eventColorIndex)
                && Objects.equals(eventLabelId, other.eventLabelId)
                && Objects.equals(individualColor(), other.individualColor())
                && Objects.equals(weblink, other.weblink);
    }

    /**
     * A new, unsaved event with the user data of e: texts, times, calendar, colours, icon,
     * guests settings and copies of its reminders and guests.
     */
    public static Event eventInitWithUserDataOfEvent(Event e, ConvertTranslations translations, CalendarData calendarData) {
        // pk and identifier are not copied, so the result is new by isNew and is flagged
        // needsUpload for the next sync.
        Event n = new Event();
        n.fkCalendar = e.fkCalendar;
        n.title = e.title;
        n.location = e.location;
        n.comment = e.comment;
        n.startTime = e.startTime;
        n.endTime = e.endTime;
        n.startTimeZone = e.startTimeZone;
        n.endTimeZone = e.endTimeZone;
        n.allday = e.allday;
        n.recurrence = e.recurrence;
        n.visibility = e.visibility;
        n.transparency = e.transparency;
        n.eventColorIndex = e.eventColorIndex;
        n.eventLabelId = e.eventLabelId;
        n.individualColor = e.individualColor;
        n.exchangeCategories = e.exchangeCategories;
        n.weblink = e.weblink;
        n.webtype = e.webtype;
        n.useGCReminders = e.useGCReminders;
        n.sendNotifications = e.sendNotifications;
        n.canGuestsInviteOthers = e.canGuestsInviteOthers;
        n.canGuestsModify = e.canGuestsModify;
        n.canGuestsSeeGuests = e.canGuestsSeeGuests;
        n.completable = e.completable;
        n.countdown = e.countdown;
        n.needsUpload = true;

        List<Reminder> reminders = new ArrayList<>();
        // Goes through getReminders so the source's reminders are loaded. Each copy is a new
        // Reminder whose absolute time is set separately.
        for (Reminder r : e.getReminders(translations, null)) {
            Reminder copy = BaseReminder.reminderInitWithReminder(r);
            copy.setAbsoluteTime(r.getAbsoluteTime());
            reminders.add(copy);
        }
        n.set_cachedReminders(reminders);

        List<Attendee> attendees = new ArrayList<>();
        for (Attendee a : e.getAttendees(translations, null)) {
            // Guests are rebuilt from email, value, relation, relation subtype and status, so the
            // copies share no object with the source.
            Attendee copy = new Attendee();
            copy.setEmail(a.getEmail());
            copy.setValue(a.getValue());
            copy.setRelation(a.getRelation());
            copy.setRelationSubType(a.getRelationSubType());
            copy.setStatus(a.getStatus());
            attendees.add(copy);
        }
        n.set_cachedAttendees(attendees);

        List<CustomerNotification> notifications = new ArrayList<>();
        for (CustomerNotification c : e.getCustomerNotifications()) {
            // Copies keep pk 0 and no fkEvent, which saveEmbeddedObjects sets once the new event
            // has its pk. Attachments are not copied at all.
            CustomerNotification copy = new CustomerNotification();
            copy.setMinutes(c.getMinutes());
            copy.setReceiver(c.getReceiver());
            copy.setContactName(c.getContactName());
            copy.setMessage(c.getMessage());
            notifications.add(copy);
        }
        n._customerNotifications = notifications;
        return n;
    }

    /**
     * @param keepSeries false turns the copy into a single event without recurrence
     */
    public static Event eventInitWithUserDataOfEvent(Event e, ConvertTranslations translations, CalendarData calendarData, boolean keepSeries) {
        Event n = eventInitWithUserDataOfEvent(e, translations, calendarData);
        if (!keepSeries) {
            n.recurrence = null;
        }
        return n;
    }

    /**
     * An exception of the series e for its occurrence at start: a new event with the user data of
     * the series that points at it and keeps the occurrence's original start.
     */
    public static Event createRecurrenceException(Event e, Date start, CalendarData calendarData, ConvertTranslations translations) {
        Event n = eventInitWithUserDataOfEvent(e, translations, calendarData);
        // The exception is a single event linked to the series by its pk and server identifier,
        // with origStartTime naming the occurrence it replaces.
        n.recurrence = null;
        n.fkOrigEvent = e.pk;
        n.fkOrigEventID = e.identifier;
        n.origStartTime = start;
        // The end is start plus e.getDuration() milliseconds, so a duration of 3,600,000 with a
        // start of 14:00 gives an end of 15:00. If start or either series time is null, the copied
        // series times are kept.
        if (start != null && e.startTime != null && e.endTime != null) {
            n.startTime = start;
            n.endTime = new Date(start.getTime() + e.getDuration());
        }
        return n;
    }
}
