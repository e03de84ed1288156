/*
 * Holds the program's calendar data as one shared object: accounts and calendars come from the
 * database into an observable list, and events are read for date ranges, with recurring series
 * expanded into occurrences and the occurrences that exception rows replace left out. One range of
 * loaded events is cached so that later days inside it are answered from memory; a generation
 * counter lets a load that a change overtook drop its result. Saving, moving, copying and deleting
 * events go through saveEvent or deleteSeries, which end in changed(): it clears the cache, tells
 * the listeners which days changed, then tells the reminder listeners. Date arithmetic, formats
 * and reminder times all use the time zone of the "generaltimezone" setting, and
 * getDueNotifications gathers due reminders from events, snoozed reminders and tasks.
 */
package com.prilelia.desktop.persistency;

import app.color.ColorUtils;
import com.prilelia.common.reminders.ReminderSettings;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.controller.EventDay;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.CalendarFilterListener;
import com.prilelia.desktop.foundation.ChangeListenerManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.CalendarSelection;
import com.prilelia.desktop.model.Downloadconfig;
import com.prilelia.desktop.model.NotificationData;
import com.prilelia.desktop.model.NotificationsManager;
import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.model.db.Attendee;
import com.prilelia.desktop.model.db.BaseReminder;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.CalendarFolder;
import com.prilelia.desktop.model.db.Contact;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.KeywordAction;
import com.prilelia.desktop.model.db.KeywordRegistry;
import com.prilelia.desktop.model.db.ParsedRecurrence;
import com.prilelia.desktop.model.db.Reminder;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.db.SnoozedReminder;
import com.prilelia.desktop.network.TaskManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import kotlin.Unit;

import org.apache.commons.lang.StringUtils;

/**
 * The calendar data of the program: accounts and calendars, the events of days and ranges with
 * their recurrences expanded, the task manager, the reminders due, the date formats and time zone
 * of the program, and the listeners told when events change.
 */
public class CalendarData implements DateFormats, ReminderSettings {
    /**
     * Shared thread pools; each one makes daemon threads named after its purpose, so none of them
     * keeps the JVM running at exit. This pool has two worker threads.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(2, daemon("calendar"));
    /**
     * A cached pool starts new threads as work arrives and reuses idle ones, so it has no fixed
     * limit.
     */
    public static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool(daemon("background"));
    /**
     * A single-thread executor runs its jobs one at a time, in the order they were submitted.
     */
    public static final ExecutorService tasksExecutor = Executors.newSingleThreadExecutor(daemon("tasks"));
    public static final ExecutorService networkExecutor = Executors.newCachedThreadPool(daemon("network"));
    /**
     * The io, sync, refresh and search executors are single-threaded as well, so the jobs within
     * each one never overlap.
     */
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(daemon("io"));
    public static final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(daemon("sync"));
    public static final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor(daemon("refresh"));
    public static final ExecutorService searchExecutor = Executors.newSingleThreadExecutor(daemon("search"));

    /**
     * Marks the weather account (by its url) and the weather calendar (by its idurl). isEditable
     * also uses it to keep weather events from being edited.
     */
    private static final String WEATHER_URL = "weather";
    /**
     * isHolidayEvent treats a calendar as a holiday calendar when its idurl contains this text.
     */
    private static final String HOLIDAY_CALENDAR = "holiday@group.v.calendar.google.com";

    /**
     * The calendar data of the program, set by {@link #getInstance}.
     */
    public static CalendarData instance;

    /**
     * Built with this object during field initialisation, which runs before the constructor body
     * has loaded the calendars.
     */
    public final EventListUtils eventListUtils = new EventListUtils(this);
    /**
     * The selected items. addToSelection keeps duplicates out, and isSelected also accepts an
     * event matching selectedIntentPk.
     */
    public final ObservableList<CalendarItem> selectedItems = FXCollections.observableArrayList();
    /**
     * Notified by addToSelection and setSelectedIntentPk.
     */
    public final ChangeListenerManager selectionListeners = new ChangeListenerManager();
    /**
     * Told when calendars are hidden or shown in the calendar bar.
     */
    public final ChangeListenerManager filterManager = new ChangeListenerManager();
    /**
     * Told when reminders may have changed, after events are saved or deleted.
     */
    public final List<CalendarFilterListener> reminderListeners = new CopyOnWriteArrayList<>();
    /**
     * The window layout, set by the controller.
     */
    public Object modularLayout;

    /**
     * Passed to the account repository and to the task manager when it is created.
     */
    private final ResourceBundle bundle;
    /**
     * May be null; getDisplayedDate checks for that before it reads the start date.
     */
    private final CalendarActionsManager actionsManager;
    /**
     * A copy-on-write list, so the fire methods can iterate while listeners add or remove
     * themselves without a ConcurrentModificationException.
     */
    private final List<CalendarDataListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Calendars that are not deleted, sorted by sort order and then pk. loadCalendars replaces the
     * contents on the FX thread, and readers copy the list before they iterate it.
     */
    private final ObservableList<Calendar> calendars = FXCollections.observableArrayList();
    /**
     * Pks of the calendars the calendar bar hides, persisted under "calendarbarhidden". Access is
     * guarded by synchronizing on the set itself.
     */
    private final Set<Integer> hiddenCalendars = new HashSet<>();
    private final NotificationsManager notificationsManager = new NotificationsManager(this);
    /**
     * Created lazily under this object's lock by getTaskManager. getDueNotifications reads the
     * field directly and skips tasks while it is still null.
     */
    private TaskManager taskManager;
    /**
     * Decides whether hiddenCalendars applies at all, and whether setHidden changes the bar's set
     * or the calendar's own download setting.
     */
    private boolean calendarBarInUse;
    /**
     * Read from the settings once, at construction; setDisplayContactsBirthdays changes it
     * afterwards.
     */
    private boolean displayContactsBirthdays = PropertyUtils.getBooleanProperty("displaycontactsbirthdays", false);
    /**
     * The key of a selected event. Unlike an item in selectedItems, it still matches after the
     * event is read again as a new object.
     */
    private String selectedIntentPk;

    /**
     * The cache covers one range, [cacheFrom, cacheTo), with its events in cache. These fields and
     * cacheGeneration are guarded by this object's lock.
     */
    private Date cacheFrom;
    private Date cacheTo;
    private List<SimpleEvent> cache;
    /**
     * Bumped by each clearCache call, so preloadEvents can tell that a change came in while it was
     * reading.
     */
    private int cacheGeneration;

    /**
     * Package-private, so getInstance creates the object. The hidden set is read before
     * loadCalendars, which also clears the cache.
     */
    CalendarData(ResourceBundle bundle, CalendarActionsManager actionsManager) {
        this.bundle = bundle;
        this.actionsManager = actionsManager;
        hiddenCalendars.addAll(PropertyUtils.getIntegerSetProperty("calendarbarhidden", ""));
        loadCalendars();
    }

    /**
     * Synchronized, so two concurrent first calls still create a single instance. Later calls
     * ignore their arguments and return the first instance.
     */
    public static synchronized CalendarData getInstance(ResourceBundle bundle, CalendarActionsManager actionsManager) {
        if (instance == null) {
            instance = new CalendarData(bundle, actionsManager);
        }
        return instance;
    }

    /**
     * Gives every thread of a pool the same name and makes it a daemon thread.
     */
    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    public TaskManager getTaskManager() {
        // Synchronizing makes concurrent first calls share one TaskManager. It uses the same lock
        // as the event cache.
        synchronized (this) {
            if (taskManager == null) {
                taskManager = new TaskManager(this, new ColorUtils(), bundle, actionsManager);
            }
            return taskManager;
        }
    }

    public NotificationsManager getNotificationsManager() {
        return notificationsManager;
    }

    // ---------------------------------------------------------------- time zone and dates

    @Override
    public TimeZone getTimeZone() {
        // TimeZone.getTimeZone returns GMT for an id it does not know, so a bad "generaltimezone"
        // setting falls back to GMT instead of failing.
        return TimeZone.getTimeZone(getTimeZoneId());
    }

    public String getTimeZoneId() {
        // Without the setting, the JVM's default zone is used.
        return PropertyUtils.getPropertyOrDefault("generaltimezone", TimeZone.getDefault().getID());
    }

    /**
     * The zone in which all-day events start at midnight: UTC with the setting "alldaygmt".
     */
    public TimeZone getAllDayTimeZone() {
        return PropertyUtils.getBooleanProperty("alldaygmt", false) ? TimeZone.getTimeZone("UTC") : getTimeZone();
    }

    /**
     * The single source of the current time for today, tomorrow, yesterday and reminder checks.
     */
    public Date getNow() {
        return new Date();
    }

    public Date getToday() {
        // Midnight at the start of today in the program's zone.
        return getDayStart(getNow());
    }

    public java.util.Calendar createCalendar() {
        // A new calendar on each call, because java.util.Calendar is mutable and not safe to share
        // between threads.
        return new GregorianCalendar(getTimeZone());
    }

