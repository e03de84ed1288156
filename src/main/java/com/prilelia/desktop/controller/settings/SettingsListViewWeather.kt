/*
 * Builds the weather settings pane and lets the user look up a city by name over HTTP, storing the
 * chosen city in properties. buildLayout rebuilds every row from the stored properties, and it
 * shows the weather, day-view and sunrise/sunset options only once a city latitude is stored. The
 * search button hands the typed text to searchCity, which runs the request and JSON parsing on a
 * worker thread. It then passes the parsed cities to showCities on the FX thread. A chosen city
 * goes to applyCity, which writes the properties, regenerates weather events and rebuilds the pane
 * so it reflects the new city.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.common.http.HttpClientFactory
import com.prilelia.desktop.foundation.ChoiceCallback
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.WeatherEvents
import com.prilelia.desktop.model.json.OpenWeatherMapCity
import com.prilelia.desktop.persistency.BooleanPreference
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.custom.BasePaneRowsVBox
import com.prilelia.desktop.view.custom.FormBuilder
import okhttp3.HttpUrl
import okhttp3.Request
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.map.ObjectMapper
import java.io.IOException
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import java.util.ResourceBundle

/**
 * calendarData is only used to regenerate weather events whenever the city or the event toggle
 * changes.
 */
class SettingsListViewWeather(val resourceBundle: ResourceBundle, val calendarData: CalendarData) : BasePaneRowsVBox(resourceBundle) {

    /**
     * These two controls are created once and re-added on every rebuild, so their identity and
     * handler survive applyCity.
     */
    private val cityField = TextField()
    private val searchButton = Button(resourceBundle.getString("search"))

    private fun buildLayout() {
        // Rows are cleared first so that a rebuild after applyCity replaces the old rows instead
        // of appending to them.
        paneRows.clear()

        paneRows.addSectionHeader(resourceBundle.getString("edit_location"))

        val hBox = HBox(5.0, Label(resourceBundle.getString("city")), cityField, searchButton).also {
            // The field is reloaded from "weathercity" on each rebuild, so after a search it shows
            // the stored name rather than the typed text.
            cityField.text = PropertyUtils.getProperty("weathercity")
            it.alignment = Pos.BASELINE_LEFT
        }
        paneRows.addNodeAt(hBox, null, 0)
        HBox.setHgrow(cityField, Priority.ALWAYS)
        // The view itself is passed because the companion functions need cityField for the query
        // and applyCity for the result.
        searchButton.setOnAction { searchCity(this, it) }


        // Before any city has been applied the latitude is blank, so only the search row is shown.
        if (!StringUtils.isBlank(PropertyUtils.getProperty("weathercitylat"))) {
            paneRows.addNodeAt(Label(resourceBundle.getString("selectedcity") + ": " + PropertyUtils.getProperty("weathercity") + " (" + PropertyUtils.getProperty("weathercitylat") + ", " + PropertyUtils.getProperty("weathercitylon") + ")"), null, 0)

            paneRows.addSectionHeader(resourceBundle.getString("weather"))
            // The default index picks from the list in order: 1 (°C) for a non-US locale, 0 (°F)
            // otherwise.
            paneRows.addNodeAt(Utils.createChoiceRow(resourceBundle.getString("temperature"), listOf("°F", "°C"), "weathercelsius", if (PropertyUtils.isNonUsLocale()) 1 else 0), null, 0)
            // Toggling this box regenerates the weather events right away, so the calendar follows
            // the setting without a restart.
            paneRows.addNodeAt(Utils.createCheckBoxWithListener(resourceBundle.getString("asevents"), "weatherdisplayevent", true) { refreshCalendarsLater() }, null, 0)

            paneRows.addSectionHeader(resourceBundle.getString("dayview"))
            paneRows.addNodeAt(Utils.createCheckBox(resourceBundle.getString("indateheader"), "weatherdisplaydayviewheader", false), null, 0)

            paneRows.addSectionHeader(resourceBundle.getString("sunrisesunset"))
            // The lambda receives the nested FormBuilder and fills it through addSunToggleRows,
            // giving one toggle each for day view and agenda view.
            paneRows.addCheckBoxWithSubItems(resourceBundle.getString("displaysunriseandsunset"), BooleanPreference("sunenabled", false), { addSunToggleRows(it) }, null)
        }
    }

    private fun addSunToggleRows(paneRows: FormBuilder) {
        paneRows.addCheckBoxWithSubItems(resourceBundle.getString("dayview"), BooleanPreference("sundayenabled", false), { addSundayColorRows(it) }, null)
        paneRows.addCheckBoxWithSubItems(resourceBundle.getString("agendaview"), BooleanPreference("sunagendaenabled", false), { addAgendaColorRows(it) }, null)
    }

