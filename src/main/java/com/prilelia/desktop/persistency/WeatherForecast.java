/*
 * loaded is stamped at construction, so WeatherCache measures the three-hour age from the moment
 * parse built the object.
 */
package com.prilelia.desktop.persistency;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The daily forecast of a city, as loaded at a time.
 */
public class WeatherForecast {
    public long cityId;
    public Date loaded = new Date();
    public List<WeatherData> days = new ArrayList<>();
}
