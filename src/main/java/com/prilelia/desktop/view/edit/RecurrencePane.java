/*
 * The constructor first builds the controls with their defaults (weekly, interval 1, no end, count
 * 10). It then loads the host's rule when the item recurs, and only after that attaches most
 * change listeners, so loading is not reported through them. Later, every edit calls
 * onRecurrenceSaved on a copy of the host list, and unticking the box calls onRecurrenceCleared
 * instead. createParseRecurrence reads the controls into a new rule and adds the week-of-month
 * position and the exception dates kept from the loaded rule.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.RecurrenceFreqType;
import com.prilelia.desktop.model.db.ParsedRecurrence;
import com.prilelia.desktop.persistency.CalendarData;

import java.text.DateFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Edits a recurrence rule: a check box turns it on; then the frequency, the interval, the
 * weekdays (weekly and monthly rules) and the end (never, on a date, after a number of times).
 * createParseRecurrence gives the rule as shown; the host is told about every change.
 */
public class RecurrencePane extends VBox {

    protected final ResourceBundle bundle;
    protected final CalendarData calendarData;
    protected final CheckBox checkBoxRecurring;
    protected final ComboBox<RecurrenceFreqType> comboBoxFreq = new ComboBox<>(FXCollections.observableArrayList(RecurrenceFreqType.values()));
    /**
     * Kept as text: createParseRecurrence reads it with parseInt, so anything that is not a
     * positive number becomes 1.
     */
    protected final TextField textFieldInterval = new TextField("1");
    protected final List<ToggleButton> weekdayButtons = new ArrayList<>();
    protected final RadioButton radioEndless = new RadioButton();
    protected final RadioButton radioUntil = new RadioButton();
    protected final RadioButton radioCount = new RadioButton();
    protected final DatePicker datePickerUntil = new DatePicker();
    protected final TextField textFieldCount = new TextField("10");
    private final HBox weekdaysBox = new HBox(2);
    private final VBox detailsBox = new VBox(5);
    /**
     * Holds only the constructor's host, if there is one; its first entry also supplies the start
     * date and the all-day flag.
     */
    private final List<RecurrenceEditHost> listeners = new ArrayList<>();
    private final List<Date> exceptionDates = new ArrayList<>();
    /**
     * Week of month from the loaded rule, or 0 if none was loaded; only monthly rules receive it.
     */
    private int monthWeek;

    public RecurrencePane(String title, ResourceBundle bundle, CalendarData calendarData, boolean recurring, RecurrenceEditHost host) {
        super(5);
        this.bundle = bundle;
        this.calendarData = calendarData;
        if (host != null) {
            listeners.add(host);
        }
        setPadding(new Insets(8, 0, 0, 0));
        checkBoxRecurring = new CheckBox(title);
        getChildren().addAll(checkBoxRecurring, detailsBox);

        comboBoxFreq.setConverter(new StringConverter<RecurrenceFreqType>() {
            @Override
            public String toString(RecurrenceFreqType freq) {
                // Looks up quickaddsc_ plus the lower-case name, e.g. quickaddsc_weekly, and
                // otherwise shows the bare name; Locale.ROOT keeps the key free of locale-specific
                // case rules.
                return freq == null ? "" : text("quickaddsc_" + freq.name().toLowerCase(Locale.ROOT), freq.name());
            }

            @Override
            public RecurrenceFreqType fromString(String string) {
                return null;
            }
        });
        comboBoxFreq.setValue(RecurrenceFreqType.WEEKLY);
        textFieldInterval.setPrefColumnCount(3);
        HBox freqRow = new HBox(5, comboBoxFreq, new Label("\u00d7"), textFieldInterval);
        freqRow.setAlignment(Pos.BASELINE_LEFT);

        // The short weekday names are indexed by the Calendar constants, SUNDAY = 1 to SATURDAY =
        // 7, so names[day] matches each button.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int day = java.util.Calendar.SUNDAY; day <= java.util.Calendar.SATURDAY; day++) {
            ToggleButton button = new ToggleButton(names[day]);
            button.setUserData(day);
            // Attached before the rule is loaded, so selecting weekdays in the constructor already
            // reaches the host's onRecurrenceSaved.
            button.selectedProperty().addListener((o, a, b) -> fireChanged());
            weekdayButtons.add(button);
            weekdaysBox.getChildren().add(button);
        }

