/*
 * Keeps a column of date labels in step with the day views of an AgendaViewsView. Each label's
 * height is bound to its day's height, and the vertical scroll value is bound to the agenda's, so
 * with equal content heights both panes show the same part. The labels are rebuilt whenever the
 * list of day views changes.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

/**
 * Column beside the agenda with the date of each day, as high as that day's rows and scrolled
 * together with them.
 */
public class ScrollPaneDates extends ScrollPane {

    private final AgendaViewsView viewsView;

    private final ViewContext context;

    private final VBox labels = new VBox();

    public ScrollPaneDates(AgendaViewsView viewsView, ViewContext context) {
        this.viewsView = viewsView;
        this.context = context;
        getStyleClass().add("agenda-dates");
        setHbarPolicy(ScrollBarPolicy.NEVER);
        setVbarPolicy(ScrollBarPolicy.NEVER);
        setFitToWidth(true);
        setContent(labels);
        // Bound, so this pane follows the agenda's scroll and cannot be scrolled on its own.
        vvalueProperty().bind(viewsView.vvalueProperty());
        // A recycle in checkShift removes a view and adds it again, so this fires twice and
        // rebuilds the whole column each time.
        viewsView.days.getChildren().addListener((ListChangeListener<Node>) change -> rebuild());
        rebuild();
    }

    private void rebuild() {
        labels.getChildren().clear();
        for (Node node : viewsView.days.getChildren()) {
            AgendaViewsSubViewSingleDay day = (AgendaViewsSubViewSingleDay) node;
            Label label = new Label();
            label.getStyleClass().add("agenda-date-label");
            label.setAlignment(Pos.TOP_CENTER);
            label.setMaxWidth(Double.MAX_VALUE);
            // Bound to shownDate, so a recycled day view updates its label text; the format puts
            // EE and dd on two lines.
            label.textProperty().bind(Bindings.createStringBinding(() -> day.shownDateProperty().get() == null ? ""
                    : context.settings.getDateFormat("EE\ndd", new ConvertTranslations()).format(day.shownDateProperty().get()),
                    day.shownDateProperty()));
            // Min, pref and max height all follow the day height, fixing the label to it exactly.
            label.minHeightProperty().bind(day.heightProperty());
            label.prefHeightProperty().bind(day.heightProperty());
            label.maxHeightProperty().bind(day.heightProperty());
            labels.getChildren().add(label);
        }
    }
}
