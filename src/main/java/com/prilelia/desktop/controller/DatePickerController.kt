/*
 * Shows the popup content of a DatePicker skin as a month calendar that is always visible, and
 * sends every change of the picker's value to a change listener built with this controller.
 * datePickedListener is a public JVM field so that this listener can reach it. pick sets the value
 * in code, and that value goes through the same listener.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.persistency.CalendarData
import java.net.URL
import java.time.LocalDate
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.DatePicker
import javafx.scene.control.skin.DatePickerSkin
import javafx.scene.layout.StackPane

/**
 * The jump-to-date window (datepicker.fxml): a month calendar; picking a day hands it to the
 * listener.
 */
class DatePickerController : Initializable {

    @FXML
    lateinit var stackPaneCalendar: StackPane

    @JvmField
    var datePickedListener: DatePickListener? = null

    private val datePicker = DatePicker()

    private var calendarData: CalendarData? = null

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        val skin = DatePickerSkin(datePicker)
        stackPaneCalendar.children.add(skin.popupContent)
        // Registered after the skin is built, so every later value change reaches the listener,
        // whether it comes from a click or from pick.
        datePicker.valueProperty().addListener(DatePickerChangeListener(this))
    }

    fun setCalendarData(calendarData: CalendarData) {
        this.calendarData = calendarData
    }

    fun setDatePickedListener(listener: DatePickListener) {
        datePickedListener = listener
    }

    /** Picks the day as a click would. */
    fun pick(date: LocalDate) {
        // Setting a date equal to the one already held fires no change event, so picking the
        // current day again notifies nothing.
        datePicker.value = date
    }
}