        ToggleGroup endGroup = new ToggleGroup();
        radioEndless.setToggleGroup(endGroup);
        radioUntil.setToggleGroup(endGroup);
        radioCount.setToggleGroup(endGroup);
        radioEndless.setText(text("recurrenceendless", "No end"));
        radioUntil.setText(text("recurrenceuntil", "Until"));
        radioCount.setText(text("recurrencecount", "Times"));
        radioEndless.setSelected(true);
        textFieldCount.setPrefColumnCount(3);
        HBox untilRow = new HBox(5, radioUntil, datePickerUntil);
        untilRow.setAlignment(Pos.BASELINE_LEFT);
        HBox countRow = new HBox(5, radioCount, textFieldCount);
        countRow.setAlignment(Pos.BASELINE_LEFT);
        detailsBox.getChildren().addAll(freqRow, weekdaysBox, radioEndless, untilRow, countRow);
        detailsBox.setPadding(new Insets(0, 0, 0, 20));

        // The host's rule is read only for a recurring item; otherwise the buttons take the
        // weekday of the start.
        ParsedRecurrence recurrence = host != null && recurring ? host.getRecurrence() : null;
        if (recurrence != null) {
            // A rule without a frequency shows as daily, and an interval below 1 shows as 1, the
            // same defaults createParseRecurrence applies.
            comboBoxFreq.setValue(recurrence.getFreq() != null ? recurrence.getFreq() : RecurrenceFreqType.DAILY);
            textFieldInterval.setText(String.valueOf(Math.max(1, recurrence.getInterval())));
            for (ToggleButton button : weekdayButtons) {
                button.setSelected(recurrence.isActiveOnWeekday((Integer) button.getUserData()));
            }
            // A count above 0 takes precedence over an until date; with neither, No end stays
            // selected.
            if (recurrence.getCountlimit() > 0) {
                radioCount.setSelected(true);
                textFieldCount.setText(String.valueOf(recurrence.getCountlimit()));
            } else if (recurrence.getUntilDatetime() != null) {
                radioUntil.setSelected(true);
                datePickerUntil.setValue(toLocalDate(recurrence.getUntilDatetime()));
            }
            monthWeek = recurrence.getMonthWeek();
            exceptionDates.addAll(recurrence.get_exceptionDates());
        } else {
            selectWeekdayOfStart();
        }
        // Set before the check box's listener exists, so this neither clears nor reports the rule.
        checkBoxRecurring.setSelected(recurring);
        updateVisibility();

