/*
 * Builds a row that marks the current time with a red dot, a two pixel red line that takes all
 * free width, and the time in red. The time is formatted once, in the calendar's time zone, when
 * the row is made, and does not advance afterwards.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DateFormats;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * Agenda row marking the current time: a dot, a line across the free width and the time.
 */
public class CurrentTimeRow extends HBox {

    public CurrentTimeRow(CalendarData calendarData) {
        getStyleClass().add("current-time-row");
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(2);
        Circle circle = new Circle(4, Color.RED);
        Region line = new Region();
        // Equal min and max heights fix the line at two pixels.
        line.setMinHeight(2);
        line.setMaxHeight(2);
        line.setStyle("-fx-background-color: red;");
        HBox.setHgrow(line, Priority.ALWAYS);
        Label time = new Label(DateFormats.getTimeFormat(calendarData.getTimeZone()).format(calendarData.getNow()));
        time.setTextFill(Color.RED);
        getChildren().addAll(circle, line, time);
    }
}
