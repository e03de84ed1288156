/*
 * Builds the scrolling agenda view: a grid with a date column and an optional month header beside
 * a list of single-day subviews. Scrolling the list tells the actions manager that the visible
 * range changed, and the listed settings keys trigger a redraw through a listener. New event
 * drafts are moved onto the day centred in the list. Multiselect adds every item between the first
 * selected item and the clicked event, and the visible days are read from the partially visible
 * subviews.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.network.contacts.CalendarEventDraft;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.CalendarView;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.MultiselectView;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

public class AgendaView extends DefaultCalendarView implements MultiselectView {

    final ViewContext layout;

    /**
     * Kept as a field so the view holds a reference to the listener it registers in the
     * constructor.
     */
    private final Redrawable settingsListener = new AgendaViewRedrawListener(this);

    public AnchorPane anchorPane;

    private AgendaViewsView viewsView;
    /**
     * Held in a field because it is added only through a WeakChangeListener; without this strong
     * reference it could be garbage collected and scroll changes would stop reaching the actions
     * manager.
     */
    private ChangeListener scrollListener;

    public AgendaView(ObjectProperty<Date> date, ViewContext layout) {
        super(layout.bundle, layout.settings);
        this.layout = layout;
        calendarData = layout.settings;
        calendarActionsManager = layout.actionsManager;

        ResourceBundle bundle = layout.bundle;
        getStyleClass().add("agenda-view");

        // Deferred with Platform.runLater so the actions manager is called after the current
        // scroll change has been handled.
        scrollListener = (ChangeListener<Number>) (observableValue, number, t1) -> Platform.runLater(() -> {
            layout.actionsManager.visibleRangeChanged();
        });

        // buildLayout clears and fills anchorPane, so that field must be set before the
        // constructor reaches this call.
        buildLayout(date, layout, bundle);

        PropertyUtils.registerRedrawListener(settingsListener, "agendabgcolordates", "dragdrop", "agendastatusicons", "eventsfloatingagendacheckbox", "maintenanceforcetimeformat");
    }

    final void buildLayout(ObjectProperty<Date> date, ViewContext layout, ResourceBundle bundle) {
        GridPane gridPane = new GridPane();

        // Each day is rendered by a factory that creates a subview with its own ViewContext and a
        // delegate back to this view; the agendabgcolordates setting is read each time a subview
        // is created.
        viewsView = new AgendaViewsView(calendarData, 10, 5, date, calendarActionsManager, bundle, (calendarData1, calendarActionsManager1, parentPane, bundle1) -> new AgendaViewsSubViewSingleDay(new ViewContext(bundle1, calendarData1, calendarActionsManager1), parentPane, new AgendaSingleDayDelegate(AgendaView.this, layout), PropertyUtils.getBooleanProperty("agendabgcolordates", false)));
        ScrollPaneDates spd = new ScrollPaneDates(viewsView, layout);
        DialogUtils.prepareScrollPane(spd);
        gridPane.add(spd, 0, 1);

        Node header = viewsView.createMonthHeader(layout);
        StackPane headerPane = new StackPane(header);
        headerPane.getStyleClass().add("month-header-label");
        StackPane.setAlignment(header, Pos.CENTER);
        // Binding managed to visible takes the hidden header out of layout, so its grid row
        // collapses instead of leaving a gap.
        headerPane.managedProperty().bind(headerPane.visibleProperty());

        // Header visibility follows the agendaheader setting, shown by default.
        headerPane.visibleProperty().bind(PropertyUtils.createBooleanProperty("agendaheader", true, false));
        gridPane.add(headerPane, 1, 0);
        gridPane.add(viewsView, 1, 1);
        GridPane.setHgrow(headerPane, Priority.ALWAYS);
        GridPane.setHgrow(viewsView, Priority.ALWAYS);
        GridPane.setVgrow(viewsView, Priority.ALWAYS);
        GridPane.setVgrow(spd, Priority.ALWAYS);

        // Clearing first lets buildLayout run again without stacking a second grid on the first.
        anchorPane.getChildren().clear();
        anchorPane.getChildren().add(gridPane);
        AnchorPane.setLeftAnchor(gridPane, 0.0);
        AnchorPane.setTopAnchor(gridPane, 0.0);
        AnchorPane.setRightAnchor(gridPane, 0.0);
        AnchorPane.setBottomAnchor(gridPane, 0.0);

        viewsView.vvalueProperty().addListener(new WeakChangeListener(scrollListener));
    }

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/anchorpane.fxml";
    }

    @Override
    public void reloadData(CalendarItem2... items) {
        viewsView.reloadData(items);
    }

    @Override
    public void modifyStartDateOfNewEvent(CalendarEventDraft cef) {
        super.modifyStartDateOfNewEvent(cef);

        // The draft goes to the centred day, or to the start of today when no day is centred.
        Date displayed = viewsView.getCenteredDate();
        if (displayed == null) {
            displayed = calendarData.getDayStart(calendarData.getToday());
        }
        if (cef.start != null && cef.end != null) {
            // With both ends set, the time of day is kept on the displayed day and the length
            // preserved: a 09:00 to 10:30 draft on centred day D becomes D 09:00 to D 10:30.
            long duration = cef.end.getTime() - cef.start.getTime();

            cef.setStart(calendarData.combineDateAndTime(displayed, cef.start));
            cef.setEnd(new Date(cef.start.getTime() + duration)); // keep the duration
        } else {
            // Without a full range the draft starts at the displayed day and lasts
            // editdefaultduration minutes; the default of 60 gives 3,600,000 ms, one hour.
            cef.start = displayed;
            cef.end = new Date(cef.start.getTime() + 60L * 1000 * PropertyUtils.getIntegerProperty("editdefaultduration", 60));
            cef.useDefaultDuration = true;
        }

    }

    @Override
    public void multiselect(SimpleEvent event) {
        multiselect(event, calendarData, viewsView);
    }

    /**
     * Shared with AgendaViewCompact. An empty selection leaves nothing changed; otherwise every
     * item between the first selected item and the event, both ends included, is added unless it
     * is already selected, so repeated calls add no duplicates.
     */
    public static void multiselect(SimpleEvent event, CalendarData cd, AgendaViewsView viewsView) {
        // range or add
        if (cd.selectedItems.size() > 0) {
            List<CalendarItem> range = viewsView.getItemsBetween(cd.selectedItems.get(0), event);
            for (CalendarItem calendarItem : range) {// include start and end elements
                if (!cd.isSelected(calendarItem)) {
                    cd.addToSelection(calendarItem); // add to selected elements
                }
            }
        }
    }

    @Override
    public void prevNextDay(ObjectProperty<Date> date, CalendarView.Direction direction) {
        super.prevNextDay(date, direction);
        // After the date moves, the list is scrolled so that the new date comes into view.
        viewsView.forceScrollToDate(date.getValue());
    }

    @Override
    public List<Date> getVisibleDays() {
        List<Date> visibleDays = new ArrayList<>();

        // Days cut off at an edge still count, and they are listed in the order
        // getPartiallyVisibleViews returns them.
        for (AgendaViewsSubViewSingleDay day : viewsView.getPartiallyVisibleViews()) {
            visibleDays.add(day.getStartDate());
        }

        return visibleDays;
    }
}
