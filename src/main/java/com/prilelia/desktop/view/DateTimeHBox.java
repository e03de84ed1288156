/*
 * Pairs a date picker with an editable time combo box. Entered time text is parsed and merged into
 * the picker's date-time, keeping its date. Text the time formatter rejects goes through a 12-hour
 * fallback, and the combo text is then rewritten in formatter style.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.view.edit.TimeComboBoxSkin;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

/**
 * A DateTimePicker (date) and a text field with time.
 *
 */
public class DateTimeHBox extends HBox {
	private final DateTimePicker dateTimePicker;

	private final ComboBox<String> timePicker;

	/**
	 * Cons.
	 * @param time time.
	 */
	public DateTimeHBox(LocalDateTime time) {
		super(5.0);
		this.dateTimePicker = new DateTimePicker();
		this.timePicker = new ComboBox<>();

		DateTimeFormatter dateTimeFormatter = DateUtils.dateFormatter();
		DateTimeFormatter timeFormatter = DateUtils.getTimeFormatter();

		this.dateTimePicker.setDateTimeValue(time);
		this.dateTimePicker.setFormatter(dateTimeFormatter);
		this.dateTimePicker.setKeepTimeWhenParsingDate(true);
		getChildren().add(this.dateTimePicker);
		
		timePicker.setEditable(true);
		// The listener is added after this, so setting the initial text does not trigger a parse.
		timePicker.setValue(timeFormatter.format(time));
		timePicker.setSkin(new TimeComboBoxSkin(timePicker));

		timePicker.valueProperty().addListener((observable, oldValue, newTimeTxt) -> {
            if (timePicker.getValue() != null) {
                String value = timePicker.getValue();
                // A single-digit hour such as "9:30" is tried as "09:30".
                if (value.length() > 1 && value.charAt(1) == ':') {
                    value = "0" + value;
                }
                try {
                    LocalTime localTime = LocalTime.from(timeFormatter.parse(value));
                    if (localTime != null) {
                        // Only the time changes; the date comes from the picker's current value.
                        LocalDateTime dateTime = LocalDateTime.of(this.dateTimePicker.getDateTimeValue().toLocalDate(), localTime);
                        this.dateTimePicker.setDateTimeValue(dateTime);
                    }
                } catch (DateTimeParseException e1) {
                    // Fallback for 12-hour input: 12 counts as 0, any "p" adds 12 hours, and
                    // am/pm/a/p are stripped. For example "3p" gives 15:00, "3:15pm" gives 15:15
                    // and "12pm" gives 12:00.
                    String newValue = value.toLowerCase();
                    boolean removedP = false;
                    if (newValue.contains("p")) {
                        removedP = true;
                    }
                    String numbers = newValue.replaceAll("(am|pm|a|p|\\s)", "");
                    try {
                        if (numbers.contains(":")) {
                            int i = numbers.indexOf(":");
                            int h = Integer.parseInt(numbers.substring(0, i));
                            int m = Integer.parseInt(numbers.substring(i + 1));
                            // Hours wrap modulo 12 before the p offset. A minute such as 75 makes
                            // LocalTime.of throw, which keeps the old time.
                            this.dateTimePicker.setDateTimeValue(LocalDateTime.of(this.dateTimePicker.getDateTimeValue().toLocalDate(), LocalTime.of(h % 12 + (removedP ? 12 : 0), m)));
                        } else {
                            int hour = Integer.parseInt(numbers);
                            this.dateTimePicker.setDateTimeValue(LocalDateTime.of(this.dateTimePicker.getDateTimeValue().toLocalDate(), LocalTime.of(hour % 12 + (removedP ? 12 : 0), 0)));
                        }
                    } catch (NumberFormatException | DateTimeException e2) {
                        // Unusable text keeps the previous time; it is written back below.
                    }
                    // This fires the listener again only if the text changed; the formatted text
                    // then takes the normal parse path.
                    timePicker.setValue(timeFormatter.format(this.dateTimePicker.getDateTimeValue()));
                }
            }
        });

		getChildren().add(timePicker);
	}



	public DateTimePicker getDateTimePicker() {
		return dateTimePicker;
	}

	public ComboBox<String> getTimePicker() {
		return timePicker;
	}
	
}