    // default colors are ARGB ints: -256 is yellow, -7829368 is grey
    private fun addSundayColorRows(paneRows: FormBuilder) {
        paneRows.addNodeAt(Utils.createColorRow(resourceBundle.getString("sunrise"), "sundaycolsunrise", -256), null, 0)
        paneRows.addNodeAt(Utils.createColorRow(resourceBundle.getString("sunset"), "sundaycolsunset", -256), null, 0)
    }

    /**
     * The sunset default here differs from the day-view one, so the two views can start with
     * different sunset colors.
     */
    private fun addAgendaColorRows(paneRows: FormBuilder) {
        paneRows.addNodeAt(Utils.createColorRow(resourceBundle.getString("sunrise"), "sunagendacolsunrise", -256), null, 0)
        paneRows.addNodeAt(Utils.createColorRow(resourceBundle.getString("sunset"), "sunagendacolsunset", -7829368), null, 0)
    }

    private fun refreshCalendarsLater() {
        // Rebuilds weather events from calendarData and the current weather properties; it is
        // called by the event checkbox and after a city is stored.
        WeatherEvents.createWeatherEvents(resourceBundle, calendarData, false)
    }

    /**
     * All five properties are written before the refresh and the rebuild, because both read them;
     * once the latitude is set the full option set appears.
     */
    private fun applyCity(city: OpenWeatherMapCity) {
        PropertyUtils.setProperty("weathercity", city.name)
        PropertyUtils.setProperty("weathercitycountry", city.country)
        PropertyUtils.setLongProperty("weathercityid", city.cityId)
        PropertyUtils.setDoubleProperty("weathercitylat", city.lat)
        PropertyUtils.setDoubleProperty("weathercitylon", city.lon)

        refreshCalendarsLater()
        buildLayout()
    }

    init {
        buildLayout()
    }

    companion object {

        private fun searchCity(weather: SettingsListViewWeather, event: ActionEvent) {
            // A "%" is appended to the typed text, so "Ber" is sent as q=Ber%. The request and the
            // parsing run off the FX thread; the result is shown back on it.
            val query = weather.cityField.text + "%"
            Thread {
                try {
                    val call = HttpClientFactory.getClient().newCall(Request.Builder().url(HttpUrl.parse("https://citysearch.example/OpenWeatherMapCitySearch/rest/search")!!.newBuilder()
                        .addQueryParameter("q", query)
                        .build()).build())

                    call.execute().use { response ->
                        if (response.isSuccessful) {
                            // The body is parsed as a generic JSON tree, and only the "cities"
                            // array is read from it.
                            val rsp = ObjectMapper().readTree(response.body()?.byteStream())

                            val cities = arrayListOf<OpenWeatherMapCity>()
                            // A missing "cities" node leaves the list empty, and showCities then
                            // reports that no city was found.
                            val citiesNode = rsp.get("cities")
                            citiesNode?.let {
                                for (i in 0 until it.size()) {
                                    val city = citiesNode.get(i)
                                    // Values are passed in the order cityId, name, country,
                                    // coord_lon, coord_lat, so longitude precedes latitude here.
                                    cities.add(OpenWeatherMapCity(city.get("cityId").valueAsLong, city.get("name").textValue, city.get("country").textValue, city.get("coord_lon").doubleValue, city.get("coord_lat").doubleValue))
                                }
                            }
                            // showCities opens dialogs and reads the scene's window, so it is
                            // posted to the FX thread.
                            Platform.runLater { showCities(weather, cities) }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    Platform.runLater { DialogUtils.showException(e) }
                }
            }.start()
        }

        private fun showCities(weather: SettingsListViewWeather, cities: ArrayList<OpenWeatherMapCity>) {
            // Three cases: two or more matches open a choice dialog, exactly one is applied
            // without asking, and zero shows an error alert.
            if (cities.size > 1) {
                val strings = arrayListOf<String>()
                cities.forEach {
                    // Each entry reads "name, country (lat, lon)" so that cities with the same
                    // name can be told apart.
                    strings.add("${it.name}, ${it.country} (${it.lat}, ${it.lon})")
                }
                // The strings are built in the same order as cities, so the index the dialog
                // returns maps straight back into that list.
                DialogUtils.showChoiceDialog(weather.scene.window, ChoiceCallback { selectCity(weather, cities, it) }, *strings.toTypedArray())
            } else if (cities.size == 1) {
                weather.applyCity(cities[0])
            } else {
                val alert = Alert(Alert.AlertType.ERROR)
                alert.contentText = "City not found"
                alert.show()
            }
        }

        private fun selectCity(weather: SettingsListViewWeather, cities: ArrayList<OpenWeatherMapCity>, selectedItem: Int) {
            val city = cities[selectedItem]
            weather.applyCity(city)
        }

    }

}
