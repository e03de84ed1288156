/*
 * Puts forecast data into the calendar. findWeatherForDate and createWeatherEvents both go on only
 * when a city is set and weather events are enabled, and both ask the shared weather cache for the
 * forecast with the same arguments. createWeatherEvents turns each forecast day into an all-day
 * event, replaces the weather calendar's events in one transaction and may refresh the views. With
 * the feature off, it deletes the weather calendar, and the weather account if that account then
 * has no calendars. fetchWeatherAsync runs the single-day lookup on one background thread and
 * passes the result, possibly null, to a callback.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.controller.EventDay;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.foundation.StringFormatter;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.WeatherCache;
import com.prilelia.desktop.persistency.WeatherData;
import com.prilelia.desktop.persistency.WeatherForecast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;

import unnamed.StageWindow;

/**
 * Manager for the Weather Events.
 */
public final class WeatherEvents {
    // Executor for background tasks
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Finds the forecast entry for the given date.
     * @param date
     * @return the forecast entry or null
     */
    public static WeatherData findWeatherForDate(Date date) {
        // Stays null when the feature is off, the cache returns no forecast, or no day falls on
        // the date.
        WeatherData weatherData = null;
        if (!StringUtils.isBlank(PropertyUtils.getProperty("weathercity")) && PropertyUtils.getBooleanProperty("weatherdisplayevent", true)) {
            // The unit setting defaults to StageWindow.systemDefault and is part of the forecast
            // request, so it also decides the units of the returned values.
            boolean weathercelsius = PropertyUtils.getBooleanProperty("weathercelsius", StageWindow.systemDefault);
            String weathercityid = PropertyUtils.getProperty("weathercityid");
            WeatherForecast fordata;

            if ((fordata = WeatherCache.getInstance().getForecast
                    (PropertyUtils.getPropertyOrDefault("weathercity", ""), weathercelsius,
                    true, true, weathercityid)) != null) {

                for (WeatherData wd : fordata.days) {
                    // Days are matched by calendar day, not by instant, and the first matching day
                    // is returned.
                    if (DateUtils.isSameDay(wd.date, date)) {
                        return wd;
                    }
                }
            }
        }
        return weatherData;
    }

    /**
     * Finds the forecast entry for the given date in the background.
     * @param date
     * @param callback
     */
    public static void fetchWeatherAsync(Date date, Consumer<WeatherData> callback) {
        // The pool has one thread, so lookups run one after another, and the callback runs on that
        // thread, not on the caller's.
        executor.submit(new WeatherFetchTask(date, callback));
    }