    public java.util.Calendar toCalendar(Date date) {
        java.util.Calendar c = createCalendar();
        c.setTime(date);
        return c;
    }

    public Date getDayStart(Date date) {
        return startOfDay(date, getTimeZone());
    }

    /**
     * Clears the time fields in the given zone. For example, 14:30 on the 5th gives 00:00 on the
     * 5th in that zone; the same instant can start a different day in another zone.
     */
    private static Date startOfDay(Date date, TimeZone zone) {
        GregorianCalendar c = new GregorianCalendar(zone);
        c.setTime(date);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public LocalDate toLocalDay(Date date) {
        // The calendar date of the instant in the program's zone, as used for day comparisons.
        return date.toInstant().atZone(getTimeZone().toZoneId()).toLocalDate();
    }

    /**
     * Calendar arithmetic in the program's zone keeps the wall-clock time across a daylight saving
     * change, so one day may be 23 or 25 hours long, unlike addMinutes.
     */
    public Date addDays(int days, Date date) {
        java.util.Calendar c = toCalendar(date);
        c.add(java.util.Calendar.DATE, days);
        return c.getTime();
    }

    public Date addMonths(int months, Date date) {
        java.util.Calendar c = toCalendar(date);
        c.add(java.util.Calendar.MONTH, months);
        return c.getTime();
    }

    public Date addMinutes(Date date, int minutes) {
        // Adds a fixed number of milliseconds. The long literal keeps minutes * 60000 from
        // overflowing int for large values.
        return new Date(date.getTime() + minutes * 60000L);
    }

    /**
     * The day of the first date at the time of day of the second.
     */
    public Date combineDateAndTime(Date day, Date time) {
        // Both dates are read in the program's zone, so the time copied is the second date's local
        // wall-clock time.
        java.util.Calendar t = toCalendar(time);
        java.util.Calendar c = toCalendar(day);
        c.set(java.util.Calendar.HOUR_OF_DAY, t.get(java.util.Calendar.HOUR_OF_DAY));
        c.set(java.util.Calendar.MINUTE, t.get(java.util.Calendar.MINUTE));
        c.set(java.util.Calendar.SECOND, t.get(java.util.Calendar.SECOND));
        c.set(java.util.Calendar.MILLISECOND, t.get(java.util.Calendar.MILLISECOND));
        return c.getTime();
    }

    public boolean isSameDay(Date a, Date b) {
        // Compares day starts in the program's zone; a null on either side gives false.
        return a != null && b != null && getDayStart(a).equals(getDayStart(b));
    }

    public boolean isToday(Date date) {
        return isSameDay(date, getNow());
    }

    public boolean isTomorrow(Date date) {
        // Tomorrow is counted from the current time with addDays, so a daylight saving change does
        // not shift the day.
        return isSameDay(date, addDays(1, getNow()));
    }

    public boolean isYesterday(Date date) {
        return isSameDay(date, addDays(-1, getNow()));
    }

    /**
     * Weekend days are the setting "generalweekenddays" (java.util.Calendar day numbers), else
     * Saturday and Sunday.
     */
    public boolean isWeekend(Date date) {
        // Values are DAY_OF_WEEK numbers, where 1 is Sunday and 7 is Saturday; the default "1;7"
        // gives Sunday and Saturday.
        Set<Integer> days = PropertyUtils.getIntegerSetProperty("generalweekenddays", "1;7");
        return days.contains(toCalendar(date).get(java.util.Calendar.DAY_OF_WEEK));
    }

    /**
     * True when the range reaches past the day it starts on; an end at the next midnight stays on
     * the day.
     */
    public boolean isMultiDay(Date start, Date end) {
        // A null end, a zero-length range or an end before the start counts as a single day.
        if (start == null || end == null || !end.after(start)) {
            return false;
        }
        // Taking one millisecond off the end makes an end at the next midnight count as the same
        // day. For example, 22:00 to 00:00 gives 23:59:59.999 on the same day and so false, while
        // an end at 00:01 gives true.
        return !isSameDay(start, new Date(end.getTime() - 1));
    }

    public boolean isBeforeDay(Date date, Date referenceDay) {
        // Compares day starts, so an earlier time on the same day does not count as before.
        return getDayStart(date).before(getDayStart(referenceDay));
    }

    public boolean isVisibleDay(Date date) {
        return isSameDay(date, getDisplayedDate());
    }

    public Date getDisplayedDate() {
        // The start date of the range the actions manager shows; with no manager or no date set,
        // today.
        if (actionsManager != null && actionsManager.startDateProperty().get() != null) {
            return actionsManager.startDateProperty().get();
        }
        return getToday();
    }

    public Date getMonthStart(Date date) {
        // Taking the day start first makes the result midnight of the 1st.
        java.util.Calendar c = toCalendar(getDayStart(date));
        c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /**
     * The first day of the week that holds the first day of the month.
     */
    public Date getMonthGridStart(Date date) {
        // For example, with Monday as the first day of the week, a month that starts on a
        // Wednesday gives the Monday two days earlier.
        return getWeekStart(getMonthStart(date), getFirstDayOfWeek());
    }

    /**
     * The setting "firstdayweek" (1 Sunday to 7 Saturday), else the locale's first day.
     */
    public int getFirstDayOfWeek() {
        int day = PropertyUtils.getIntegerProperty("firstdayweek", 0);
        // Values outside 1 to 7, including the default 0, fall back to the first day of the week
        // of the default locale.
        return day >= 1 && day <= 7 ? day : java.util.Calendar.getInstance(getTimeZone()).getFirstDayOfWeek();
    }

    /**
     * The start of the day on or before the date that falls on the given weekday.
     */
    public Date getWeekStart(Date date, int firstDayOfWeek) {
        // Steps back one day at a time, at most six steps. firstDayOfWeek must be a DAY_OF_WEEK
        // value from 1 to 7, because the loop ends only when it finds that weekday.
        java.util.Calendar c = toCalendar(getDayStart(date));
        while (c.get(java.util.Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            c.add(java.util.Calendar.DATE, -1);
        }
        return c.getTime();
    }

    /**
     * ISO week numbers with the setting "isoweek", else the locale's, plus "generalweekoffset".
     */
    public int getWeekNumber(Date date) {
        java.util.Calendar c = createCalendar();
        // ISO rules: weeks start on Monday, and week 1 is the first week with at least four days
        // in the new year.
        if (PropertyUtils.getBooleanProperty("isoweek", false)) {
            c.setFirstDayOfWeek(java.util.Calendar.MONDAY);
            c.setMinimalDaysInFirstWeek(4);
        } else {
            c.setFirstDayOfWeek(getFirstDayOfWeek());
        }
        c.setTime(date);
        // The offset is added after the calendar computes the week, so, for example, week 1 with
        // an offset of -1 gives 0.
        return c.get(java.util.Calendar.WEEK_OF_YEAR) + PropertyUtils.getIntegerProperty("generalweekoffset", 0);
    }

    /**
     * The day of the date at the next full hour from now.
     */
    public Date toDefaultTime(Date day) {
        java.util.Calendar now = createCalendar();
        // The hour one hour from now. For example, at 14:20 the result is 15:00 on the given day;
        // at 23:20 the hour wraps to 0, which gives midnight of the given day.
        now.add(java.util.Calendar.HOUR_OF_DAY, 1);
        java.util.Calendar c = toCalendar(getDayStart(day));
        c.set(java.util.Calendar.HOUR_OF_DAY, now.get(java.util.Calendar.HOUR_OF_DAY));
        // Only the hour is set; minutes and seconds stay zero from the day start.
        return c.getTime();
    }

    // ---------------------------------------------------------------- formats

    @Override
    public DateFormat getDateFormat() {
        // The static DateFormats helpers build the format for the given zone.
        return DateFormats.getDateFormat(getTimeZone());
    }

    @Override
    public DateFormat getTimeFormat() {
        return DateFormats.getTimeFormat(getTimeZone());
    }

    public DateFormat getDateTimeFormat() {
        // With a configured time pattern, the result is the default locale's medium date pattern
        // followed by that pattern; without one, the locale's medium date and short time.
        String timePattern = DateFormats.getTimePattern();
        DateFormat format = timePattern != null
                ? new SimpleDateFormat(((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM)).toPattern() + " " + timePattern)
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        format.setTimeZone(getTimeZone());
        return format;
    }

    public DateFormat getDateFormat(String pattern, ConvertTranslations translations) {
        // Uses the default locale of the FORMAT category and the program's zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault(Locale.Category.FORMAT));
        format.setTimeZone(getTimeZone());
        return format;
    }

    /**
     * The MD5 digest of the text's UTF-8 bytes as lowercase hex. "%02x" writes each byte, negative
     * ones included, as two digits, so the result has 32 characters.
     */
    public static String md5Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this exception is not expected.
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- accounts and calendars

    /**
     * Reads the accounts and calendars from the database again.
     */
    public void loadCalendars() {
        // Accounts are reloaded before the calendars, so getAccount can resolve the new calendars'
        // accounts.
        AccountRepository.getInstance(bundle).reload();
        // The "1=1" condition selects every Calendar row.
        List<Calendar> loaded = new ArrayList<>(DatabaseAccess.getInstance().findWhere(Calendar.class, "1=1", (List<?>) null));
        loaded.removeIf(Calendar::isDeleted);
        // Ties in sort order fall back to the pk, which makes the order stable between loads.
        loaded.sort(Comparator.comparingInt(Calendar::getSortOrder).thenComparingInt(Calendar::getPk));
        // The views observe the list, so it changes on the FX thread; a sync reads it right after.
        DialogUtils.runOnFx(() -> calendars.setAll(loaded));
        // Cached events may belong to calendars that have just changed or disappeared.
        clearCache();
    }

    public ObservableList<Account> getAccounts() {
        return AccountRepository.getInstance(bundle).getAccounts();
    }

    @Override
    public Account getAccount(int pk) {
        // Iterates a copy, so a change to the account list during the loop cannot break it. An
        // unknown pk gives null.
        for (Account a : new ArrayList<>(getAccounts())) {
            if (a.getPk() == pk) {
                return a;
            }
        }
        return null;
    }

    public Account getAccount(Calendar calendar) {
        // A null calendar, or a calendar whose account is unknown, gives null.
        return calendar == null ? null : getAccount(calendar.getFkAccount());
    }

    public Account getAccount(SimpleEvent event) {
        return getAccount(getCalendar(event));
    }

    public List<Account> getSyncAccounts() {
        List<Account> result = new ArrayList<>();
        for (Account a : new ArrayList<>(getAccounts())) {
            // Only accounts of the LOCAL_SYNC type are returned.
            if (a.getAccountType() == Account.AccountType.LOCAL_SYNC) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * The first visible Google account with access to Drive, else the first visible Google
     * account.
     */
    public Account getGoogleDriveAccount() {
        // Holds the first visible Google account as a fallback while the loop looks for one with
        // Drive access.
        Account google = null;
        for (Account a : new ArrayList<>(getAccounts())) {
            if (a.isVisible() && a.getAccountType() == Account.AccountType.GOOGLE_CALENDAR) {
                if (a._isHasDriveScope()) {
                    return a;
                }
                if (google == null) {
                    google = a;
                }
            }
        }
        return google;
    }

    public boolean isEvernoteEnabled() {
        for (Account a : new ArrayList<>(getAccounts())) {
            if (a.isVisible() && a.getAccountType() == Account.AccountType.EVERNOTE) {
                return true;
            }
        }
        return false;
    }

    public boolean isMacOs() {
        // Lowercased with the English locale, so the default locale's casing rules cannot change
        // the result.
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
    }

    /**
     * Deletes the account with its calendars and their events.
     */
    public void deleteAccount(Account account) {
        // The calendars' rows are deleted before the account row; then the lists are reloaded and
        // the listeners told that everything changed.
        for (Calendar c : getCalendars(account)) {
            deleteCalendarRows(c);
        }
        DatabaseAccess.getInstance().delete(account);
        loadCalendars();
        fireDataChanged();
    }

    public ObservableList<Calendar> getCalendars() {
        return calendars;
    }

    public List<Calendar> getCalendars(Account account) {
        List<Calendar> result = new ArrayList<>();
        for (Calendar c : new ArrayList<>(calendars)) {
            // A null account matches no calendar and gives an empty list.
            if (account != null && c.getFkAccount() == account.getPk()) {
                result.add(c);
            }
        }
        return result;
    }

    private boolean isShown(Calendar c) {
        Account a = getAccount(c);
        // A calendar whose account is not found is shown according to its own visibility alone.
        return c.isVisible() && (a == null || a.isVisible());
    }

    /**
     * The calendars that are shown (their own setting and their account's), in calendar order.
     */
    public List<Calendar> getVisibleCalendars(boolean onlyWritable) {
        List<Calendar> result = new ArrayList<>();
        for (Calendar c : new ArrayList<>(calendars)) {
            // With onlyWritable, calendars without write access are left out.
            if (isShown(c) && (!onlyWritable || c.isWritable())) {
                result.add(c);
            }
        }
        return result;
    }

    public Calendar getCalendar(int pk) {
        for (Calendar c : new ArrayList<>(calendars)) {
            if (c.getPk() == pk) {
                return c;
            }
        }
        return null;
    }

    public Calendar getCalendar(SimpleEvent event) {
        return event == null ? null : getCalendar(event.getFkCalendar());
    }

    /**
     * The calendar of the setting "editdefaultcalendar" when it is shown and writable, else the
     * first shown writable calendar, else the first calendar.
     */
    public Calendar getDefaultCalendar() {
        // The default of -1 matches no calendar, so the fallbacks below apply.
        Calendar c = getCalendar(PropertyUtils.getIntegerProperty("editdefaultcalendar", -1));
        if (c != null && isShown(c) && c.isWritable()) {
            return c;
        }
        List<Calendar> writable = getVisibleCalendars(true);
        if (!writable.isEmpty()) {
            return writable.get(0);
        }
        // The last fallback may be a hidden or read-only calendar, and it is null when there are
        // no calendars.
        return calendars.isEmpty() ? null : calendars.get(0);
    }

    /**
     * The position of the event's calendar in the sorted list, or -1 when none matches;
     * prepareItems uses it to order events by calendar.
     */
    public int getCalendarIndex(SimpleEvent event) {
        List<Calendar> list = new ArrayList<>(calendars);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPk() == event.getFkCalendar()) {
                return i;
            }
        }
        return -1;
    }

    public int getCalendarIdByName(String name, int defaultValue) {
        for (Calendar c : new ArrayList<>(calendars)) {
            // Compares both the display title and the name; the first match in calendar order
            // wins.
            if (StringUtils.equals(c.getDisplayTitle(), name) || StringUtils.equals(c.getName(), name)) {
                return c.getPk();
            }
        }
        return defaultValue;
    }

    /**
     * The calendar with the server id (idurl) or pk in one of the accounts.
     */
    public Calendar findCalendar(String calendarId, List<Account> accounts) {
        for (Calendar c : new ArrayList<>(calendars)) {
            // The pk is compared as text, so "12" matches the calendar with pk 12 as well as an
            // idurl of "12". The calendar must belong to one of the given accounts; null accounts
            // are skipped.
            if (StringUtils.equals(c.getIdurl(), calendarId) || StringUtils.equals(String.valueOf(c.getPk()), calendarId)) {
                for (Account a : accounts) {
                    if (a != null && a.getPk() == c.getFkAccount()) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    public void saveCalendar(Calendar calendar) {
        DatabaseAccess.getInstance().save(calendar);
        loadCalendars();
        fireDataChanged();
    }

    public void deleteCalendar(Calendar calendar) {
        deleteCalendarRows(calendar);
        loadCalendars();
        fireDataChanged();
    }

    private void deleteCalendarRows(Calendar calendar) {
        // Reminders go first, while the subquery can still find the calendar's events; then the
        // events, and last the calendar row.
        DatabaseAccess.getInstance().deleteWhere("fkEvent IN (SELECT pk FROM Event WHERE fkCalendar=?)", Reminder.class, String.valueOf(calendar.getPk()));
        DatabaseAccess.getInstance().deleteWhere("fkCalendar=?", Event.class, String.valueOf(calendar.getPk()));
        DatabaseAccess.getInstance().delete(calendar);
    }

    /**
     * Folders do not change the calendar list, so nothing is reloaded before the listeners are
     * told.
     */
    public void saveCalendarFolder(CalendarFolder folder) {
        DatabaseAccess.getInstance().save(folder);
        fireDataChanged();
    }

    /**
     * The local account that holds the weather calendar.
     */
    public Account getWeatherAccount(boolean create) {
        for (Account a : new ArrayList<>(getAccounts())) {
            // The weather account is the local calendar account whose url is the weather marker.
            if (a.getAccountType() == Account.AccountType.LOCAL_CALENDAR && WEATHER_URL.equals(a.getUrl())) {
                return a;
            }
        }
        if (!create) {
            return null;
        }
        // A new visible local account, saved through the account repository.
        Account a = new Account();
        a.setAccountType(Account.AccountType.LOCAL_CALENDAR);
        a.setName(WEATHER_URL);
        a.setUrl(WEATHER_URL);
        a.setVisible(true);
        AccountRepository.getInstance(bundle).saveAccount(a);
        return a;
    }

    /**
     * The read-only calendar that holds the weather events; created with the name and color when
     * asked to.
     */
    public Calendar getWeatherCalendar(boolean create, String name, int color) {
        Account account = getWeatherAccount(create);
        if (account == null) {
            return null;
        }
        for (Calendar c : getCalendars(account)) {
            if (WEATHER_URL.equals(c.getIdurl())) {
                return c;
            }
        }
        if (!create) {
            return null;
        }
        Calendar c = new Calendar();
        c.setFkAccount(account.getPk());
        c.setName(name);
        c.setDisplayName(name);
        // The color is packed as 0xRRGGBB; for example, 0x3366CC gives red 0x33, green 0x66 and
        // blue 0xCC. Bits above 24 are ignored.
        c.setColorR((color >> 16) & 0xff);
        c.setColorG((color >> 8) & 0xff);
        c.setColorB(color & 0xff);
        c.setCalendarType(Calendar.CalendarType.LOCAL);
        // Read access keeps the calendar from writable lists; isEditable also refuses weather
        // events by their idurl.
        c.setAccesslevel(Calendar.Accesslevel.READ);
        c.setIdurl(WEATHER_URL);
        DatabaseAccess.getInstance().save(c);
        // Reloads the calendar list so the new calendar enters it.
        loadCalendars();
        return c;
    }

    // ---------------------------------------------------------------- calendar bar filter

    public boolean getCalendarBarInUse() {
        return calendarBarInUse;
    }

    public void setCalendarBarInUse(boolean calendarBarInUse) {
        this.calendarBarInUse = calendarBarInUse;
    }

    /**
     * True when the calendar bar, if it is in the layout, hides the calendar.
     */
    public boolean isCalendarHidden(Calendar calendar) {
        synchronized (hiddenCalendars) {
            // Hidden only while the calendar bar is in use; the stored set is kept while the bar
            // is off.
            return calendar != null && calendarBarInUse && hiddenCalendars.contains(calendar.getPk());
        }
    }

    public void showCalendar(Calendar calendar, boolean notify) {
        setHidden(calendar, false, notify);
    }

    public void hideCalendar(Calendar calendar, boolean notify) {
        setHidden(calendar, true, notify);
    }

    private void setHidden(Calendar calendar, boolean hidden, boolean notify) {
        // Without the bar, hiding changes the calendar's own download setting in the database
        // instead of the bar's set.
        if (!calendarBarInUse) {
            // Without the calendar bar, the calendar's own visibility (the calendar list's tick box)
            // hides it.
            calendar.setDownloadconfig(hidden ? Downloadconfig.NO_DOWNLOAD_INVISIBLE : Downloadconfig.DOWNLOAD_VISIBLE);
            DatabaseAccess.getInstance().save(calendar);
            if (notify) {
                // Without notify, the change is stored but the calendar list and the cache are not
                // refreshed.
                loadCalendars();
                fireDataChanged();
            }
            return;
        }
        // Updates and persists the set under its lock; the setting is given a copy, so later
        // changes to the set do not reach it.
        synchronized (hiddenCalendars) {
            if (hidden) {
                hiddenCalendars.add(calendar.getPk());
            } else {
                hiddenCalendars.remove(calendar.getPk());
            }
            PropertyUtils.setIntegerSetProperty("calendarbarhidden", new HashSet<>(hiddenCalendars));
        }
        // The cached range may hold events of the calendar that was just hidden or shown.
        clearCache();
        if (notify) {
            // Filter listeners are told first, then the calendar data listeners through
            // calendarDataFilterChanged.
            filterManager.notifyListeners();
            for (CalendarDataListener l : listeners) {
                l.calendarDataFilterChanged();
            }
        }
    }

    // ---------------------------------------------------------------- loading events

    public void setDisplayContactsBirthdays(boolean display) {
        // Only a real change clears the cache.
        if (display != displayContactsBirthdays) {
            displayContactsBirthdays = display;
            clearCache();
        }
    }

    public synchronized void clearCache() {
        // Bumping the generation makes any preloadEvents call that is still reading discard its
        // result.
        cacheGeneration++;
        cache = null;
        cacheFrom = null;
        cacheTo = null;
    }

    /**
     * True when the events have to be read again before they are shown.
     */
    public synchronized boolean needsRefresh() {
        // The cache is empty after any clearCache call until preloadEvents stores a range again.
        return cache == null;
    }

    /**
     * Reads the events of the range into the cache, so later days in it are answered from memory.
     */
    public void preloadEvents(Date from, Date to) {
        int generation;
        // The generation is taken before reading; the read itself runs outside the lock, so
        // getEvents is not blocked meanwhile.
        synchronized (this) {
            generation = cacheGeneration;
        }
        List<SimpleEvent> events = loadEvents(from, to);
        synchronized (this) {
            // A change cleared the cache while these were read, so they may be old.
            if (generation != cacheGeneration) {
                return;
            }
            cache = events;
            cacheFrom = from;
            cacheTo = to;
        }
    }

    /**
     * The events of the day in the program's time zone.
     */
    public List<SimpleEvent> getEvents(Date day) {
        // For example, 10:15 on the 3rd gives the range from 00:00 on the 3rd to 00:00 on the 4th.
        Date from = getDayStart(day);
        return getEvents(from, addDays(1, from));
    }

    /**
     * The events that overlap the range [from, to) in the shown calendars: single events,
     * changed occurrences and the occurrences of recurring events, without deleted or moved
     * occurrences and without events a keyword hides; contacts' birthdays when they are shown.
     */
    public List<SimpleEvent> getEvents(Date from, Date to) {
        List<SimpleEvent> cached;
        synchronized (this) {
            // The cache is used only when the range lies within the cached one. For example, with
            // March cached, asking for March 5 to 6 filters in memory, while February 28 to March
            // 2 reads from the database.
            cached = cache != null && !from.before(cacheFrom) && !to.after(cacheTo) ? cache : null;
        }
        if (cached == null) {
            // A range outside the cache is read from the database, and that result is not stored
            // in the cache.
            return loadEvents(from, to);
        }
        List<SimpleEvent> result = new ArrayList<>();
        for (SimpleEvent e : cached) {
            // The cached list is sorted by start, so the result keeps that order.
            if (overlaps(e, from, to)) {
                result.add(e);
            }
        }
        return result;
    }

    static boolean overlaps(SimpleEvent e, Date from, Date to) {
        Date start = e.getStartTime();
        // An end that is missing or not after the start is treated as a zero-length event at the
        // start.
        Date end = e.getEndTime() != null && e.getEndTime().after(start) ? e.getEndTime() : start;
        if (!start.before(to)) {
            return false;
        }
        // Half-open range: a zero-length event counts when its start lies in [from, to), and any
        // other event needs an end after from. For example, for the day from 00:00, an event from
        // 23:00 to 00:00 the day before is excluded, while a zero-length event at 00:00 is
        // included.
        return end.equals(start) ? !start.before(from) : end.after(from);
    }

    private List<SimpleEvent> loadEvents(Date from, Date to) {
        List<Integer> shown = new ArrayList<>();
        for (Calendar c : getVisibleCalendars(false)) {
            // Shown calendars are the visible ones that the calendar bar does not hide.
            if (!isCalendarHidden(c)) {
                shown.add(c.getPk());
            }
        }
        List<SimpleEvent> result = new ArrayList<>();
        // With no shown calendars the query is skipped, since it would have an empty IN list.
        if (!shown.isEmpty()) {
            for (Event e : queryEvents(shown, from, to)) {
                if (!isHiddenByKeyword(e)) {
                    result.add(e);
                }
            }
        }
        // Birthdays are added even when no calendar is shown.
        if (displayContactsBirthdays) {
            result.addAll(birthdays(from, to));
        }
        // Sorted by start; the sort is stable, so events with equal starts keep their order.
        result.sort(Comparator.comparing(SimpleEvent::getStartTime));
        return result;
    }

    /**
     * The stored events and occurrences of the calendars in [from, to), before keywords apply.
     */
    private List<Event> queryEvents(List<Integer> calendarPks, Date from, Date to) {
        // One placeholder per calendar pk; for example, pks 3 and 7 give "?,?" and the parameters
        // 3, 7 and then the end of the range.
        StringBuilder in = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Integer pk : calendarPks) {
            in.append(in.length() > 0 ? "," : "").append('?');
            params.add(pk);
        }
        params.add(to);
        // SQL filters only on start before the end of the range. Rows that start before the range
        // must still come back, for long events and for series whose occurrences reach into the
        // range.
        List<Event> rows = DatabaseAccess.getInstance().findWhere(Event.class,
                "deleted=FALSE AND fkCalendar IN (" + in + ") AND starttime<?", params);
        List<Event> result = new ArrayList<>();
        List<Event> series = new ArrayList<>();
        for (Event e : rows) {
            // Rows without a start time are skipped.
            if (e.getStartTime() == null) {
                continue;
            }
            // Recurring rows are expanded after the loop; the others are kept when they overlap
            // the range.
            if (e.isRecurring()) {
                series.add(e);
            } else if (overlaps(e, from, to)) {
                result.add(e);
            }
        }
        for (Event master : series) {
            result.addAll(occurrences(master, from, to));
        }
        return result;
    }

    /**
     * The occurrences of the series in [from, to), each a copy of the series at its own times with
     * origStartTime set to its start, without the occurrences an exception row (deleted or moved)
     * stands for.
     */
    private List<Event> occurrences(Event master, Date from, Date to) {
        List<Event> result = new ArrayList<>();
        ParsedRecurrence r;
        try {
            // The parsed rule is kept in the event, so later calls reuse it.
            r = parseRecurrence(master);
        } catch (ParseException e) {
            // An unreadable rule shows the event once at its own time.
            if (overlaps(master, from, to)) {
                result.add(master);
            }
            return result;
        }
        TimeZone zone = zoneOf(master, r);
        long duration = master.getDuration();
        // Keys of the occurrence slots that exception rows replace, whether deleted or moved.
        Set<Long> replaced = new HashSet<>();
        for (Event exception : DatabaseAccess.getInstance().findWhere(Event.class, "fkOrigEvent=?", master.getPk())) {
            if (exception.getOrigStartTime() != null) {
                // For all-day series the key is the day start in the all-day zone, so an exception
                // stored at another hour of the same day still matches.
                replaced.add(occurrenceKey(exception.getOrigStartTime(), master.isAllday()));
            }
        }
        // The occurrence starts the rule gives inside the range, computed in the zone from zoneOf.
        for (Date start : RecurrenceParser.getInstances(r, zone, from, to)) {
            if (replaced.contains(occurrenceKey(start, master.isAllday()))) {
                continue;
            }
            // Each occurrence is a clone, so it carries its own times without changing the series.
            Event occurrence = master.clone();
            occurrence.setStartTime(start);
            // All-day occurrences clamp a negative duration to zero; timed ones take the series'
            // duration as it is.
            occurrence.setEndTime(master.isAllday() ? new Date(start.getTime() + Math.max(duration, 0))
                    : new Date(start.getTime() + duration));
            if (master.isAllday() && r.getEndDateTime() != null && r.getStartDateTime() != null) {
                // All-day occurrences keep their number of days across daylight saving changes.
                int days = (int) Math.round((r.getEndDateTime().getTime() - r.getStartDateTime().getTime()) / 86400000.0);
                GregorianCalendar c = new GregorianCalendar(zone);
                c.setTime(start);
                c.add(java.util.Calendar.DATE, days);
                occurrence.setEndTime(c.getTime());
            }
            // origStartTime marks the copy as an occurrence for isOccurrence, so getEvent,
            // saveEvent and deleteEvent treat it as one.
            occurrence.setOrigStartTime(start);
            result.add(occurrence);
        }
        return result;
    }

    private TimeZone zoneOf(SimpleEvent event, ParsedRecurrence r) {
        // A rule without a time of day uses the all-day zone; a timed rule uses the event's start
        // zone when it is set, else the program's zone.
        if (!r.isStartHasTime()) {
            return getAllDayTimeZone();
        }
        return StringUtils.isNotBlank(event.getStartTimeZone()) ? TimeZone.getTimeZone(event.getStartTimeZone()) : getTimeZone();
    }

    private long occurrenceKey(Date start, boolean allDay) {
        // Timed occurrences are matched on their exact start millisecond.
        return allDay ? getDayStartIn(start, getAllDayTimeZone()) : start.getTime();
    }

    private static long getDayStartIn(Date date, TimeZone zone) {
        return startOfDay(date, zone).getTime();
    }

    private static boolean isOccurrence(SimpleEvent e) {
        // Recurring with an origStartTime, as occurrences set it; the stored series row itself has
        // none.
        return e.isRecurring() && e.getOrigStartTime() != null;
    }

    private static boolean isHiddenByKeyword(SimpleEvent e) {
        // Without any keywords, no matching is done at all.
        if (!KeywordRegistry.hasKeywords()) {
            return false;
        }
        // A one-element array lets the callback set the flag, since the lambda cannot assign a
        // local variable.
        boolean[] hidden = new boolean[1];
        KeywordRegistry.INSTANCE.applyMatchingActions(KeywordAction.KEYWORD_ACTION_TYPE.KA_HIDE.ordinal(), e, (k, ka) -> {
            hidden[0] = true;
            return Unit.INSTANCE;
        });
        return hidden[0];
    }

    /**
     * All-day events on the contacts' birthdays in [from, to), in the default calendar.
     */
    private List<SimpleEvent> birthdays(Date from, Date to) {
        List<SimpleEvent> result = new ArrayList<>();
        // Birthday events take the default calendar's pk, so calendar filters treat them as that
        // calendar's events; they have none when there is no calendar.
        Calendar calendar = getDefaultCalendar();
        TimeZone zone = getAllDayTimeZone();
        // Range bounds are read in the all-day zone, so the years covered match the all-day day
        // starts.
        GregorianCalendar f = new GregorianCalendar(zone);
        f.setTime(from);
        GregorianCalendar t = new GregorianCalendar(zone);
        t.setTime(to);
        boolean withAge = PropertyUtils.getBooleanProperty("displaycontactsbirthdaysage", false);
        boolean withYear = PropertyUtils.getBooleanProperty("displaycontactsbirthdaysbirthyear", false);
        for (Contact contact : DatabaseAccess.getInstance().findWhere(Contact.class, "deleted=FALSE AND birthday IS NOT NULL", (List<?>) null)) {
            Account account = getAccount(contact.getFkAccount());
            // Contacts of hidden accounts are skipped; contacts whose account is not found are
            // kept.
            if (account != null && !account.isVisible()) {
                continue;
            }
            LocalDate birthday = CalendarDateParser.parseDate(this, contact.getBirthday());
            if (birthday == null) {
                continue;
            }
            // A birthday text starting with "--" has no year, so neither age nor birth year is
            // added to the title.
            boolean knownYear = !StringUtils.startsWith(contact.getBirthday().trim(), "--");
            // Each calendar year the range touches; for example, December 20 to January 10 covers
            // two years.
            for (int year = f.get(java.util.Calendar.YEAR); year <= t.get(java.util.Calendar.YEAR); year++) {
                // A birthday on February 29 is skipped in years that are not leap years.
                if (birthday.getMonthValue() == 2 && birthday.getDayOfMonth() == 29 && !LocalDate.of(year, 1, 1).isLeapYear()) {
                    continue;
                }
                GregorianCalendar day = new GregorianCalendar(zone);
                // Clearing first leaves the time fields at midnight rather than at the current
                // time of day.
                day.clear();
                day.set(year, birthday.getMonthValue() - 1, birthday.getDayOfMonth());
                SimpleEvent e = new SimpleEvent();
                e.setAllday(true);
                e.setStartTime(day.getTime());
                day.add(java.util.Calendar.DATE, 1);
                e.setEndTime(day.getTime());
                // The birthday of a year the range touches can still fall outside the range
                // itself.
                if (!overlaps(e, from, to)) {
                    continue;
                }
                String title = StringUtils.defaultString(contact.getDisplayName());
                // The age is added only when year is not before the birth year, so it is never
                // negative; otherwise the birth year may be added.
                if (knownYear && withAge && year >= birthday.getYear()) {
                    title += " (" + (year - birthday.getYear()) + ")";
                } else if (knownYear && withYear) {
                    title += " (" + birthday.getYear() + ")";
                }
                e.setTitle(title);
                e.setEventType("birthday");
                e.setTransparency(SimpleEvent.TransparencyType.TRANSPARENT);
                e._contactId = contact.getPk();
                if (calendar != null) {
                    e.setFkCalendar(calendar.getPk());
                }
                result.add(e);
            }
        }
        return result;
    }

    /**
     * The day's events and, with tasks, the tasks the task manager shows on the day; with
     * withoutDueDate, today also shows the open tasks without due date.
     */
    public List<CalendarItem> getTasks(Date day, boolean showOverdue, boolean noMarkComplete, boolean withoutDueDate) {
        // The day's events come first, then the tasks the task manager lists for the day.
        List<CalendarItem> items = new ArrayList<>(getEvents(day));
        items.addAll(getTaskManager().getTasksForDay(day, showOverdue, noMarkComplete, false));
        // Open tasks without a due date are added only on today's list, after the dated tasks.
        if (withoutDueDate && isToday(day)) {
            for (TaskList list : getTaskManager().getTaskLists()) {
                for (Task2 task : list.getTasks()) {
                    if (!task.isHasDueDate() && !task.isCompleted() && !task.isDeleted()) {
                        items.add(task);
                    }
                }
            }
        }
        return items;
    }

    /**
     * A copy of the items for display; sorted, all-day events and tasks come first, then by start,
     * calendar and title.
     */
    public List<CalendarItem> prepareItems(List<? extends CalendarItem> items, boolean sort) {
        // Works on a copy, so the caller's list is left unchanged.
        List<CalendarItem> result = new ArrayList<>(items);
        if (sort) {
            TimeZone zone = getTimeZone();
            // False sorts before true, so the negated flag puts all-day items and tasks first.
            // Null dates sort last, non-events sort after events, and titles settle the remaining
            // ties.
            result.sort(Comparator.<CalendarItem, Boolean>comparing(i -> !i.isAlldayOrTask())
                    .thenComparing(i -> i.getDate(zone), Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparingInt(i -> i instanceof SimpleEvent ? getCalendarIndex((SimpleEvent) i) : Integer.MAX_VALUE)
                    .thenComparing(i -> StringUtils.defaultString(i.getDisplayTitle(this))));
        }
        return result;
    }

    public static <T extends CalendarItem> List<T> filterByCalendars(List<T> items, String excludedCalendarPks) {
        // The setting text is parsed into a set of integers first.
        return filterByCalendars(items, PropertyUtils.parseIntegerSet(excludedCalendarPks));
    }

    /**
     * The items without the events of the calendars; pks may be numbers or their text.
     */
    public static <T extends CalendarItem> List<T> filterByCalendars(List<T> items, Collection<?> excludedCalendarPks) {
        return filter(items, excludedCalendarPks, false);
    }

    /**
     * Only the events of the calendars, and the items that are no events.
     */
    public static <T extends CalendarItem> List<T> filterByCalendarIds(List<T> items, Collection<Integer> keptCalendarPks) {
        return filter(items, keptCalendarPks, true);
    }

    private static <T extends CalendarItem> List<T> filter(List<T> items, Collection<?> pks, boolean keep) {
        // Pks are compared as trimmed text, so the number 5 and the text " 5" match the same
        // calendar.
        Set<String> set = new HashSet<>();
        if (pks != null) {
            for (Object o : pks) {
                set.add(String.valueOf(o).trim());
            }
        }
        List<T> result = new ArrayList<>();
        for (T item : items) {
            // Non-events always pass. With keep false, events of the listed calendars are dropped;
            // with keep true, only those events stay.
            if (!(item instanceof SimpleEvent) || set.contains(String.valueOf(((SimpleEvent) item).getFkCalendar())) == keep) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * One selection per day from start to end: hiddenIds holds the calendars (of the given ones)
     * with events on the day, all-day ones and, if asked, timed ones.
     */
    public List<CalendarSelection> loadCalendarSelections(java.util.Calendar start, java.util.Calendar end, Set<Integer> calendarPks, boolean allDay, boolean timed) {
        List<CalendarSelection> result = new ArrayList<>();
        // One read for the whole range, then each day is checked in memory.
        List<SimpleEvent> events = getEvents(start.getTime(), end.getTime());
        // Walks the days from the start's day start while they begin before the end, using
        // calendar arithmetic for each step.
        for (Date day = getDayStart(start.getTime()); day.before(end.getTime()); day = addDays(1, day)) {
            CalendarSelection selection = new CalendarSelection();
            Date next = addDays(1, day);
            for (SimpleEvent e : events) {
                // The allDay flag takes all-day events and the timed flag timed ones, always
                // limited to the given calendars.
                if (calendarPks.contains(e.getFkCalendar()) && (e.isAllday() ? allDay : timed) && overlaps(e, day, next)) {
                    selection.hiddenIds.add(e.getFkCalendar());
                }
            }
            result.add(selection);
        }
        return result;
    }

    // ---------------------------------------------------------------- single events

    public static boolean isShownAsAllday(SimpleEvent event, Date dayStart, Date dayEnd) {
        if (event.isAllday()) {
            return true;
        }
        // A timed event that covers the whole day is drawn as all-day on that day.
        return dayStart != null && dayEnd != null && !event.getStartTime().after(dayStart) && !event.getEndTime().before(dayEnd);
    }

    /**
     * True for a timed event that reaches past the day, or past its own start day when no day is
     * given.
     */
    public static boolean isMultiDayEvent(SimpleEvent event, Date dayStart, Date dayEnd) {
        if (dayStart == null || dayEnd == null) {
            // Without a day, the test goes through the shared instance and gives false when none
            // exists yet.
            return instance != null && instance.isMultiDay(event.getStartTime(), event.getEndTime());
        }
        // Reaches past the day when it starts before the day or ends after it.
        return event.getStartTime().before(dayStart) || event.getEndTime().after(dayEnd);
    }

    /**
     * All-day and multi-day events, which the month view draws as banners across the days.
     */
    public static boolean isBannerEvent(SimpleEvent event) {
        return event.isAllday() || (instance != null && instance.isMultiDay(event.getStartTime(), event.getEndTime()));
    }

    public static boolean isHolidayEvent(SimpleEvent event) {
        // Looks the calendar up through the shared instance; without an instance, no event counts
        // as a holiday.
        Calendar c = instance != null ? instance.getCalendar(event) : null;
        return c != null && StringUtils.contains(c.getIdurl(), HOLIDAY_CALENDAR);
    }

    public boolean isEditable(SimpleEvent event) {
        Calendar c = getCalendar(event);
        // Contact events such as birthdays and events of the weather calendar are not editable,
        // even in a writable calendar.
        return c != null && c.isWritable() && !event.isContact() && !WEATHER_URL.equals(c.getIdurl());
    }

    public static Event findEvent(String identifier, Calendar calendar) {
        if (identifier == null || calendar == null) {
            return null;
        }
        List<Object> params = new ArrayList<>();
        params.add(calendar.getPk());
        params.add(identifier);
        // The first event of the calendar with that identifier, or null when either argument is
        // null.
        return DatabaseAccess.getInstance().findFirst(Event.class, "fkCalendar=? AND identifier=?", params);
    }

    public Event getEvent(int pk) {
        // A pk of zero or below, as unsaved events have, gives null without a query.
        return pk > 0 ? DatabaseAccess.getInstance().findByPk(pk, Event.class) : null;
    }

    /**
     * The stored event of a shown one; for an occurrence, the series at the occurrence's times. An
     * event that is not stored is returned as it is.
     */
    public Event getEvent(SimpleEvent shown) {
        // Occurrences carry the series' pk, so this reads the series row.
        Event stored = getEvent(shown.getPk());
        if (stored == null) {
            // An unsaved Event is returned as it is; other unsaved types give null.
            return shown instanceof Event ? (Event) shown : null;
        }
        if (isOccurrence(shown)) {
            // A clone, so the stored row read here is not changed; the shown occurrence's times
            // are copied onto it.
            Event occurrence = stored.clone();
            occurrence.setStartTime(shown.getStartTime());
            occurrence.setEndTime(shown.getEndTime());
            occurrence.setOrigStartTime(shown.getOrigStartTime());
            return occurrence;
        }
        return stored;
    }

    /**
     * The event read again, with its recurrence parsed.
     */
    public Event reloadEvent(SimpleEvent shown) throws ParseException {
        Event e = getEvent(shown);
        if (e != null && e.isRecurring()) {
            // Drops the kept rule so the recurrence text is parsed again.
            e.set_parsedRecurrence(null);
            parseRecurrence(e);
        }
        return e;
    }

    /**
     * The event of a reminder key: "pk", or "pk:startMillis" for an occurrence.
     */
    public Event findEvent(String intentPk) throws ParseException {
        if (intentPk == null) {
            return null;
        }
        try {
            // For example, "42:86400000" is the occurrence of event 42 that starts 86400000 ms
            // after the epoch, while "42" is the event itself.
            String[] parts = intentPk.split(":");
            Event e = getEvent(Integer.parseInt(parts[0].trim()));
            // A key with a start for an event that is not recurring returns the stored event.
            if (e != null && parts.length > 1 && e.isRecurring()) {
                long start = Long.parseLong(parts[1].trim());
                Event occurrence = e.clone();
                occurrence.setStartTime(new Date(start));
                occurrence.setEndTime(new Date(start + e.getDuration()));
                occurrence.setOrigStartTime(new Date(start));
                return occurrence;
            }
            return e;
        } catch (NumberFormatException ex) {
            throw new ParseException("Not an event key: " + intentPk, 0);
        }
    }

    /**
     * The recurrence of the event, kept in the event once parsed. A text without DTSTART starts at
     * the event, with times unless it is all-day.
     */
    public ParsedRecurrence parseRecurrence(SimpleEvent event) throws ParseException {
        // Only an Event keeps its parsed rule; any other SimpleEvent is parsed on each call.
        if (event instanceof Event && ((Event) event).get_parsedRecurrence() != null) {
            return ((Event) event).get_parsedRecurrence();
        }
        ParsedRecurrence r = new RecurrenceParser().parse(event.getRecurrence(), this, event.getStartTime(), event.getEndTime());
        // Without DTSTART in the text, whether start and end have a time of day follows the
        // all-day flag.
        if (!StringUtils.containsIgnoreCase(event.getRecurrence(), "DTSTART")) {
            r.setStartHasTime(!event.isAllday());
            r.setEndHasTime(!event.isAllday());
        }
        r.setFkEvent(event.getPk());
        if (event instanceof Event) {
            ((Event) event).set_parsedRecurrence(r);
        }
        return r;
    }

    /**
     * For an occurrence: with onlyThisOccurrence a new, unsaved exception for it, else the stored
     * series.
     */
    public Event resolveRecurringEvent(Event occurrence, boolean onlyThisOccurrence) {
        // The series is stored under the occurrence's pk; when it is not found, the occurrence is
        // returned as it is.
        Event series = getEvent(occurrence.getPk());
        if (series == null) {
            return occurrence;
        }
        if (onlyThisOccurrence) {
            // The occurrence's slot in the series, origStartTime, is preferred over its shown
            // start, which may have been moved.
            Date start = occurrence.getOrigStartTime() != null ? occurrence.getOrigStartTime() : occurrence.getStartTime();
            return Event.createRecurrenceException(series, start, this, new ConvertTranslations());
        }
        return series;
    }

    /**
     * Saves an exception for the occurrence; a deleted one removes the occurrence.
     */
    public Event createSingleException(Event occurrence, boolean deleted) {
        // The exception is created for the occurrence's slot and saved, with the deleted flag set
        // as asked.
        Event exception = resolveRecurringEvent(occurrence, true);
        exception.setDeleted(deleted);
        saveEvent(exception);
        return exception;
    }

    /**
     * Up to 50 occurrences of the event within a year of its start, as "start - end".
     */
    public List<String> getInstanceDescriptions(SimpleEvent event) {
        List<String> result = new ArrayList<>();
        DateFormat format = getDateTimeFormat();
        // An event that is not recurring gives its one start and end.
        if (!event.isRecurring()) {
            result.add(format.format(event.getStartTime()) + " - " + format.format(event.getEndTime()));
            return result;
        }
        Event series = getEvent(event.getPk());
        if (series == null) {
            return result;
        }
        // Occurrences within 12 months of the series start; the loop stops at 50 of them.
        for (Event o : occurrences(series, series.getStartTime(), addMonths(12, series.getStartTime()))) {
            if (result.size() >= 50) {
                break;
            }
            result.add(format.format(o.getStartTime()) + " - " + format.format(o.getEndTime()));
        }
        return result;
    }

    // ---------------------------------------------------------------- changing events

    /**
     * Stores the event with the reminders and guests in its caches; an occurrence is stored as its
     * series. The listeners are told the days of the old and the new version.
     */
    public void saveEvent(SimpleEvent event) {
        // The stored version is read before saving, so its days can be redrawn as well.
        SimpleEvent old = event.getPk() > 0 ? getEvent(event.getPk()) : null;
        // An occurrence is saved as its series, so its times are reset to the stored series'
        // times; saving it does not move the series, and clearing origStartTime stops it counting
        // as an occurrence.
        if (old != null && isOccurrence(event)) {
            event.setStartTime(old.getStartTime());
            event.setEndTime(old.getEndTime());
            event.setOrigStartTime(null);
        }
        Calendar calendar = getCalendar(event);
        // Events of calendars that are not local are flagged for upload.
        if (calendar != null && calendar.getCalendarType() != Calendar.CalendarType.LOCAL) {
            event.setNeedsUpload(true);
        }
        DatabaseAccess.getInstance().save(event);
        if (event instanceof Event) {
            Event e = (Event) event;
            // A null reminder cache leaves the stored reminders as they are; a set cache replaces
            // all of them.
            if (e.get_cachedReminders() != null) {
                DatabaseAccess.getInstance().deleteWhere("fkEvent=?", Reminder.class, String.valueOf(e.getPk()));
                for (Reminder r : e.get_cachedReminders()) {
                    // Resetting the pk makes each reminder saved as a new row.
                    r.setPk(0);
                    r.setFkEvent(e.getPk());
                    DatabaseAccess.getInstance().save(r);
                }
            }
            // Guests follow the same rule as reminders: all rows are replaced when the cache is
            // set.
            if (e.get_cachedAttendees() != null) {
                DatabaseAccess.getInstance().deleteWhere("fkEvent=?", Attendee.class, String.valueOf(e.getPk()));
                for (Attendee a : e.get_cachedAttendees()) {
                    a.setPk(0);
                    a.setFkEvent(e.getPk());
                    DatabaseAccess.getInstance().save(a);
                }
            }
            // The event's embedded objects are stored with its calendar and that calendar's
            // account.
            e.saveEmbeddedObjects(getAccount(calendar), calendar);
        }
        // Tells the listeners the days of the old and the new version.
        changed(old, event);
    }

    /**
     * Moves the event to the new start, keeping its length. An occurrence is moved alone, as an
     * exception, unless allOccurrences moves the whole series by the same amount.
     */
    public void moveEvent(SimpleEvent event, Date newStart, boolean sendNotifications, boolean allOccurrences, Runnable after) {
        long duration = event.getDuration();
        Event moved;
        // An occurrence moved alone becomes an exception at its slot, with the new start and its
        // own length.
        if (isOccurrence(event) && !allOccurrences) {
            moved = resolveRecurringEvent(getEvent(event), true);
            moved.setStartTime(newStart);
            moved.setEndTime(new Date(newStart.getTime() + duration));
        } else {
            moved = getEvent(event.getPk());
            if (moved == null) {
                return;
            }
            // The whole event moves by the difference between the shown start and the new one. For
            // example, an occurrence on the 10th moved to the 12th moves the series start two days
            // later.
            long delta = newStart.getTime() - event.getStartTime().getTime();
            moved.setStartTime(new Date(moved.getStartTime().getTime() + delta));
            // The end is set from the new start plus the shown event's length.
            moved.setEndTime(new Date(moved.getStartTime().getTime() + duration));
            if (moved.isRecurring()) {
                try {
                    ParsedRecurrence r = parseRecurrence(moved);
                    // The rule's start and end follow the moved event, so the formatted recurrence
                    // agrees with the new times.
                    r.setStartDateTime(moved.getStartTime());
                    r.setEndDateTime(moved.getEndTime());
                    moved.setRecurrence(RecurrenceParser.format(r, moved, this));
                } catch (ParseException e) {
                    // When parsing fails, the recurrence text is left as it was and the event is
                    // still saved.
                    e.printStackTrace();
                }
            }
        }
        // The notification flag is set on the saved version, and the callback runs after the save.
        moved.setSendNotifications(sendNotifications);
        saveEvent(moved);
        if (after != null) {
            after.run();
        }
    }

    /**
     * Saves a copy of the event (a single event) at the new start.
     */
    public Event copyEvent(SimpleEvent event, Date newStart) {
        Event source = getEvent(event);
        Event copy = Event.eventInitWithUserDataOfEvent(source, new ConvertTranslations(), this, false);
        copy.setStartTime(newStart);
        // The copy takes the shown event's length from the new start.
        copy.setEndTime(new Date(newStart.getTime() + event.getDuration()));
        saveEvent(copy);
        return copy;
    }

    /**
     * Moves an event to the calendar it now names; between accounts it is stored anew and the old
     * one is deleted.
     */
    public Event moveEventToCalendar(int oldCalendarPk, Event event, boolean recurring, String intentPk) {
        Account oldAccount = getAccount(getCalendar(oldCalendarPk));
        Account newAccount = getAccount(event);
        // Within one account, or when an account is unknown, the event is kept and flagged for
        // upload.
        if (oldAccount == null || newAccount == null || oldAccount.getPk() == newAccount.getPk()) {
            event.setNeedsUpload(true);
            return event;
        }
        // Between accounts a new event is built from the user data and given the new calendar. The
        // old row is deleted, and the copy is returned without being saved here.
        Event copy = Event.eventInitWithUserDataOfEvent(event, new ConvertTranslations(), this, recurring);
        copy.setFkCalendar(event.getFkCalendar());
        Event old = getEvent(event.getPk());
        if (old != null) {
            deleteEvent(old);
        }
        return copy;
    }

    /**
     * Deletes the event; an occurrence is deleted alone (a deleted exception), a series with its
     * exceptions.
     */
    public void deleteEvent(SimpleEvent event) {
        // An occurrence is deleted by saving a deleted exception for its slot.
        if (isOccurrence(event)) {
            createSingleException(getEvent(event), true);
            return;
        }
        deleteSeries(event, true);
    }

    public void deleteSeries(SimpleEvent event, boolean withExceptions) {
        Event stored = getEvent(event.getPk());
        if (stored == null) {
            return;
        }
        List<Event> rows = new ArrayList<>();
        rows.add(stored);
        // Exceptions are the rows whose fkOrigEvent is the series' pk.
        if (withExceptions && stored.getPk() > 0) {
            rows.addAll(DatabaseAccess.getInstance().findWhere(Event.class, "fkOrigEvent=?", stored.getPk()));
        }
        Calendar calendar = getCalendar(stored);
        for (Event e : rows) {
            // In local or unknown calendars the rows and their reminders are removed. In other
            // calendars they are marked deleted and flagged for upload instead.
            if (calendar == null || calendar.getCalendarType() == Calendar.CalendarType.LOCAL) {
                DatabaseAccess.getInstance().deleteWhere("fkEvent=?", Reminder.class, String.valueOf(e.getPk()));
                DatabaseAccess.getInstance().delete(e);
            } else {
                e.setDeleted(true);
                e.setNeedsUpload(true);
                DatabaseAccess.getInstance().save(e);
            }
        }
        // Listeners are told with the stored version, so the days it covered are redrawn.
        changed(stored, null);
    }

    /**
     * Deletes an event (with wholeSeries its series) or a task.
     */
    public void deleteItem(CalendarItem item, boolean wholeSeries) {
        if (item instanceof SimpleEvent) {
            if (wholeSeries) {
                deleteSeries((SimpleEvent) item, true);
            } else {
                // Without wholeSeries, an occurrence is deleted alone and anything else is deleted
                // as a series.
                deleteEvent((SimpleEvent) item);
            }
        } else if (item instanceof GTasksTask) {
            // Tasks of other types are ignored.
            getTaskManager().deleteTask((GTasksTask) item);
        }
    }

    private void changed(SimpleEvent before, SimpleEvent after) {
        clearCache();
        List<EventDay> days = new ArrayList<>();
        boolean all = false;
        // Both versions are checked, so the days an event left and the days it reached are
        // redrawn.
        for (SimpleEvent e : new SimpleEvent[]{before, after}) {
            if (e == null || e.getStartTime() == null || e.getEndTime() == null) {
                continue;
            }
            // A whole series may touch any day, so the listeners are told that everything changed.
            if (e.isRecurring() && !isOccurrence(e)) {
                all = true;
            } else if (e.isRecurring()) {
                // An occurrence redraws only the days of its own span.
                days.addAll(daysOf(e.getStartTime(), e.getEndTime(), e.isAllday()));
            } else {
                days.addAll(EventDay.splitEventByDay(e, this));
            }
        }
        if (all) {
            fireDataChanged();
        } else {
            fireDataChanged(days.toArray(new EventDay[0]));
        }
        // Reminder listeners are told after the view listeners, on every change.
        for (CalendarFilterListener l : reminderListeners) {
            l.changed();
        }
    }

    private List<EventDay> daysOf(Date start, Date end, boolean allDay) {
        SimpleEvent range = new SimpleEvent();
        range.setStartTime(start);
        // An end before the start is clamped to the start.
        range.setEndTime(end.before(start) ? start : end);
        range.setAllday(allDay);
        return EventDay.splitEventByDay(range, this);
    }

    // ---------------------------------------------------------------- listeners

    public void addCalendarDataListener(CalendarDataListener listener) {
        // Null listeners and listeners already registered are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCalendarDataListener(CalendarDataListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners that the days changed; with no days, that everything changed.
     */
    public void fireDataChanged(EventDay... days) {
        for (CalendarDataListener l : listeners) {
            // Listeners of the CalendarDataListener2 type receive the days; the others, or any
            // listener when no days are given, get a full change.
            if (days.length > 0 && l instanceof CalendarDataListener2) {
                ((CalendarDataListener2) l).changedDays(days);
            } else {
                l.calendarDataChanged();
            }
        }
    }

    /**
     * Tells the listeners that the days of the range changed.
     */
    public void refreshRange(Date from, Date to) {
        // The cache is cleared before the listeners are told, so the days they redraw are read
        // again.
        clearCache();
        fireDataChanged(daysOf(from, to, false).toArray(new EventDay[0]));
    }

    /**
     * Reads accounts and calendars again and tells the listeners that everything changed.
     */
    public void refresh() {
        loadCalendars();
        fireDataChanged();
    }

    // ---------------------------------------------------------------- selection

    public boolean isSelected(CalendarItem item) {
        if (selectedItems.contains(item)) {
            return true;
        }
        // Also matches an event whose intent key equals selectedIntentPk, such as an event read
        // again after it was selected.
        return selectedIntentPk != null && item instanceof SimpleEvent
                && selectedIntentPk.equals(((SimpleEvent) item).getIntentPk(getAccount((SimpleEvent) item), getCalendar((SimpleEvent) item)));
    }

    public void addToSelection(CalendarItem item) {
        // Listeners are notified even when the item was already selected.
        if (!selectedItems.contains(item)) {
            selectedItems.add(item);
        }
        selectionListeners.notifyListeners();
    }

    /**
     * Selects the event with the key, also after it is read again.
     */
    public void setSelectedIntentPk(String intentPk) {
        selectedIntentPk = intentPk;
        selectionListeners.notifyListeners();
    }

    // ---------------------------------------------------------------- reminders

    /**
     * Today at the time of day of all-day reminders (setting "remindersallday").
     */
    public java.util.Calendar getReminderSettings() {
        // The default all-day reminder time is 12:00.
        TimeOfDay time = PropertyUtils.getTimeOfDayProperty("remindersallday", "12:00");
        java.util.Calendar c = toCalendar(getToday());
        c.set(java.util.Calendar.HOUR_OF_DAY, time.hour);
        c.set(java.util.Calendar.MINUTE, time.minute);
        return c;
    }

    /**
     * A due date without time of day gets the all-day reminder time.
     */
    public Date getDefaultReminderDate(Date due) {
        // A due date with a time of day is returned unchanged. A due date at midnight gets the
        // all-day reminder time; for example, with the default 12:00, the 5th at 00:00 gives the
        // 5th at 12:00.
        if (!getDayStart(due).equals(due)) {
            return due;
        }
        java.util.Calendar time = getReminderSettings();
        java.util.Calendar c = toCalendar(due);
        c.set(java.util.Calendar.HOUR_OF_DAY, time.get(java.util.Calendar.HOUR_OF_DAY));
        c.set(java.util.Calendar.MINUTE, time.get(java.util.Calendar.MINUTE));
        return c.getTime();
    }

    public boolean hasRemindersInPast(SimpleEvent event) {
        Date now = getNow();
        for (Reminder r : event.getReminders(null, this)) {
            // True as soon as one reminder time lies before now.
            if (r.getReminderDate(event.getStartTime(), event.isAllday(), this).before(now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The notifications due in (from, to]: pop-up reminders of the events in the shown calendars
     * (occurrences of recurring events and reminders added by keywords included), snoozed
     * reminders that end then, and reminders of open tasks. Reminders reach up to 31 days ahead.
     */
    public List<NotificationData> getDueNotifications(Date from, Date to) {
        // Keyed by the intent key, so each event or task is notified once; a later put replaces
        // the value but keeps the first position.
        Map<String, NotificationData> due = new LinkedHashMap<>();
        List<Integer> shown = new ArrayList<>();
        for (Calendar c : getVisibleCalendars(false)) {
            shown.add(c.getPk());
        }
        Map<Integer, List<Reminder>> remindersByEvent = new HashMap<>();
        if (!shown.isEmpty()) {
            // Events are read from a day before from to 31 days after to, which sets how far ahead
            // reminders reach.
            for (Event e : queryEvents(shown, addDays(-1, from), addDays(31, to))) {
                // Each pk's stored reminders are read once, and occurrences of a series share
                // them. The copy keeps keyword reminders out of the shared list.
                List<Reminder> reminders = new ArrayList<>(remindersByEvent.computeIfAbsent(e.getPk(),
                        pk -> new ArrayList<>(DatabaseAccess.getInstance().findWhere(Reminder.class, "fkEvent=?", pk))));
                // Each matching reminder keyword adds a reminder of its parameter's minutes.
                KeywordRegistry.INSTANCE.applyMatchingActions(KeywordAction.KEYWORD_ACTION_TYPE.KA_REMINDER.ordinal(), e, (k, ka) -> {
                    Reminder r = new Reminder();
                    r.setMinutes(ka.getParameteri());
                    reminders.add(r);
                    return Unit.INSTANCE;
                });
                for (Reminder r : reminders) {
                    // A reminder without a method counts as a pop-up.
                    if (r.getMethod() != null && r.getMethod() != BaseReminder.ReminderMethod.POPUP) {
                        continue;
                    }
                    Date time = r.getReminderDate(e.getStartTime(), e.isAllday(), this);
                    // Due means in the half-open range (from, to].
                    if (time.after(from) && !time.after(to)) {
                        String key = e.getIntentPk(getAccount(e), getCalendar(e));
                        due.put(key, new NotificationData(key));
                    }
                }
            }
        }
        // Snoozed reminders ending in the range are keyed by their event key and replace any entry
        // with that key.
        for (SnoozedReminder s : DatabaseAccess.getInstance().findWhere(SnoozedReminder.class, "snoozedUntil>? AND snoozedUntil<=?", from, to)) {
            due.put(s.getEventPk(), new NotificationData(s.getEventPk()));
        }
        // Tasks are checked only when the task manager exists; this call does not create it.
        if (taskManager != null) {
            for (TaskList list : taskManager.getTaskLists()) {
                for (Task2 task : list.getTasks()) {
                    if (task.isCompleted() || task.isDeleted() || !task.isHasReminders()) {
                        continue;
                    }
                    List<Date> reminders = task.getReminders(getTimeZone(), this, false, getReminderSettings());
                    // A task is due when any of its reminder dates falls in (from, to].
                    if (reminders != null && reminders.stream().anyMatch(d -> d.after(from) && !d.after(to))) {
                        due.put(task.getIntentPk(), new NotificationData(task.getIntentPk()));
                    }
                }
            }
        }
        return new ArrayList<>(due.values());
    }
}
