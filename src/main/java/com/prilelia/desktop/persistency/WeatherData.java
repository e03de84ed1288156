/*
 * A plain holder filled per day by WeatherCache.parse; temperature repeats dayTemp, and date comes
 * from seconds since the epoch.
 */
package com.prilelia.desktop.persistency;

import java.util.Date;

/**
 * The forecast of one day; temperatures in the unit that was asked for.
 */
public class WeatherData {
    public Date date;
    public double temperature;
    public double minTemp;
    public double maxTemp;
    public double morningTemp;
    public double dayTemp;
    public double eveningTemp;
    public double nightTemp;
    public String condition;
    /**
     * A full image URL built from the service's icon code.
     */
    public String iconUrl;
    public int humidity;
    public double windSpeed;
    public int windDirection;
    public double pressure;
    public int clouds;
}