    /**
     * Creates one event for each date of the forecast in the configured city,
     * or removes the weather calendar if weather events are turned off.
     */
    public static void createWeatherEvents(ResourceBundle translations, CalendarData calendarData, boolean existingevent) {
        if (!StringUtils.isBlank(PropertyUtils.getProperty("weathercity")) && PropertyUtils.getBooleanProperty("weatherdisplayevent", true)) {
            boolean weathercelsius = PropertyUtils.getBooleanProperty("weathercelsius", StageWindow.systemDefault);
            String weathercityid = PropertyUtils.getProperty("weathercityid");
            WeatherForecast fordata;
            if ((fordata = WeatherCache.getInstance().getForecast
                    (PropertyUtils.getPropertyOrDefault("weathercity", ""), weathercelsius,
                    true, true, weathercityid)) != null) {

                // The key of this calendar becomes the foreign key of every event built below.
                Calendar calendar = calendarData.getWeatherCalendar(true, translations.getString("weather"), -16776961); // weather calendar
                // One Calendar instance is reused for every day; its time is reset from each
                // forecast date before use.
                java.util.Calendar cal = calendarData.createCalendar(); // create a new calendar holder

                // if the timezone should be set to UTC, we'll do that now
                if (PropertyUtils.getBooleanProperty("alldaygmt", false)) {
                    cal.setTimeZone(TimeZone.getTimeZone("utc"));
                }

                // format 0: one decimal after the point and the weather text before the temperatures
                boolean onedec = PropertyUtils.getIntegerProperty("weatherformat", 0) == 0;
                // Format 0 gives one decimal, so 21.46 shows as 21.5; any other value gives whole
                // degrees, so 21.46 shows as 21.
                String pattern = onedec ? "{0,number,#.#}" : "{0,number,#}";
                List<Event> events = new ArrayList<>();
                for (WeatherData wd : fordata.days) {

                    Event e = new Event();
                    // With min 12.34 and max 21.46 in Celsius, format 0 gives a title of the
                    // formatted condition followed by (12.3°C - 21.5°C); other formats give 12°C -
                    // 21°C followed by the condition.
                    String tempMinString = java.text.MessageFormat.format(weathercelsius?pattern+"\u00B0C":pattern+"\u00B0F",wd.minTemp);
                    String tempMaxString = java.text.MessageFormat.format(weathercelsius?pattern+"\u00B0C":pattern+"\u00B0F",wd.maxTemp);

                    // event title
                    e.setTitle(
                            onedec?
                                    StringFormatter.format(wd.condition) + " (" + tempMinString + " - " + tempMaxString +")" :
                                    tempMinString + " - " + tempMaxString + " " + StringFormatter.format(wd.condition)
                    );

                    e.setFkCalendar(calendar.getPk()); // set calendar
                    e.setAllday(true); // all day yes
                    // set start and end time
                    cal.setTime(wd.date);
                    // The start is the forecast date after clearTime, and adding one DATE field
                    // makes the end one calendar day later, so each event covers a single day in
                    // the calendar's zone.
                    DateUtils.clearTime(cal);
                    e.setStartTime(cal.getTime());
                    cal.add(java.util.Calendar.DATE, 1);

                    e.setEndTime(cal.getTime());

                    // icon
                    e.setWeblink(wd.iconUrl);
                    e.setWebtype("image/gif");
                    e.setTransparency(SimpleEvent.TransparencyType.TRANSPARENT);

                    StringBuilder sb = new StringBuilder();
                    sb.append("\n").append("Temperature:");
                    sb.append("\n").append("Min: " + tempMinString);
                    sb.append("\n").append("Max: " + tempMaxString);
                    // Part-of-day temperatures always use one decimal, whatever weatherformat
                    // says, unlike the min and max values.
                    sb.append("\n").append("Morning: " + java.text.MessageFormat.format(weathercelsius?"{0,number,#.#}\u00B0C":"{0,number,#.#}\u00B0F",wd.morningTemp));
                    sb.append("\n").append("Day: "     + java.text.MessageFormat.format(weathercelsius?"{0,number,#.#}\u00B0C":"{0,number,#.#}\u00B0F",wd.dayTemp));
                    sb.append("\n").append("Evening: " + java.text.MessageFormat.format(weathercelsius?"{0,number,#.#}\u00B0C":"{0,number,#.#}\u00B0F",wd.eveningTemp));
                    sb.append("\n").append("Night: "   + java.text.MessageFormat.format(weathercelsius?"{0,number,#.#}\u00B0C":"{0,number,#.#}\u00B0F",wd.nightTemp));
                    sb.append("\n");
                    sb.append("\n").append("Humidity: " + wd.humidity + "%");
                    // Wind units follow the Celsius setting: metres per second for Celsius, miles
                    // per hour otherwise.
                    sb.append("\n").append("Wind speed: "+ wd.windSpeed + " " + (weathercelsius?"m/s":"miles/h"));
                    sb.append("\n").append("Wind direction: " + wd.windDirection + "\u00B0");
                    sb.append("\n").append("Pressure: " + wd.pressure + " hPa");
                    sb.append("\n").append("Clouds: " + wd.clouds + "%");
                    sb.append("\n");
                    sb.append("\n").append("http://openweathermap.org/city/" + fordata.cityId);

                    e.setComment(sb.toString());
                    events.add(e);
                }
                // WeatherEventSaveTask first deletes every event of this calendar and then saves
                // the new ones inside the transaction, so once it completes the calendar holds
                // only this forecast's days.
                DatabaseAccess.getInstance().runInTransaction(new WeatherEventSaveTask(calendar, events));
                // Views are refreshed and a change is fired only when existingevent is false; with
                // true, the events are saved but nothing is signalled from here.
                if (!existingevent) {
                    // Refresh
                    calendarData.refresh();
                    calendarData.fireDataChanged(new EventDay[0]);
                }
            }
        } else {
            // the option is off, so delete the weather calendar
            Calendar calendar = calendarData.getWeatherCalendar(false, "", 0);
            // Null means there is no weather calendar to remove.
            if (calendar != null) {
                calendarData.deleteCalendar(calendar);
                calendarData.refresh();
                calendarData.fireDataChanged(new EventDay[0]);
            }
            Account account = calendarData.getWeatherAccount(false);
            // The account is removed only if it has no calendars left; this is checked after the
            // calendar deletion above, and no refresh follows it.
            if (account != null && calendarData.getCalendars(account).size() == 0) {
                calendarData.deleteAccount(account);
            }
        }
    }
}
