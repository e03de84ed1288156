/*
 * A horizontal marker row for sunrise or sunset: a small circle, a line across the remaining
 * width, and the time in the calendar's time format. Circle and line are bound to one stroke color
 * property picked by type, so a color change recolors both. The sunriseDate parameter holds the
 * time for either type.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DateFormats;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

public class SunriseSunsetRow extends HBox {

    public SunriseSunsetRow(final CalendarData calendarData, final Date sunriseDate, final Type type) {
        super();

        // Anything but SUNRISE, including null, is styled as a sunset line.
        getStyleClass().add(type == Type.SUNRISE ? "sunrise-line" : "sunset-line");

        final ObjectProperty stroke = type == Type.SUNRISE ? PropertyUtils.createColorProperty("sunagendacolsunrise", -256) : PropertyUtils.createColorProperty("sunagendacolsunset", -7829368);
        final Circle circle = new Circle(4d);
        circle.getStyleClass().add("circle");
        circle.strokeProperty().bind(stroke);
        getChildren().add(circle);

        StackPane stackPane = new StackPane();
        stackPane.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(stackPane);
        // The pane takes all spare width, so the line stretches and the time label sits at the
        // right end.
        setHgrow(stackPane, Priority.ALWAYS);

        // The pane has no size yet, so the initial end X of 0 is soon replaced by the binding
        // below.
        Line line = new Line(0, 0, stackPane.getWidth(), 0);
        // Unmanaged, the line does not affect the pane's layout size; the bindings alone position
        // it.
        line.setManaged(false);
        line.getStyleClass().add("line");
        // Centred vertically: a pane 20 high puts the line at y = 10.
        line.startYProperty().bind(stackPane.heightProperty().divide(2));
        line.endYProperty().bind(line.startYProperty());
        // The line stops 5 short of the right edge: a pane 200 wide gives endX = 195.
        line.endXProperty().bind(stackPane.widthProperty().subtract(5));
        line.strokeProperty().bind(stroke);
        stackPane.getChildren().add(line);

        Label label = new Label(calendarData.getTimeFormat().format(sunriseDate));
        getChildren().add(label);

        setAlignment(Pos.CENTER_LEFT);
    }

    public enum Type {
        SUNRISE,
        SUNSET
    }
}
