package com.prilelia.desktop.view;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.DatePicker;

/**
 * A DatePicker that also holds a time.
 * The picked date, the date time value and the editor's text are kept in sync.
 */
public class DateTimePicker extends DatePicker {
 
    public final static String DefaultFormat = "yyyy-MM-dd HH:mm";
    DateTimeFormatter formatter;
 
    /**
     * Starts at the current date and time until a value is set.
     */
    ObjectProperty<LocalDateTime> dateTimeValue = new SimpleObjectProperty<LocalDateTime>(LocalDateTime.now());
    private boolean keepTimeWhenParsingDate;

    /**
     * This property holds a String which represents the format of the DateTimePicker.
     */
    private ObjectProperty<String> formatPattern = new DateTimePatternProperty(this);
 
    public DateTimePicker() {
        getStyleClass().add("datetime-picker");
 
        setFormat(DefaultFormat);
        setConverter(new DateTimeStringConverter(this));
        /*
        Synchronize changes of the picked date to the date time value, keeping its time.
         */
        valueProperty().addListener((observable, oldDate, newDate) ->
        {
            // Clearing the date clears the date time value too.
            if (newDate == null) dateTimeValue.set(null);
            else
            {
                // With no previous value the time defaults to now.
                if(dateTimeValue.get() == null) dateTimeValue.set(LocalDateTime.of(newDate, LocalTime.now()));
                else
                {
                    // Keeps the existing time and swaps only the date.
                    LocalTime time = dateTimeValue.get().toLocalTime();
                    dateTimeValue.set(LocalDateTime.of(newDate, time));
                }
            }
        });
 
        /*
        Synchronize changes of the date time value to the picked date and the editor's text.
         */
        dateTimeValue.addListener((observable, oldDateTime, newDateTime) ->
        {
            // setValue fires the date listener above, which rebuilds the same date time. The round
            // trip stops because change listeners are skipped when the new value equals the old.
            setValue(newDateTime == null ? null : newDateTime.toLocalDate());
            getEditor().setText(newDateTime == null ? null : formatter.format(newDateTime));
        });
 
 
        getEditor().focusedProperty().addListener((observable, oldFocused, newFocused) -> {
            if(!oldFocused && newFocused)
            {
                // Deferred so the select-all runs after the focus change has been handled.
                Platform.runLater(() -> getEditor().selectAll());
            }
        });
    }
 
    public LocalDateTime getDateTimeValue() {
        return dateTimeValue.get();
    }
 
    public void setDateTimeValue(LocalDateTime dateTimeValue) {
        this.dateTimeValue.set(dateTimeValue);
    }
 
    public ObjectProperty<LocalDateTime> dateTimeValueProperty() {
        return dateTimeValue;
    }

    public String getFormat() {
        return formatPattern.get();
    }

    public ObjectProperty<String> formatProperty() {
        return formatPattern;
    }

    public void setFormat(String format) {
        this.formatPattern.set(format);
    	getEditor().setText(formatter.format(dateTimeValue.get()));
    }

    public void setFormatter(DateTimeFormatter formatter) {
    	this.formatter = formatter;
    	// Refreshes the editor text at once so it uses the new formatter.
    	getEditor().setText(formatter.format(dateTimeValue.get()));
    }
    
    
    public boolean isKeepTimeWhenParsingDate() {
        return keepTimeWhenParsingDate;
    }

    public void setKeepTimeWhenParsingDate(boolean keepTimeWhenParsingDate) {
		this.keepTimeWhenParsingDate = keepTimeWhenParsingDate;
	}
 
}
