/*
 * Builds the compact agenda module: a horizontal box holding a single-day agenda list that skips
 * calendars whose keys are in a hidden set. That set comes from the module's JSON settings string,
 * or is loaded from the global agendafiltercalendars property when the calendar button is first
 * clicked; until then the global property is read on every request. getSettingsString writes the
 * set back as JSON with sorted keys. Selected-date changes scroll the list, a calendar filter
 * change resets the date to the displayed date, and the listed settings keys trigger a redraw.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.CalendarFilterListener;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.model.db.BaseSettings;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.MultiselectView;
import com.prilelia.desktop.view.modularlayout.ModuleContent;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PopOver;

public class AgendaViewCompact extends DefaultCalendarView implements ModuleContent, MultiselectView {

    /**
     * Kept as a field so the view holds a reference to the redraw listener it registers in the
     * constructor.
     */
    private final Redrawable settingsListener = new AgendaCompactRedrawListener(this);

    public AnchorPane anchorPane;
    private final AgendaViewsView viewsView;
    /**
     * Strong reference for the WeakChangeListener added in the constructor; without it the
     * listener could be collected and date changes would no longer scroll the list.
     */
    private final ChangeListener<Date> dateListener;
    private final CalendarFilterListener calendarFilterListener;

    private BaseSettings baseSettings;
    ViewContext layout;

    /**
     * Keys of calendars to hide; the list uses this set only once settingsLoaded is true.
     */
    final Set<Integer> hiddenCalendarPks = new HashSet<>();
    /**
     * True once a settings string was given, even a blank one, or after the first click on the
     * calendar button.
     */
    private boolean settingsLoaded;

    public AgendaViewCompact(CalendarData cd, ObjectProperty<Date> date, CalendarActionsManager cam, ResourceBundle bundle, BaseSettings baseSettings, ViewContext layout, String settingsString) {
        super(bundle, cd);
        this.baseSettings = baseSettings;
        this.layout = layout;

        // Loaded before the list is built, so the hidden set is ready when the list first asks for
        // it.
        loadSettings(settingsString);

        baseSettings.setModuleContent(this);

        calendarData = cd;
        calendarActionsManager = cam;
        getStyleClass().add("agenda-view");
        getStyleClass().add("agenda-view-compact");

        HBox content = new HBox();

        // The list reads the hidden keys through getHiddenCalendarPks on each request, so later
        // changes to the set or to settingsLoaded take effect without rebuilding it.
        viewsView = new AgendaViewsView(
                cd,
                10,
                5,
                date,
                cam,
                bundle,
                (calendarData1, calendarActionsManager1, parentPane, bundle1) ->
                        new AgendaViewsSubViewSingleDay(
                                new ViewContext(bundle1, calendarData1, calendarActionsManager1),
                                parentPane,
                                new AgendaCompactDelegate(this, cd, cam, bundle, layout), false),
                this::getHiddenCalendarPks);
        content.getChildren().add(viewsView);
        HBox.setHgrow(viewsView, Priority.ALWAYS);

        // anchorPane must already be set by the time the constructor reaches this line.
        anchorPane.getChildren().add(content);
        AnchorPane.setLeftAnchor(content, 0.0);
        AnchorPane.setTopAnchor(content, 0.0);
        AnchorPane.setRightAnchor(content, 0.0);
        AnchorPane.setBottomAnchor(content, 0.0);

        dateListener = (observable, oldValue, newValue) -> viewsView.scrollToDate(newValue);
        // Wrapped weakly so the actions manager's property does not keep this view reachable.
        cam.selectedDateProperty().addListener(new WeakChangeListener<>(dateListener));

        // On a calendar filter change the date property is reset to the displayed date from
        // CalendarData.
        calendarFilterListener = () -> date.set(cd.getDisplayedDate());
        cam.getCalendarFilterListeners().add(calendarFilterListener);

        PropertyUtils.registerRedrawListener(settingsListener, "agendacompactbgbarallday", "agendacompactbgbartimed", "agendacompactshowendtime", "agendastatusicons", "eventsfloatingagendacheckbox", "maintenanceforcetimeformat");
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
    public String getSettingsString() {
        // nothing to save until the settings were loaded or the calendar filter was opened
        if (!settingsLoaded) return null;

        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode node = mapper.createObjectNode();

            ArrayNode hiddenCalendarPks = node.putArray("hiddenCalendarPks");
            // Sorting gives stable output, e.g. keys {7, 3} always serialise as
            // {"hiddenCalendarPks":[3,7]}.
            List<Integer> sorted = new ArrayList<>(this.hiddenCalendarPks);
            Collections.sort(sorted);
            for (Integer calendarPk : sorted) {
                hiddenCalendarPks.add(calendarPk);
            }

            return mapper.writeValueAsString(node);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getNodeName(ViewContext layout) {
        return layout.bundle.getString("agendaview");
    }

    @Override
    public BaseSettings getBaseSettings() {
        return baseSettings;
    }

    public Button createCalendarSelectionButton() {
        final Button button = new Button(layout.bundle.getString("calendars"));
        button.setOnAction(event -> {
            // Only the first click loads the global set; later clicks keep the set as it has been
            // edited since.
            if (!settingsLoaded) {
                // load lazily the first time the button gets clicked to get the settings
                hiddenCalendarPks.clear();
                hiddenCalendarPks.addAll(PropertyUtils.getIntegerSetProperty("agendafiltercalendars", ""));
                settingsLoaded = true;
            }

            Bounds bounds = button.localToScreen(button.getBoundsInLocal());
            // localToScreen gives null when the button is not in a shown window, and then no
            // popover opens.
            if (null == bounds) return;

            // The popover anchors below the middle of the button: min x 100, width 80 and max y 40
            // give (140, 40).
            final double x = bounds.getMinX() + bounds.getWidth() / 2;
            final double y = bounds.getMaxY();

            AgendaCompactSelectionListener listener = new AgendaCompactSelectionListener(this);

            CalendarData cd = layout.settings;

            // Only calendars that CalendarData reports as visible are offered, and the selection
            // listener is given this view.
            final CheckComboBox calendarFilter = Utils.createCalendarCheckBox(cd.getVisibleCalendars(false), listener, true);
            calendarFilter.setPrefWidth(280);

            VBox root = new VBox(calendarFilter);
            root.setPadding(new Insets(8));
            root.setPrefWidth(300);
            PopOver popover = DialogUtils.createPopOver();
            popover.setContentNode(root);

            // Showing is deferred and skipped if the view has left its window by then, since the
            // popover is shown relative to this view.
            Platform.runLater(() -> {
                if (this.getScene() == null || this.getScene().getWindow() == null) {
                    return;
                }

                popover.show(this, x, y);
            });
        });
        return button;
    }

    @Override
    public void multiselect(SimpleEvent event) {
        AgendaView.multiselect(event, calendarData, viewsView);
    }

    private void loadSettings(String s) {
        // Null means no module settings, while a blank string still counts as loaded with nothing
        // hidden.
        settingsLoaded = s != null;
        if (s == null || s.trim().isEmpty()) return;

        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(s);

            JsonNode hiddenCalendarPksS = node.get("hiddenCalendarPks");
            if (hiddenCalendarPksS != null && hiddenCalendarPksS.isArray()) {
                for (JsonNode n : hiddenCalendarPksS) {
                    // Non-integer entries are skipped, so [3, "x", 7] yields {3, 7}.
                    if (n.isInt()) {
                        hiddenCalendarPks.add(n.getIntValue());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Set<Integer> getHiddenCalendarPks() {
        // Returns the live set, so the list sees later edits to it.
        if (settingsLoaded) return hiddenCalendarPks;

        // until the own settings are loaded, the global filter setting is used
        return PropertyUtils.getIntegerSetProperty("agendafiltercalendars", "");
    }
}
