/*
 * FlowPane of seven checkboxes, Monday first and Sunday last, named in the default locale. Their
 * states live in one preference as a seven-character string of 1 and 0, with def used while
 * nothing is stored. Each toggle reads the current string again and writes it back with only its
 * own position changed.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.text.SimpleDateFormat;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.FlowPane;

public class WeekdaysSettings extends FlowPane {

    public WeekdaysSettings(String key, String def) {
        super();
        setHgap(32);
        setVgap(8);
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        for (int i = 0; i < 7; i++) {
            String[] weekDays = dateFormat.getDateFormatSymbols().getWeekdays();
            int weekday = i;
            // Maps box position to the Calendar day index used by getWeekdays: 0 gives 2 (Monday),
            // 1 to 5 give 3 to 7, and 6 gives 1 (Sunday).
            switch (i) {
                case 0:
                    weekday = 2;
                    break;
                case 6:
                    weekday = 1;
                    break;
                default:
                    weekday = weekday + 2;
                    break;
            }
            CheckBox checkBox = new CheckBox(weekDays[weekday]);
            // The stored or default string needs at least seven characters, or charAt throws.
            checkBox.setSelected(PropertyUtils.getPropertyOrDefault(key, def).charAt(i) == '1');
            int finalI = i;
            checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
                // Reading the stored value again, rather than keeping a copy, keeps changes made
                // through the other boxes.
                StringBuilder builder = new StringBuilder(PropertyUtils.getPropertyOrDefault(key, def));
                builder.setCharAt(finalI, newValue ? '1' : '0');
                PropertyUtils.setProperty(key, builder.toString());
            });
            getChildren().add(checkBox);
        }
    }
}
