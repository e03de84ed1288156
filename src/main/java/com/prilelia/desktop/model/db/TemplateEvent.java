/*
 * Stores a reusable event template as a database entity and moves data between it and Event
 * objects. readFromEvent takes a snapshot of an event, and writeDataIntoEvent copies the fields
 * back; each group of fields is gated by its own use flag unless force is set. Start time is
 * written before duration, and both before recurrence, because each later step reads the times the
 * earlier step left on the event. Reminders and attendees live in separate TemplateReminder and
 * TemplateAttendee rows keyed by this template's pk: the copy methods replace those rows, and
 * writeDataIntoEvent turns them into cached lists on the event. fkPrevFolder and fkPrevEvent order
 * the template among its siblings, and createJSON exports it with those neighbours given by sync
 * ID instead of local keys.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.LabelCache;
import com.prilelia.desktop.network.calengooserver.localsync.SyncItem;
import com.prilelia.desktop.network.calengooserver.localsync.SyncIdGenerator;
import com.prilelia.desktop.network.calengooserver.templates.TemplateItem;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.ExcludeFromDb;
import com.prilelia.desktop.persistency.RecurrenceParser;
import com.prilelia.desktop.view.modularlayout.ViewContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

/**
 * TABLE_PER_CLASS inheritance gives each concrete entity class its own complete table rather than
 * a shared one with a discriminator.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class TemplateEvent implements TemplateOrder, DbEntity, TemplateItem {

    /**
     * JPA requires a no-argument constructor to instantiate entities when loading rows; all use
     * flags start false here.
     */
    public TemplateEvent() {
    }



    /**
     * Builds a template from an existing event, taking the snapshot first and then switching on
     * every group except start time.
     */
    public TemplateEvent(Event event) {
        readFromEvent(event);

        useAttendees = true;
        useComment = true;
        useDuration = true;
        useFkCalendar = true;
        useIcon = true;
        useLocation = true;
        useRecurrence = true;
        useReminders = true;
        // With start time off, applying this template keeps the target event's own start and
        // applies only the duration, so the copied event is not pinned to the original moment.
        useStartTime = false;
        useTitle = true;
        useTransparency = true;
        useVisibility = true;
    }

    /**
     * Copies every templated field from the event regardless of the use flags, so the flags alone
     * decide later what is applied.
     */
    public void readFromEvent(Event event) {
        this.fkCalendar = event.getFkCalendar();
        this.title = event.getTitle();
        this.location = event.getLocation();
        this.iconWeblink = event.getWeblink();
        this.transparency = event.getTransparency();
        this.visibility = event.getVisibility();
        this.recurrence = event.getRecurrence();
        this.comment = event.getComment();
        this.sendNotifications = event.isSendNotifications();
        this.canGuestsInviteOthers = event.isCanGuestsInviteOthers();
        this.canGuestsModify = event.isCanGuestsModify();
        this.canGuestsSeeGuests = event.isCanGuestsSeeGuests();
        this.googleColorIndex = event.getEventColorIndex();
        this.googleEventLabelId = event.getEventLabelId();
        // The label is looked up only when an id is present; its color and name are stored beside
        // the id so that writeDataIntoEvent can still find a matching label by color and name when
        // the id does not resolve for the target calendar.
        GoogleEventLabel label = StringUtils.isNotBlank(this.googleEventLabelId) ? LabelCache.getInstance().getLabelById(event.getFkCalendar(), this.googleEventLabelId) : null;
        this.googleEventLabelColor = label != null ? label.getBackgroundColor() : null;
        this.googleEventLabelName = label != null ? label.getName() : null;
        this.exchangeCategories = event.getExchangeCategories();
        this.startTime = event.getStartTime();
        // Requires both event times to be non-null; the millisecond difference is divided down and
        // truncated to whole minutes, e.g. 10:00 to 11:30 gives 5,400,000 ms, which becomes 90.
        this.durationInMinutes = (int) ((event.getEndTime().getTime()-event.getStartTime().getTime())/60/1000);
        this.allday = event.isAllday();
    }

    /**
     * fkParentFolder and fkPrevFolder/Event
     */
    private int fkParentFolder;
    /**
     * Together with fkPrevEvent this gives the preceding sibling; setPrevObject keeps at most one
     * of the two non-zero, and 0 means none.
     */
    private int fkPrevFolder;
    private int fkPrevEvent;

    /**
     * Assigned by the database's identity column on insert; reminder and attendee rows point to
     * this value through their fkEvent column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    private String syncID;
    private long syncChangeStamp;
    @ExcludeFromDb
    private boolean syncDeleted;
    //Referenz zur Parent-PK
    @ExcludeFromDb
    private String parentSyncID;
    @ExcludeFromDb
    private String prevSyncID;


    /**
     * Wird das Ziel von Exchange/Google/lokal gesetzt?
     */
    private boolean useFkCalendar;

    /**
     * Ziel des Ereignisses und auslesen von vorkonfigurierten Daten
     */
    private int fkCalendar;

    /**
     * JPA-transient and never stored; createJSON fills it with the display title of the resolved
     * calendar.
     */
    @Transient
    private  String _fkCalendarName;



    /**
     * Wird der Titel verwendet?
     */
    private boolean useTitle;
    /**
     * Titel des Ereignisses, wenn gesetzt
     */
    @Column(length = 32000)
    private String title;

    /**
     * Wird die Startzeit verwendet?
     */
    private boolean useStartTime;

    /**
     * Startzeit des Ereignisses
     */
    private java.util.Date startTime;

    /**
     * Wird die Dauer verwendet?
     */
    private boolean useDuration;

    /**
     * Dauer des Ereignisses in Minuten
     */
    private int durationInMinutes;

    /**
     * Ganztägig oder nicht?
     */
    private boolean allday;

    /**
     * Wird der Ort verwendet?
     */
    private boolean useLocation;

    /**
     * Ort des Ereignisses
     */
    @Column(length = 32000)
    private String location;

    /**
     * Wird eine Wiederholungsregel verwendet?
     */
    private boolean useRecurrence;

    /**
     * Wiederholungsregel
     */
    @Column(length = 32000)
    private String recurrence;

    /**
     * JPA-transient cache of a parsed rule; nothing in this class parses into it, so it holds only
     * what the setter was given.
     */
    @Transient
    private ParsedRecurrence _parsedRecurrence;


    /**
     * Wird der Kommentar verwendet?
     */
    private boolean useComment;

    /**
     * Der Kommentar
     */
    @Column(length = 32000)
    private String comment;

    /**
     * Ob die Sichtbarkeit verwendet wird
     */
    private boolean useVisibility;

    /**
     * Die Sichtbarkeit
     */
    private SimpleEvent.VisibilityType visibility;

    /**
     * Wird die Frei-Belegt-Markierung verwendet
     */
    private boolean useTransparency;

    /**
     * Die Frei-Belegt-Markierung
     */
    private SimpleEvent.TransparencyType transparency;

    /**
     * Wird ein Icon verwendet
     */
    private boolean useIcon;

    /**
     * Das Icon des Ereignisses
     */
    private String iconWeblink;



    /**
     * Werden Reminders gesetzt?
     */
    private boolean useReminders;

    /**
     * Werden Teilnehmer gesetzt?
     */
    private boolean useAttendees;

    /**
     * s. {@link Event#sendNotifications}
     */
    private boolean sendNotifications;

    /**
     * s. {@link Event#canGuestsInviteOthers}
     */
    private boolean canGuestsInviteOthers;

    /**
     * s. {@link Event#canGuestsModify}
     */
    private boolean canGuestsModify;

    /**
     * s. {@link Event#canGuestsSeeGuests}
     */
    private boolean canGuestsSeeGuests;

    /**
     * Written to the event together with the calendar, but cleared again there whenever a label is
     * resolved, so a label takes precedence over this index.
     */
    private String googleColorIndex;

    private String googleEventLabelId;
    private Integer googleEventLabelColor;
    private String googleEventLabelName;


    private String exchangeCategories;

    /**
     * Write data into the givne event.
     * @param force Force that all details are written.
     */
    public void writeDataIntoEvent(Event event, boolean force, CalendarData calendarData) {
        if (this.useTitle||force) {
            event.setTitle(this.title);
        }

        if (this.useLocation||force) {
            event.setLocation(this.location);
        }

        if (this.useFkCalendar||force) {
            //alle Kalenderangaben setzen
            if (calendarData.getCalendar(this.fkCalendar) != null) {
                event.setFkCalendar(this.fkCalendar);
            }
            else {
                event.setFkCalendar(calendarData.getDefaultCalendar().getPk());
            }
            event.setEventColorIndex(this.googleColorIndex);

            // The label is resolved against the event's calendar just set above, not the
            // template's, first by id and then, if that fails and a color was stored, by color and
            // name.
            GoogleEventLabel label = (StringUtils.isNotBlank(this.googleEventLabelId) ? LabelCache.getInstance().getLabelById(event.getFkCalendar(), this.googleEventLabelId) : null);
            if (label == null && this.googleEventLabelColor != null) {
                label = LabelCache.getInstance().findLabel(event.getFkCalendar(), this.googleEventLabelColor, this.googleEventLabelName);
            }
            event.setEventLabelId(label != null ? label.getLabelId() : null);
            // An event with a label gets a null color index, so the template's googleColorIndex
            // survives only when no label is found.
            if (label != null) {
                event.setEventColorIndex(null);
            }

            event.setExchangeCategories(this.exchangeCategories);

        }

        if (this.useReminders||force) {
            // A fresh list replaces any cached reminders on the event; nothing is saved to the
            // database here, and each reminder links to the event's current pk.
            List<Reminder> reminders = new ArrayList<Reminder>();
            for (TemplateReminder templateReminder : getReminders()) {
                Reminder reminder = new Reminder();
                reminder.setFkEvent(event.getPk());
                reminder.setDays(templateReminder.getDays());
                reminder.setHours(templateReminder.getHours());
                reminder.setMinutes(templateReminder.getMinutes());
                reminder.setMethod(templateReminder.getMethod());
                reminders.add(reminder);
            }
            event.set_cachedReminders(reminders);
        }

        // Must run before the duration step, which computes the end from whatever start time the
        // event has after this.
        if (this.useStartTime||force) {
            writeOnlyStartTimeIntoEvent(event, calendarData);
        }
        // Skipped when the event still has no start time, because writeOnlyDurationIntoEvent adds
        // the duration to that start.
        if ((this.useDuration||force)&&event.getStartTime()!=null) {
            writeOnlyDurationIntoEvent(event, calendarData);
        }
        if (this.useRecurrence||force) {
            //Wiederholungsregel setzen
            if (!StringUtils.isBlank(this.recurrence)&&event.getFkOrigEvent()==0) {
                calendarData.getCalendar(this.fkCalendar);

                //Zeit zum Vergleichen setzen, auch wenn die Ereigniszeit vorher koriigert wurde
                Date endtime = new Date(this.startTime.getTime()+this.durationInMinutes*60L*1000L);
                try {
                    ParsedRecurrence parsedRecurrence = new RecurrenceParser().parse(this.recurrence, calendarData, this.startTime, endtime);


                    if (parsedRecurrence.getUntilDatetime()!=null&&parsedRecurrence.getStartDateTime()!=null) {
                        // The until limit is moved by the number of days between the template's
                        // rule start and the event's new start; a template starting on day 0 with
                        // until on day 30, applied to an event starting on day 10, ends on day 40.
                        parsedRecurrence.setUntilDatetime(calendarData.addDays(Days.daysBetween(new DateTime(parsedRecurrence.getStartDateTime(), DateTimeZone.forTimeZone(calendarData.getTimeZone())), new DateTime(event.getStartTime(), DateTimeZone.forTimeZone(calendarData.getTimeZone()))).getDays(), parsedRecurrence.getUntilDatetime()));
                    }

                    // The rule is then re-anchored to the event's actual start and end as set by
                    // the earlier steps.
                    parsedRecurrence.setStartDateTime(event.getStartTime());
                    parsedRecurrence.setStartHasTime(!event.isAllday());
                    parsedRecurrence.setEndDateTime(event.getEndTime());
                    parsedRecurrence.setEndHasTime(!event.isAllday());

                    //Ganztägig korrigieren
                    if (this.useDuration||force) {
                        parsedRecurrence.setEndDateTime(event.getEndTime());
                        parsedRecurrence.setStartHasTime(!this.allday);
                        parsedRecurrence.setEndHasTime(!this.allday);
                    }

                    // The rule string is rebuilt from the adjusted parse result, so the event gets
                    // a rule consistent with its new start, end and until.
                    String recurrence = parsedRecurrence.createRecurrenceString(event, calendarData);


                    event.setRecurrence(recurrence);
                    event.set_parsedRecurrence(parsedRecurrence);


                } catch (ParseException e) {
                    // On a parse failure the stack trace is printed and the event's recurrence is
                    // left as it was.
                    e.printStackTrace();
                }
            }
            else {
                event.setRecurrence(null);
            }
        }

        if (this.useComment||force) {
            event.setCommentAndParseEmbeddedObjects(comment, calendarData);
        }

        if (this.useAttendees||force) {
            // Unlike copyAttendeesToThisTemplate, which keeps each stored status, every attendee
            // here starts as INVITED; the guest permission flags are applied together with the
            // list.
            List<Attendee> attendees = new ArrayList<Attendee>();
            for (TemplateAttendee templateAttendee : getAttendees()) {
                Attendee attendee = new Attendee();
                attendee.setFkEvent(event.getPk());
                attendee.setEmail(templateAttendee.getEmail());
                attendee.setRelation(templateAttendee.getRelation());
                attendee.setStatus(Attendee.StatusType.INVITED);
                attendee.setValue(templateAttendee.getValue());
                attendees.add(attendee);
            }
            event.setCanGuestsInviteOthers(canGuestsInviteOthers);
            event.setCanGuestsModify(canGuestsModify);
            event.setCanGuestsSeeGuests(canGuestsSeeGuests);
            event.setSendNotifications(sendNotifications);
            event.set_cachedAttendees(attendees);
        }

        if (this.useVisibility||force) {
            event.setVisibility(this.visibility);
        }
        if (this.useTransparency||force) {
            event.setTransparency(this.transparency);
        }

        if (this.useIcon||force) {
            event.setWeblink(this.iconWeblink);
            // A non-blank icon link gets the type image/gif; a blank one clears both link and
            // type.
            event.setWebtype(StringUtils.isBlank(iconWeblink) ? null : "image/gif");
        }

    }

    /**
     * Assumes the event already has a start time; for all-day templates the start is first snapped
     * to its day start, so 1440 minutes ends exactly one day later.
     */
    public void writeOnlyDurationIntoEvent(Event event, CalendarData calendarData) {
        if (this.allday) {
            event.setStartTime(calendarData.getDayStart(event.getStartTime()));
        }
        // Long arithmetic avoids int overflow, which would set in above 35,791 minutes (2^31 ms).
        event.setEndTime(new Date(event.getStartTime().getTime()+this.durationInMinutes*60L*1000L));
        // Sets the event's all-day flag to match the template whenever the duration is applied.
        event.setAllday(this.allday);
    }

    /**
     * Write the start time (only) into an event.
     * @param event Event to write the start time into.
     */
    public void writeOnlyStartTimeIntoEvent(Event event, CalendarData calendarData) {
        // An event that already has a start keeps its date and takes only the hour, minute and
        // second from the template, e.g. a start on some day at 08:15 with a template start of
        // 14:30 becomes 14:30 on that same day; milliseconds stay as the event had them.
        if (event.getStartTime()!=null) {
            //existing event
            java.util.Calendar cale = calendarData.createCalendar();
            // Both calendars come from calendarData.createCalendar(), so the hour read from the
            // template and the hour set on the event use the same calendar settings.
            java.util.Calendar starttimeCal = calendarData.createCalendar();
            cale.setTime(event.getStartTime());
            starttimeCal.setTime(this.startTime);
            cale.set(java.util.Calendar.HOUR_OF_DAY, starttimeCal.get(java.util.Calendar.HOUR_OF_DAY));
            cale.set(java.util.Calendar.MINUTE, starttimeCal.get(java.util.Calendar.MINUTE));
            cale.set(java.util.Calendar.SECOND, starttimeCal.get(java.util.Calendar.SECOND));

            event.setStartTime(cale.getTime());
        }
        else {
            //new event
            event.setStartTime(this.startTime);
        }
    }


    /**
     * Write the reminders to <code>this</code>.
     */
    public void copyRemindersToThisTemplate(Event event, ConvertTranslations convertTranslations, CalendarData calendarData) {
        //alle Erinnerungen löschen
        DatabaseAccess.getInstance().deleteWhere("fkEvent=?", TemplateReminder.class, Collections.singletonList(getPk()));

        // The template's reminder rows were deleted just before this, so repeated calls leave
        // exactly the event's current reminders rather than duplicates; rows link to getPk(), so
        // the template should already have its database pk.
        List<Reminder> reminders = event.getReminders(convertTranslations, calendarData);
        for (Reminder reminder : reminders) {
            TemplateReminder templateReminder = new TemplateReminder();
            templateReminder.setFkEvent(getPk());
            templateReminder.setDays(reminder.getDays());
            templateReminder.setHours(reminder.getHours());
            templateReminder.setMinutes(reminder.getMinutes());
            templateReminder.setMethod(reminder.getMethod());
            DatabaseAccess.getInstance().save(templateReminder);
        }
    }

    /**
     * Write the attendees to <code>this</code>.
     */
    public void copyAttendeesToThisTemplate(Event event, ConvertTranslations convertTranslations, CalendarData calendarData) {
        //alle Attendees des ursprünglichen Ereignisses löschen
        DatabaseAccess.getInstance().deleteWhere("fkEvent=?", TemplateAttendee.class, Collections.singletonList(getPk()));

        // Replaces the template's attendee rows the same way, after deleting all existing ones for
        // this pk.
        List<Attendee> attendees = event.getAttendees(convertTranslations, calendarData);
        for (Attendee attendee : attendees) {
            //Owner nicht kopieren
            if (attendee.getRelation()==Attendee.RelationType.ORGANIZER) continue;
            TemplateAttendee templateAttendee = new TemplateAttendee();
            templateAttendee.setFkEvent(getPk());
            templateAttendee.setEmail(attendee.getEmail());
            templateAttendee.setRelation(attendee.getRelation());
            // The status is stored as is, but writeDataIntoEvent ignores it and uses INVITED.
            templateAttendee.setStatus(attendee.getStatus());
            templateAttendee.setValue(attendee.getValue());
            DatabaseAccess.getInstance().save(templateAttendee);
        }
    }

    /**
     * Queries the database on every call, so results reflect the latest
     * copyRemindersToThisTemplate; nothing is cached on the object.
     */
    public List<TemplateReminder> getReminders() {
        return DatabaseAccess.getInstance().findWhere(TemplateReminder.class, "fkEvent=?", getPk());
    }



    /**
     * Also a fresh query per call, keyed by this template's pk.
     */
    public List<TemplateAttendee> getAttendees() {
        return DatabaseAccess.getInstance().findWhere(TemplateAttendee.class, "fkEvent=?", getPk());
    }

    @Override
    public int getFkParentFolder() {
        return fkParentFolder;
    }

    @Override
    public void setFkParentFolder(int fkParentFolder) {
        this.fkParentFolder = fkParentFolder;
    }

    @Override
    public int getFkPrevFolder() {
        return fkPrevFolder;
    }

    @Override
    public void setFkPrevFolder(int fkPrevFolder) {
        this.fkPrevFolder = fkPrevFolder;
    }

    @Override
    public int getFkPrevEvent() {
        return fkPrevEvent;
    }

    @Override
    public void setFkPrevEvent(int fkPrevEvent) {
        this.fkPrevEvent = fkPrevEvent;
    }

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public boolean isUseFkCalendar() {
        return useFkCalendar;
    }

    public void setUseFkCalendar(boolean useFkCalendar) {
        this.useFkCalendar = useFkCalendar;
    }

    public int getFkCalendar() {
        return fkCalendar;
    }

    public void setFkCalendar(int fkCalendar) {
        this.fkCalendar = fkCalendar;
    }

    public boolean isUseTitle() {
        return useTitle;
    }

    public void setUseTitle(boolean useTitle) {
        this.useTitle = useTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isUseStartTime() {
        return useStartTime;
    }

    public void setUseStartTime(boolean useStartTime) {
        this.useStartTime = useStartTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public boolean isUseDuration() {
        return useDuration;
    }

    public void setUseDuration(boolean useDuration) {
        this.useDuration = useDuration;
    }

    public int getDurationInMinutes() {
        return durationInMinutes;
    }

    public void setDurationInMinutes(int durationInMinutes) {
        this.durationInMinutes = durationInMinutes;
    }

    public boolean isAllday() {
        return allday;
    }

    public void setAllday(boolean allday) {
        this.allday = allday;
    }

    public boolean isUseLocation() {
        return useLocation;
    }

    public void setUseLocation(boolean useLocation) {
        this.useLocation = useLocation;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isUseRecurrence() {
        return useRecurrence;
    }

    public void setUseRecurrence(boolean useRecurrence) {
        this.useRecurrence = useRecurrence;
    }

    public String getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    public boolean isUseComment() {
        return useComment;
    }

    public void setUseComment(boolean useComment) {
        this.useComment = useComment;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isUseVisibility() {
        return useVisibility;
    }

    public void setUseVisibility(boolean useVisibility) {
        this.useVisibility = useVisibility;
    }

    public SimpleEvent.VisibilityType getVisibility() {
        return visibility;
    }

    public void setVisibility(SimpleEvent.VisibilityType visibility) {
        this.visibility = visibility;
    }

    public boolean isUseTransparency() {
        return useTransparency;
    }

    public void setUseTransparency(boolean useTransparency) {
        this.useTransparency = useTransparency;
    }

    public SimpleEvent.TransparencyType getTransparency() {
        return transparency;
    }

    public void setTransparency(SimpleEvent.TransparencyType transparency) {
        this.transparency = transparency;
    }

    public boolean isUseIcon() {
        return useIcon;
    }

    public void setUseIcon(boolean useIcon) {
        this.useIcon = useIcon;
    }

    public String getIconWeblink() {
        return iconWeblink;
    }

    public void setIconWeblink(String iconWeblink) {
        this.iconWeblink = iconWeblink;
    }

    public boolean isUseReminders() {
        return useReminders;
    }

    public void setUseReminders(boolean useReminders) {
        this.useReminders = useReminders;
    }

    public boolean isUseAttendees() {
        return useAttendees;
    }

    public void setUseAttendees(boolean useAttendees) {
        this.useAttendees = useAttendees;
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

    public String getGoogleColorIndex() {
        return googleColorIndex;
    }

    public void setGoogleColorIndex(String googleColorIndex) {
        this.googleColorIndex = googleColorIndex;
    }

    public String getGoogleEventLabelId() {
        return googleEventLabelId;
    }

    public void setGoogleEventLabelId(String googleEventLabelId) {
        this.googleEventLabelId = googleEventLabelId;
    }

    public Integer getGoogleEventLabelColor() {
        return googleEventLabelColor;
    }

    public void setGoogleEventLabelColor(Integer googleEventLabelColor) {
        this.googleEventLabelColor = googleEventLabelColor;
    }

    public String getGoogleEventLabelName() {
        return googleEventLabelName;
    }

    public void setGoogleEventLabelName(String googleEventLabelName) {
        this.googleEventLabelName = googleEventLabelName;
    }

    @JsonIgnore
    public ParsedRecurrence get_parsedRecurrence() {
        return _parsedRecurrence;
    }

    public void set_parsedRecurrence(ParsedRecurrence _parsedRecurrence) {
        this._parsedRecurrence = _parsedRecurrence;
    }

    public String get_fkCalendarName() {
        return _fkCalendarName;
    }

    public void set_fkCalendarName(String _fkCalendarName) {
        this._fkCalendarName = _fkCalendarName;
    }

    @Override
    public void setPrevObject(TemplateOrder templateOrder) {

        // An event predecessor sets only fkPrevEvent, a folder sets only fkPrevFolder, and null or
        // any other type resets both to 0.
        setFkPrevEvent(templateOrder instanceof TemplateEvent ? templateOrder.getPk() : 0);
        setFkPrevFolder(templateOrder instanceof TemplateFolder ? templateOrder.getPk() : 0);
    }

    public String getExchangeCategories() {
        return exchangeCategories;
    }

    public void setExchangeCategories(String exchangeCategories) {
        this.exchangeCategories = exchangeCategories;
    }

    @Override
    @Nullable
    

    public String getSyncID() {
        return syncID;
    }

    @Override
    public void setSyncID(String syncID) {

        this.syncID = syncID;
    }

    public long getSyncChangeStamp() {
        return syncChangeStamp;
    }

    @Override
    public void setSyncChangeStamp(long syncChangeStamp) {

        this.syncChangeStamp = syncChangeStamp;
    }

    public boolean isSyncDeleted() {
        return syncDeleted;
    }

    public void setSyncDeleted(boolean syncDeleted) {

        this.syncDeleted = syncDeleted;
    }

    public String getParentSyncID()
    {
        return this.parentSyncID;
    }

    public void setParentSyncID(String parentSyncID)
    {
        this.parentSyncID = parentSyncID;
    }

    public String getPrevSyncID() {
        return this.prevSyncID;
    }

    public void setPrevSyncID(String previousSyncID)
    {
        this.prevSyncID = previousSyncID;
    }

    /**
     * Fills the transient sync and calendar-name fields first, so that the conversion below picks
     * them up, and then converts this object to a JSON tree.
     */
    @NotNull
    public JsonNode createJSON(@NotNull ServerSession session, @NotNull ViewContext viewContext)
    {
        //insert the parent syncID
        setParentSyncID(SyncIdGenerator.syncIdOf(((SyncItem)session.getSyncItem())));
        // Reset first so that a value left over from an earlier call does not survive when neither
        // predecessor key is set.
        setPrevSyncID(null);

        //Refresh Calendar Name
        Calendar calendar = viewContext.settings.getCalendar(getFkCalendar());
        // A missing calendar falls back to the default one, as writeDataIntoEvent does, so the
        // exported name always refers to an existing calendar.
        if (calendar==null) {
            calendar = viewContext.settings.getDefaultCalendar();
        }
        set_fkCalendarName(calendar.getDisplayTitle());

        //insert the syncID of fkPrevFolder
        if (fkPrevFolder >0 ){
            setPrevSyncID(DatabaseAccess.getInstance().findByPk(fkPrevFolder, TemplateFolder.class).getSyncID());
        }
        //insert the syncID of fkPrevEvent
        if (fkPrevEvent>0) {
            // Runs after the folder check, so if both keys were set the event's syncID would win.
            setPrevSyncID(DatabaseAccess.getInstance().findByPk(fkPrevEvent, TemplateEvent.class).getSyncID());
        }

        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson builds the tree from the getters, so sync IDs and _fkCalendarName appear as
        // properties beside the stored fields.
        ObjectNode objectNode = objectMapper.convertValue(this, ObjectNode.class);

        // Local integer keys mean nothing outside this database, so they are dropped;
        // parentSyncID, prevSyncID and the calendar name stand in for them.
        objectNode.remove("pk");
        objectNode.remove("fkParentFolder");
        objectNode.remove("fkPrevFolder");
        objectNode.remove("fkPrevEvent");
        objectNode.remove("fkCalendar");

        return objectNode;
    }

    public void updateFromJsonNode(@NotNull JsonNode json) {

    }

}
