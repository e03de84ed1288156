/*
 * Runnable queued by fetchWeatherAsync. It runs the forecast lookup for one date away from the
 * caller's thread and passes the result, which may be null, to the callback unless the callback is
 * null.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.persistency.WeatherData;

import java.util.Date;
import java.util.function.Consumer;

/**
 * Task for background fetching
 */
final class WeatherFetchTask implements Runnable {
    private Date date;
    private Consumer callback;

    WeatherFetchTask(Date date, Consumer callback) {
        this.date = date;
        this.callback = callback;
    }

    @Override
    public final void run() {
        WeatherData wd = WeatherEvents.findWeatherForDate(date);
        // Callback mit dem Result
        if (callback != null) {
            callback.accept(wd);
        }
    }
}
