package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.google.ReminderEntity;
import com.prilelia.desktop.model.oauth2.EventListReminder.Overrides;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.TimeOfDay;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A reminder.
 */
@MappedSuperclass
public class BaseReminder implements DbEntity {

	/**
	 * How a reminder alerts. Stored as the ordinal; keep the constant order.
	 */
	public enum ReminderMethod {
		POPUP,
		EMAIL,
		SMS;

		/**
		 * The method's name in the Google Calendar API, also the bundle key of its label.
		 */
		public String getGoogleOAuth2String() {
			return name().toLowerCase(java.util.Locale.ROOT);
		}
	}

	/**
	 * The primary key.
	 */
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	
	/* (non-Javadoc)
	 * @see com.prilelia.desktop.model.db.DbEntity#getPk()
	 */
	@Override
	public int getPk() {
		return this.pk;
	}

	/* (non-Javadoc)
	 * @see com.prilelia.desktop.model.db.DbEntity#setPk(int)
	 */
	@Override
	public void setPk(int pk) {
		this.pk = pk;
	}


	/**
	 * The foreign key.
	 */
	private int fkEvent;

	/**
	 * The days.
	 */
	private int days;

	/**
	 * The hours.
	 */
	private int hours;
	
	/**
	 * The minutes.
	 */
	private int minutes;

	/**
	 * The absolute time of the reminder. Only stored for special reminders.
	 */
	private Date absoluteTime;
	
	/**
	 * The method for the reminder.
	 */
	private ReminderMethod method = ReminderMethod.POPUP;
	
	/**
	 * The reminder times in minutes.
	 * @return the reminder times in minutes.
	 */
	@JsonIgnore
	public int getInMinutes() {
		// Folds days and hours into minutes. Example: 1 day, 2 hours and 30 minutes gives (24 + 2)
		// * 60 + 30 = 1590.
		return ((this.days * 24 + this.hours) * 60) + this.minutes;
	}

	/**
	 * Returns the number of minutes between the absolute time and the given date,
	 * or the relative reminder time if no absolute time is set.
	 */
	@JsonIgnore
	public int getInMinutes(final Date eventDate) {
		// The absolute time wins only when both dates are present. Otherwise the relative days,
		// hours and minutes are used.
		if (this.absoluteTime != null && eventDate != null) {
			 // Positive differences are truncated to whole minutes, and an absolute time after the
			 // event clamps to 0. Example: an event at 10:00 with an absolute time of 09:45:30 is
			 // 870 s apart, which gives 14.
			 return (int) Math.max(0l, (eventDate.getTime() - this.absoluteTime.getTime()) / 1000 / 60);
		} 
		
		return ((this.days * 24 + this.hours) * 60) + this.minutes;
	}

	/**
	 * @param eventDate The event start date.
	 * @param isAllDay Whether the event is an all-day event.
	 * @param calendarData The calendar data.
	 * @return The reminder date.
	 */
	public Date getReminderDate(final Date eventDate, final boolean isAllDay, final CalendarData calendarData) {
		// All-day events are reminded relative to the configured time of day; e-mail reminders use midnight.
		if (isAllDay) {
			TimeOfDay timeOfDay = PropertyUtils.getTimeOfDayProperty("remindersallday", "12:00");
			// E-mail reminders on all-day events count back from midnight, ignoring the configured
			// time. So 60 minutes lands at 23:00 the previous day, whereas the default 12:00 gives
			// 11:00 on the day.
			if (this.getMethod() == ReminderMethod.EMAIL) {
				timeOfDay = new TimeOfDay(0, 0);
			}
			
			// The calendar comes from calendarData, and setTime and set overwrite its state.
			final java.util.Calendar calendar = calendarData.createCalendar();
			calendar.setTime(eventDate);
			calendar.set(java.util.Calendar.HOUR_OF_DAY, timeOfDay.hour);
			calendar.set(java.util.Calendar.MINUTE, timeOfDay.minute);
			calendar.set(java.util.Calendar.SECOND, 0);
			calendar.set(java.util.Calendar.MILLISECOND, 0);

			// The long literals keep the product in long arithmetic, so large minute counts do not
			// overflow int.
			return new Date(calendar.getTime().getTime() - 60l * 1000l * this.getInMinutes());
		} else {
			return new Date(eventDate.getTime() - 60l * 1000l * this.getInMinutes());
		}
	}
	
	/**
	 * Initializes a simple reminder based on another one.
	 * @param reminder - simple reminder to copy
	 * @return simple reminder - the copied reminder
	 */
	public static Reminder reminderInitWithReminder(Reminder reminder) {
		// Only method, days, hours and minutes are copied. Primary key, event key, absolute time
		// and the transient fields start at their defaults.
		Reminder simpleReminder = new Reminder();
		simpleReminder.setMethod(reminder.getMethod());
		simpleReminder.setDays(reminder.getDays());
		simpleReminder.setHours(reminder.getHours());
		simpleReminder.setMinutes(reminder.getMinutes());
		return simpleReminder;
	}
	
	/**
	 * @return True if the reminder should be saved as a property rather than in the database.
	 */
	public boolean saveAsProperty() {
		return true;
	}
	
