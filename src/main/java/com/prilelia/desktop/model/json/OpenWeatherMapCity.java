/*
 * An immutable search result in which every field is final and set once. The constructor takes
 * longitude before latitude, so arguments must follow that order.
 */
package com.prilelia.desktop.model.json;

/**
 * A city found by the weather city search.
 */
public class OpenWeatherMapCity {
    public final long cityId;
    public final String name;
    public final String country;
    public final double lon;
    public final double lat;

    public OpenWeatherMapCity(long cityId, String name, String country, double lon, double lat) {
        this.cityId = cityId;
        this.name = name;
        this.country = country;
        this.lon = lon;
        this.lat = lat;
    }
}
