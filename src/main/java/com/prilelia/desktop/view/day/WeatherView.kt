/*
 * Shows the temperature, rounded to a whole number with a unit suffix, beside a 32px weather icon
 * in a centered row that serves as the view's root.
 */
package com.prilelia.desktop.view.day

import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.WeatherData
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.layout.HBox
import tornadofx.View
import tornadofx.hbox
import tornadofx.imageview
import tornadofx.label
import tornadofx.replaceChildren

class WeatherView : View() {

  val weatherRow = HBox().apply { alignment = Pos.CENTER }

  fun showWeather(weatherData: WeatherData) {
    // The setting is read again on each call, with a locale-based default. It only chooses the
    // suffix, and the temperature value is used as given.
    val celsius = PropertyUtils.getBooleanProperty(
        "weathercelsius", PropertyUtils.isNonUsLocale())
    // replaceChildren clears the row first, so repeated calls never pile up old readings.
    weatherRow.replaceChildren { fillWeather(weatherData, celsius) }
  }

  private fun HBox.fillWeather(weatherData: WeatherData, celsius: Boolean) {
    label(
        Math.round(weatherData.temperature).toString() +
            if (celsius) "°C" else "°F")
    imageview(weatherData.iconUrl) {
      fitHeight = 32.0
      fitWidth = 32.0
    }
  }

  override val root: Parent
    get() = weatherRow
}
