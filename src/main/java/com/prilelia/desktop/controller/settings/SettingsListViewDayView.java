/*
 * Builds the settings panel for the day and multi-day views as a column of rows, each bound to a
 * named preference key with a default value. The constructor does all the work, adding rows one
 * after another through the inherited paneRows and grouping them under an events header and bold
 * headers for the day view, the reminder days, and the timeline. The only live link between rows
 * is a redraw listener on "landdays" that shows or hides the skip-weekends option. Task options
 * are added only when the task manager reports a visible account at construction time.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.StringFormatter;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.BooleanPreference;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SettingsListViewDayView extends BasePaneRowsVBox {

    /**
     * The same lambda instance is run once and then registered, so the constructor leaves the
     * initial state and the later updates to one piece of logic.
     */
    private final Redrawable redrawable;

    /**
     * The view context must supply both the resource bundle for labels and the settings that give
     * access to the task manager.
     */
    public SettingsListViewDayView(ViewContext viewContext) {
        super(viewContext.bundle);

        ResourceBundle bundle = viewContext.bundle;

        this.paneRows.addSectionHeader(bundle.getString("events"));

        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("fixedcolsforeachcalendar"), "dayfixedcols", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("fixedcolsforeachcalendarallday"), "dayfixedcolsallday", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("fixedcolsuseshortnames"), "dayfixedcolsshortnames", false), null, 0);

        // The five day counts are stored as an integer under "landdays", with 7 as the default;
        // the visibility rule below reads the same key and the same default, so both agree on the
        // starting value.
        this.paneRows.addNodeAt(Utils.createIntChoiceRow(bundle.getString("days"), Arrays.asList(new String[]{"3", "5", "7", "14", "21"}), "landdays", 7), null, 0);

        // The checkbox is wrapped in its own VBox so that one container can be hidden or shown as
        // a whole.
        VBox landdayskipweekends = new VBox(5f);
        landdayskipweekends.getChildren().add(Utils.createCheckBox(bundle.getString("skipweekends"), "landscapedayskipweekends", false));
        this.paneRows.addNodeAt(landdayskipweekends, null, 0);

        // "Skip weekends" is only offered when 5 days are shown
        redrawable = () -> DialogUtils.setVisibleManaged(landdayskipweekends, PropertyUtils.getIntegerProperty("landdays", 7) == 5);
        // Registering alone would only react to later changes, so the rule is run once here to
        // match the stored value. With the default of 7 the row starts hidden; choosing 5 fires
        // the listener and shows it, and choosing 14 hides it again.
        redrawable.redraw();
        PropertyUtils.registerRedrawListener(redrawable, new String[]{"landdays"});

        this.paneRows.addCheckBoxWithSubItems(bundle.getString("weekviewstartfixedweekday"), new BooleanPreference("weekstartmonday", true), bp -> {

            // DateFormatSymbols.getWeekdays returns an eight-element array indexed by the Calendar
            // day constants, with an unused slot at index 0.
            String[] wdays = new SimpleDateFormat().getDateFormatSymbols().getWeekdays();

            // subList(1, 8) drops the unused first slot and leaves the seven weekday names in the
            // default locale's language, starting with Sunday.
            bp.addNodeAt(Utils.createChoiceRow(bundle.getString("firstdayweek"), Arrays.asList(wdays).subList(1, 8), "weekstartday", 1), null, 0);

        }, null);

        // Both the start and end rows default to "00:00".
        this.paneRows.addNodeAt(Utils.createTimeChoiceRow(bundle.getString("day_start"), "dayviewstart", "00:00"), null, 0);
        this.paneRows.addNodeAt(Utils.createTimeChoiceRow(bundle.getString("day_end"), "dayviewend", "00:00"), null, 0);

        this.paneRows.addNodeAt(Utils.createColorRow(bundle.getString("fontcolorevent"), "colordaytext", -1), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("weeknr"), "dayweeknr", false), null, 0);
        this.paneRows.addNodeAt(Utils.createFontRow(bundle.getString("font_day_header"), "dayheaderfont", "13:0", bundle), null, 0);
        this.paneRows.addNodeAt(Utils.createFontRow(bundle.getString("entryfont"), "dayeventfont", "13:0", bundle), null, 0);
        this.paneRows.addNodeAt(Utils.createFontRow(bundle.getString("font_allday"), "dayalldayfont", "13:0", bundle), null, 0);
        this.paneRows.addNodeAt(Utils.createColorRow(bundle.getString("fontcolor") + ": " + bundle.getString("today"), "colordaydatetoday", PropertyUtils.googleBlueColor), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("backgroundbarforalldayevents"), "daybackgroundalldayeventsswitch", true), null, 0);

        // The work-time start and end, and the two non-work background colors, sit under the
        // "dayworktime" checkbox, which defaults to off.
        this.paneRows.addCheckBoxWithSubItems(bundle.getString("display_worktime"), new BooleanPreference("dayworktime", false), bp -> {

            bp.addNodeAt(Utils.createEditableTimeRow(bundle.getString("worktime_start"), "dayworkstart", "08:00"), null, 0);
            bp.addNodeAt(Utils.createEditableTimeRow(bundle.getString("worktime_end"), "dayworkend", "18:00"), null, 0);
            bp.addNodeAt(Utils.createColorRow(bundle.getString("backgroundnonwork"), "colorworkweekday", PropertyUtils.getDefaultNonWorkColor()), null, 0);
            bp.addNodeAt(Utils.createColorRow(bundle.getString("backgroundnonworktoday"), "colorworktoday", PropertyUtils.getDefaultNonWorkTodayColor()), null, 0);

        }, null);

        this.paneRows.addNodeAt(Utils.createChoiceRow(bundle.getString("timeformat"), DialogUtils.getTimeFormatOptions(bundle), "dayhours", 12), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("agenda_fadepastevents"), "dayfadepastevents", false), null, 0);

        // The drag-and-drop interval and the divider-line interval share the same five minute
        // labels, built by reusing the "reminderMinutes" pattern. They differ in their keys and in
        // the third argument passed to createChoiceRowWithOffset.
        this.paneRows.addNodeAt(Utils.createChoiceRowWithOffset(bundle.getString("minuteintervaldragdrop"),
                Utils.listOf(new String[]{
                StringFormatter.format(bundle.getString("reminderMinutes"), 5),
                StringFormatter.format(bundle.getString("reminderMinutes"), 10),
                StringFormatter.format(bundle.getString("reminderMinutes"), 15),
                StringFormatter.format(bundle.getString("reminderMinutes"), 30),
                StringFormatter.format(bundle.getString("reminderMinutes"), 60)}),
                "minuteintervaldragdrop", 1, 2), null, 0);
        this.paneRows.addNodeAt(Utils.createChoiceRowWithOffset(bundle.getString("dividerlines"),
                Utils.listOf(new String[]{
                        StringFormatter.format(bundle.getString("reminderMinutes"), 5),
                        StringFormatter.format(bundle.getString("reminderMinutes"), 10),
                        StringFormatter.format(bundle.getString("reminderMinutes"), 15),
                        StringFormatter.format(bundle.getString("reminderMinutes"), 30),
                        StringFormatter.format(bundle.getString("reminderMinutes"), 60)}),
                "minuteintervallines", 2, 2), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("dragscrollborder"), "daydragscrollborder", true), null, 0);

        // The calendar filter stores its selection under "dayfiltercalendars" and receives the
        // whole view context, not only the bundle.
        this.paneRows.addNodeAt(new Utils.CalendarFilterNode(bundle, viewContext, "dayfiltercalendars"), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showstatusicons"), "dayshowstatusicons", true), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showeventdetailsonhover"), "dayeventhovertooltip", false), null, 0);

        this.paneRows.addBoldHeader(bundle.getString("dayview"));
        this.paneRows.addNodeAt(Utils.createFontRow(bundle.getString("datefont"), "daydatefont", "30:0", bundle), null, 0);
        this.paneRows.addNodeAt(Utils.createFontRow(bundle.getString("weekdayname"), "dayweekdayfont", "20:0", bundle), null, 0);

        // The check runs once, so an account that becomes visible after the panel is built adds no
        // task rows until the panel is created again.
        if (viewContext.settings.getTaskManager().hasVisibleAccount()) {
            this.paneRows.addCheckBoxWithSubItems(bundle.getString("showtasks"), new BooleanPreference("tasksdisplayday", true), bp -> {
                bp.addNodeAt(Utils.createCheckBox(bundle.getString("showwithoutduedate"), "tasksdaywithoutduedate", false), null, 0);

            }, null);
        }

        // The header text for this section comes from Utils, not straight from a bundle key like
        // the other headers.
        String reminderDaysText = Utils.getReminderDaysText(bundle);
        this.paneRows.addBoldHeader(reminderDaysText);
        this.paneRows.addNodeAt(Utils.createFontRow(bundle.getString("datefont"), "weekheadline", "14:0", bundle), null, 0);
        this.paneRows.addNodeAt(Utils.createFontRow(bundle.getString("weekdayname"), "weekheadlineweekday", "16:0", bundle), null, 0);

        // Same visibility check as above, but these rows write the separate
        // "tasksdisplaylandscape" and "taskslanddaywithoutduedate" keys, so this section's task
        // settings are independent of the day view section's.
        if (viewContext.settings.getTaskManager().hasVisibleAccount()) {
            this.paneRows.addCheckBoxWithSubItems(bundle.getString("showtasks"), new BooleanPreference("tasksdisplaylandscape", true), bp -> {
                bp.addNodeAt(Utils.createCheckBox(bundle.getString("showwithoutduedate"), "taskslanddaywithoutduedate", false), null, 0);

            }, null);
        }

        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showlocation"), "daylocation", true), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showdescription"), "daydescription", true), null, 0);

        // Here the sub-items are supplied by a VerticalLinesHandler built with this panel and the
        // bundle, in place of an inline lambda.
        this.paneRows.addCheckBoxWithSubItems(bundle.getString("verticallines"), new BooleanPreference("dayverlin", false), new VerticalLinesHandler(this, bundle), null);

        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("overlapevents"), "landscapedayoverlapevents", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("borderaroundevents"), "dayborderevents", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("automaticallyresizealldayarea"), "dayresallarea", false), null, 0);

        this.paneRows.addBoldHeader(bundle.getString("timeline"));
        this.paneRows.addNodeAt(Utils.createFontRow(bundle.getString("font"), "daytimelinefontflexible", "12:0", bundle), null, 0);
        this.paneRows.addNodeAt(Utils.createColorRow(bundle.getString("color"), "colortimelinefont", 0xffa9a9a9), null, 0);
        // The slider runs from 0 to 600 and starts at the stored "dayhourheight", or 60 when
        // nothing is stored.
        Slider heightSlider = new Slider(0, 600, PropertyUtils.getIntegerProperty("dayhourheight", 60));
        // Each change is written at once, including intermediate values while dragging, and
        // intValue truncates the double, so 60.7 is stored as 60.
        heightSlider.valueProperty().addListener((observableValue, number, t1) -> PropertyUtils.setIntProperty("dayhourheight", t1.intValue()));
        heightSlider.setPrefWidth(300);
        // The label and slider share one HBox, so they appear as a single row in the panel.
        this.paneRows.addNodeAt(new HBox(new Label(bundle.getString("hourheight")), heightSlider), null, 0);
    }
}