	/**
	 * @return The reminder in a format to be stored as a property. 
	 */
	@JsonIgnore
	public String getAsPropertyString() {
		// Only the method and the total minutes (days and hours folded in) are stored, so the
		// absolute time is lost. 30 e-mail minutes becomes "EMAIL:30".
		return this.method.name() + ":" + this.getInMinutes();
	}

	/**
	 * @param propertyString Fills the values from a property string.
	 */
	public void fillFromPropertyString(String propertyString) {
		// Expects the method name, a colon and an integer. A missing colon, an unknown method name
		// or a non-numeric minute value throws.
		String[] parts = propertyString.split(":");
		this.method = ReminderMethod.valueOf(parts[0]);
		this.minutes = Integer.parseInt(parts[1]);
	}

	public BaseReminder() {
		super();
	}

	/**
	 * The type of the reminder.
	 */
	@Transient
	private int _type;
	
	/**
	 * The android ID (if coming from the Android calendar).
	 */
	@Transient
	private String _androidId;

	/**
	 * <code>true</code> for a Google Calendar default reminder.
	 */
	@Transient
	private boolean _googleCalendarDefaultReminder;

	/**
	 * @param ev Fill from the Google event. 
	 */
	public BaseReminder(final ReminderEntity ev) {
		this.minutes = ev.minutes;
		// "alert" is mapped to POPUP here. Any unrecognised method keeps the POPUP default.
		if ("alert".equals(ev.method)) {
			this.method = ReminderMethod.POPUP;
		} else if ("email".equals(ev.method)) {
			this.method = ReminderMethod.EMAIL;
		} else if ("sms".equals(ev.method)) {
			this.method = ReminderMethod.SMS;
		}
	}

	/**
	 * @param minutes Initialization with the number of minutes.
	 * @param eventDate The date of the event.
	 */
	public BaseReminder(int minutes, Date eventDate) {
		super();
		this.minutes = minutes;
		this.absoluteTime = eventDate;
	}

	/**
	 * @param ev Fill from the Google event. 
	 */
	public BaseReminder(final Overrides ev) {
		this.minutes = ev.minutes;
		this.method = getReminderMethodFromGoogleMethod(ev.method);
	}
	
	public static ReminderMethod getReminderMethodFromGoogleMethod(String method) {
		// Null or unrecognised values fall back to POPUP.
		ReminderMethod reminderMethod = ReminderMethod.POPUP;
		if ("popup".equals(method)) {
			reminderMethod = ReminderMethod.POPUP;
		} else if ("email".equals(method)) {
			reminderMethod = ReminderMethod.EMAIL;
		} else if ("sms".equals(method)) {
			reminderMethod = ReminderMethod.SMS;
		}
		return reminderMethod;
	}
	

	/**
	 * @param eventDate The date of the event.
	 */
	public BaseReminder(Date eventDate) {
		super();
		this.absoluteTime = eventDate;
	}
	

	/**
	 * @return The foreign key.
	 */
	public int getFkEvent() {
		return this.fkEvent;
	}

	/**
	 * @param fkEvent The foreign key.
	 */
	public void setFkEvent(final int fkEvent) {
		this.fkEvent = fkEvent;
	}

	/**
	 * @return The method for the reminder.
	 */
	public ReminderMethod getMethod() {
		return this.method;
	}

	/**
	 * @param method The method for the reminder.
	 */
	public void setMethod(final ReminderMethod method) {
		this.method = method;
	}

	/**
	 * @return The days.
	 */
	public int getDays() {
		return this.days;
	}

	/**
	 * @param days The days.
	 */
	public void setDays(final int days) {
		this.days = days;
	}

	/**
	 * @return The hours.
	 */
	public int getHours() {
		return this.hours;
	}

	/**
	 * @param hours The hours.
	 */
	public void setHours(final int hours) {
		this.hours = hours;
	}

	/**
	 * @return The minutes.
	 */
	public int getMinutes() {
		return this.minutes;
	}

	/**
	 * @param minutes The minutes.
	 */
	public void setMinutes(final int minutes) {
		this.minutes = minutes;
	}

	/**
	 * @return the android ID.
	 */
	@JsonIgnore
	public String get_androidId() {
		return this._androidId;
	}


	/**
	 * @param androidId the android ID to set
	 */
	public void set_androidId(final String androidId) {
		this._androidId = androidId;
	}

	/**
	 * @return the absoluteTime
	 */
	public Date getAbsoluteTime() {
		return this.absoluteTime;
	}


	/**
	 * @param absoluteTime the absoluteTime to set
	 */
	public void setAbsoluteTime(final Date absoluteTime) {
		this.absoluteTime = absoluteTime;
	}


	/**
	 * @return the _googleCalendarDefaultReminder
	 */
	public boolean is_googleCalendarDefaultReminder() {
		return this._googleCalendarDefaultReminder;
	}


	/**
	 * @param googleCalendarDefaultReminder the _googleCalendarDefaultReminder to set
	 */
	public void set_googleCalendarDefaultReminder(final boolean googleCalendarDefaultReminder) {
		this._googleCalendarDefaultReminder = googleCalendarDefaultReminder;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Reminder:" + this.fkEvent + ";" + this.days + ";" + this.hours + ";" + this.minutes + ";"
				+ this.method.name();
	}
	
	
}
