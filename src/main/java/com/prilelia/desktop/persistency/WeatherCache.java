/*
 * A single shared cache, keyed by city and unit, that getForecast fills by calling load, which
 * fetches the daily forecast over HTTP and hands the body to parse. All cache access goes through
 * the instance's monitor, so only one download runs at a time and other callers wait for it. A
 * failed download falls back to whatever forecast is cached, however old it is.
 */
package com.prilelia.desktop.persistency;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prilelia.common.http.HttpClientFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;

/**
 * Loads the 16-day forecast of a city from the OpenWeatherMap daily forecast service and keeps it
 * for three hours.
 */
public final class WeatherCache {
    static final String URL = "https://api.openweathermap.org/data/2.5/forecast/daily";
    /**
     * Three hours in milliseconds: 3 × 3600 × 1000 = 10,800,000.
     */
    private static final long MAX_AGE = 3 * 3600 * 1000L;
    private static WeatherCache instance;

    /**
     * Guarded by the synchronized methods; entries are only replaced, never removed.
     */
    private final Map<String, WeatherForecast> forecasts = new HashMap<>();

    public static synchronized WeatherCache getInstance() {
        if (instance == null) {
            instance = new WeatherCache();
        }
        return instance;
    }

    /**
     * The forecast of the city (its id when known, else its name); null when it cannot be had.
     *
     * @param useCache a forecast loaded less than three hours ago is returned without loading
     * @param download the forecast may be loaded from the service
     */
    public synchronized WeatherForecast getForecast(String city, boolean celsius, boolean useCache, boolean download, String cityId) {
        // The id wins over the name when both are given, and the unit suffix keeps metric and
        // imperial forecasts apart; for example, id "42" in Celsius gives the key "42:C".
        String key = (StringUtils.isBlank(cityId) ? city : cityId) + (celsius ? ":C" : ":F");
        WeatherForecast cached = forecasts.get(key);
        // A cached forecast is returned when it is fresh and the cache may be used, or whenever
        // downloading is not allowed, however old it is.
        if (cached != null && (useCache && new Date().getTime() - cached.loaded.getTime() < MAX_AGE || !download)) {
            return cached;
        }
        // At this point a false download means nothing was cached; a blank name and a blank id
        // leave no query to send.
        if (!download || StringUtils.isBlank(city) && StringUtils.isBlank(cityId)) {
            return null;
        }
        try {
            WeatherForecast forecast = load(city, celsius, cityId);
            forecasts.put(key, forecast);
            return forecast;
        } catch (IOException e) {
            Logger.getGlobal().warning("Weather forecast not loaded: " + e);
            // This is either stale or null; Jackson parse errors also land here, since they are
            // IOExceptions.
            return cached;
        }
    }

    private static WeatherForecast load(String city, boolean celsius, String cityId) throws IOException {
        // The id is sent when present; otherwise the URL-encoded name is sent.
        String query = StringUtils.isBlank(cityId) ? "q=" + URLEncoder.encode(city, "UTF-8") : "id=" + URLEncoder.encode(cityId, "UTF-8");
        Request request = new Request.Builder().url(URL + "?" + query + "&cnt=16&units=" + (celsius ? "metric" : "imperial")).build();
        try (Response response = HttpClientFactory.getClient().newCall(request).execute()) {
            // A failed status or a missing body becomes an IOException, so getForecast handles it
            // like a network error.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            return parse(new String(response.body().bytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the service's answer: {"city": {"id"}, "list": [{"dt", "temp": {"min", "max", "morn",
     * "day", "eve", "night"}, "humidity", "speed", "deg", "pressure", "clouds", "weather":
     * [{"description", "icon"}]}]}.
     */
    static WeatherForecast parse(String json) throws IOException {
        JsonNode root = new ObjectMapper().readTree(json);
        WeatherForecast forecast = new WeatherForecast();
        // Absent fields read as 0, 0.0 or the given text default, because path() yields a missing
        // node rather than null.
        forecast.cityId = root.path("city").path("id").asLong();
        for (JsonNode day : root.path("list")) {
            WeatherData wd = new WeatherData();
            // The service sends seconds since the epoch, while Date takes milliseconds.
            wd.date = new Date(day.path("dt").asLong() * 1000L);
            JsonNode temp = day.path("temp");
            wd.minTemp = temp.path("min").asDouble();
            wd.maxTemp = temp.path("max").asDouble();
            wd.morningTemp = temp.path("morn").asDouble();
            wd.dayTemp = temp.path("day").asDouble();
            wd.eveningTemp = temp.path("eve").asDouble();
            wd.nightTemp = temp.path("night").asDouble();
            // temperature is a copy of the day temperature.
            wd.temperature = wd.dayTemp;
            wd.humidity = day.path("humidity").asInt();
            wd.windSpeed = day.path("speed").asDouble();
            wd.windDirection = day.path("deg").asInt();
            wd.pressure = day.path("pressure").asDouble();
            wd.clouds = day.path("clouds").asInt();
            // Only the first weather entry is read; an empty array yields the defaults below.
            JsonNode weather = day.path("weather").path(0);
            wd.condition = weather.path("description").asText("");
            wd.iconUrl = "https://openweathermap.org/img/w/" + weather.path("icon").asText("01d") + ".png";
            forecast.days.add(wd);
        }
        return forecast;
    }
}