        checkBoxRecurring.selectedProperty().addListener((o, a, b) -> {
            updateVisibility();
            if (!b) {
                for (RecurrenceEditHost listener : new ArrayList<>(listeners)) {
                    listener.onRecurrenceCleared();
                }
            } else {
                fireChanged();
            }
        });
        comboBoxFreq.valueProperty().addListener((o, a, b) -> {
            updateVisibility();
            fireChanged();
        });
        textFieldInterval.textProperty().addListener((o, a, b) -> fireChanged());
        textFieldCount.textProperty().addListener((o, a, b) -> fireChanged());
        datePickerUntil.valueProperty().addListener((o, a, b) -> {
            // Choosing a date also selects Until; clearing the date leaves the end choice as it
            // was.
            if (b != null) {
                radioUntil.setSelected(true);
            }
            fireChanged();
        });
        endGroup.selectedToggleProperty().addListener((o, a, b) -> fireChanged());
    }

    private String text(String key, String fallback) {
        return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : fallback;
    }

    private LocalDate toLocalDate(Date date) {
        // Uses the calendar data's zone, the same zone createParseRecurrence uses for the until
        // instant, so the date survives a load and a save.
        return Instant.ofEpochMilli(date.getTime()).atZone(calendarData.getTimeZone().toZoneId()).toLocalDate();
    }

    private void updateVisibility() {
        boolean on = checkBoxRecurring.isSelected();
        detailsBox.setVisible(on);
        detailsBox.setManaged(on);
        boolean weekdays = comboBoxFreq.getValue() == RecurrenceFreqType.WEEKLY || comboBoxFreq.getValue() == RecurrenceFreqType.MONTHLY;
        weekdaysBox.setVisible(weekdays);
        weekdaysBox.setManaged(weekdays);
    }

    private void selectWeekdayOfStart() {
        // Only the first host supplies the start; without a host or a start, the buttons keep
        // their state.
        Date start = listeners.isEmpty() ? null : listeners.get(0).getDueDate();
        if (start == null) {
            return;
        }
        // The weekday is taken in the calendar data's zone; a start on a Monday (2) selects
        // exactly the Monday button.
        int weekday = calendarData.toCalendar(start).get(java.util.Calendar.DAY_OF_WEEK);
        for (ToggleButton button : weekdayButtons) {
            button.setSelected((Integer) button.getUserData() == weekday);
        }
    }

    private void fireChanged() {
        for (RecurrenceEditHost listener : new ArrayList<>(listeners)) {
            listener.onRecurrenceSaved();
        }
    }

    public boolean isRecurring() {
        return checkBoxRecurring.isSelected();
    }

    public void setRecurring(boolean recurring) {
        checkBoxRecurring.setSelected(recurring);
    }

    /**
     * With no host left, edits notify nobody, the start date is no longer read, and created rules
     * count as timed.
     */
    public void clearRecurrenceChangedListeners() {
        listeners.clear();
    }

    /**
     * Called when the start of the item changed: a weekly rule without weekdays takes the new
     * start's weekday.
     */
    public void refreshDate() {
        // Acts only while the box is unticked: then the buttons follow the new start, while a
        // recurring rule keeps the user's weekdays.
        if (!isRecurring()) {
            selectWeekdayOfStart();
        }
    }

    /**
     * The rule as the pane shows it. Start and end are left to the item; text that is no number
     * counts as 1.
     */
    public ParsedRecurrence createParseRecurrence() {
        ParsedRecurrence r = new ParsedRecurrence();
        // A missing frequency becomes DAILY; an interval of "0", "-3" or "abc" becomes 1.
        r.setFreq(comboBoxFreq.getValue() != null ? comboBoxFreq.getValue() : RecurrenceFreqType.DAILY);
        r.setInterval(Math.max(1, parseInt(textFieldInterval.getText())));
        // Weekdays are written only for weekly and monthly rules, so buttons hidden for other
        // frequencies do not affect the rule.
        if (r.getFreq() == RecurrenceFreqType.WEEKLY || r.getFreq() == RecurrenceFreqType.MONTHLY) {
            for (ToggleButton button : weekdayButtons) {
                r.setActiveOnWeekday((Integer) button.getUserData(), button.isSelected());
            }
            if (r.getFreq() == RecurrenceFreqType.MONTHLY) {
                r.setMonthWeek(monthWeek);
            }
        }
        if (radioCount.isSelected()) {
            // Count takes precedence when selected and is at least 1; Until without a date leaves
            // the rule endless.
            r.setCountlimit(Math.max(1, parseInt(textFieldCount.getText())));
        } else if (radioUntil.isSelected() && datePickerUntil.getValue() != null) {
            LocalDate until = datePickerUntil.getValue();
            // The last second of the chosen day in the calendar's zone: the start of the next day
            // minus one second, which is 23:59:59 on the chosen day.
            r.setUntilDatetime(Date.from(until.plusDays(1).atStartOfDay(calendarData.getTimeZone().toZoneId()).toInstant().minusSeconds(1)));
        }
        // Without a host the rule is timed; otherwise the first host's all-day flag sets both
        // start and end.
        boolean hasTime = listeners.isEmpty() || !listeners.get(0).isAllDay();
        r.setStartHasTime(hasTime);
        r.setEndHasTime(hasTime);
        r.get_exceptionDates().addAll(exceptionDates);
        return r;
    }

    private static int parseInt(String text) {
        try {
            // Null parses as empty text; any NumberFormatException, including one for a value
            // beyond int range, gives 1.
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
