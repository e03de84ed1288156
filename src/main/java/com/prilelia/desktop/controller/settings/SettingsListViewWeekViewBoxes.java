/*
 * Builds the settings pane for the week view, where each row ties one on/off, font, colour or
 * choice control to a stored preference key with a default. Parent toggles carry nested rows
 * through callbacks on addCheckBoxWithSubItems, and the location toggle nests a second level. The
 * two colour rows with callbacks also push the stored colour into pickers held by the view
 * context's actions manager. The last section, under the popup header, repeats the description
 * options under separate keys, so the popup and the week view can be styled independently.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.foundation.Utils.CalendarFilterNode;
import com.prilelia.desktop.persistency.BooleanPreference;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ResourceBundle;

/**
 * Holds no state of its own; everything is built in the constructor and lives in the inherited
 * paneRows.
 */
public class SettingsListViewWeekViewBoxes extends BasePaneRowsVBox {
    /**
     * Needs a ViewContext with its bundle set, because every label is looked up with
     * bundle.getString and a missing key fails at construction.
     */
    public SettingsListViewWeekViewBoxes(ViewContext viewContext) {
        super(viewContext.bundle);
        final ResourceBundle bundle = viewContext.bundle;

        // The entry font is stored under "weekfont" with the default "13:0"; the location and
        // description font rows below fall back to this key.
        paneRows.addNodeAt(Utils.createFontRow(bundle.getString("entryfont"), "weekfont", "13:0", bundle), null, 0);

        // Both callback slots are filled here, so this toggle carries two groups of nested rows:
        // two check boxes and a week count from 1 to 10 that starts at 1.
        paneRows.addCheckBoxWithSubItems(bundle.getString("weekview_twocolumns"), new BooleanPreference("weektwocols", true), paneBoxes1 -> {
            paneBoxes1.addNodeAt(Utils.createCheckBox(bundle.getString("verticalscrollable"), "weekverticalscrollable", false), null, 0);
            paneBoxes1.addNodeAt(Utils.createCheckBox(bundle.getString("weekview_rotate"), "weekrotate", true), null, 0);
        }, paneBoxes -> {
            paneBoxes.addNodeAt(Utils.createNumericChoiceRow(bundle.getString("numberofweeks"), "weekcolnumweeks",
                    1, 1, 10), null, 0);
        });

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("weeknr"), "weekweeknr", false), null, 0);

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("dayofyearnr"), "weekdayyear", false), null, 0);

        // The same "calendarcolorfortext" label is used for all-day and timed events, but the keys
        // differ ("weekswcalcoltxtallday" against "weekswcalcoltxt"), so the two settings stay
        // separate.
        paneRows.addCheckBoxWithSubItems(bundle.getString("backgroundbarforalldayevents"), new BooleanPreference("weekbackgroundalldayeventsswitch", true), null, paneBoxes1 -> {
            paneBoxes1.addNodeAt(Utils.createCheckBox(bundle.getString("calendarcolorfortext"), "weekswcalcoltxtallday", true), null, 0);
        });

        paneRows.addCheckBoxWithSubItems(bundle.getString("backgroundbarfortimedevents"), new BooleanPreference("weekbackgroundtimedeventsswitch", false), null, paneBoxes1 -> {
            paneBoxes1.addNodeAt(Utils.createCheckBox(bundle.getString("calendarcolorfortext"), "weekswcalcoltxt", true), null, 0);
        });

        paneRows.addCheckBoxWithSubItems(bundle.getString("dividerlinesbetween"), new BooleanPreference("weeksdivlines", false), paneBoxes3 -> {
            paneBoxes3.addNodeAt(Utils.createColorRow(bundle.getString("color"), "weekcolalldaydivcolor", 0xFF444444), null, 0);
        }, null);

        paneRows.addNodeAt(Utils.createColorRow(bundle.getString("fontcolorevent"), "weekcoltext", -1), null, 0);

        // The callback reads "colordateweektoday" back with the same default as the row,
        // 0xffFF0000. That way, when nothing is stored yet, the toolbar picker shows the same
        // colour as this row.
        paneRows.addNodeAt(Utils.createColorRowWithCallback(bundle.getString("agenda_currentday_highlight"), "colordateweektoday", 0xffFF0000, () -> {
            viewContext.actionsManager.getTodayColorPicker().setValue(DialogUtils.toColor(PropertyUtils.getIntegerProperty("colordateweektoday", 0xffFF0000)));
        }), null, 0);

        // As above, and both the row and the read-back use PropertyUtils.getDefaultTextColor() as
        // the default, so the two agree when the key is unset.
        paneRows.addNodeAt(Utils.createColorRowWithCallback(bundle.getString("datecolor"), "weekcolorheadline", PropertyUtils.getDefaultTextColor(), () -> {
            viewContext.actionsManager.getDateColorPicker().setValue(DialogUtils.toColor(PropertyUtils.getIntegerProperty("weekcolorheadline", PropertyUtils.getDefaultTextColor())));
        }), null, 0);


        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("backgroundwholebox"), "weekbgbox", false), null, 0);

        paneRows.addNodeAt(Utils.createChoiceRow(bundle.getString("timeformat"), DialogUtils.getTimeFormatOptions(bundle), "weekhours", 0), null, 0);

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("wraplines"), "weekwraplines", false), null, 0);

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("weekview_current"), "weekcurrentday", false), null, 0);

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("weekview_fullwidthtop"), "weekcurrentdaytwocoltop", false), null, 0);

        paneRows.addCheckBoxWithSubItems(bundle.getString("showlocation"), new BooleanPreference("weekappendlocation", false), paneBoxes4 -> {
            // Nesting two levels deep means the font and colour for a location on its own line sit
            // under the "separate line" toggle, which itself sits under "show location".
            paneBoxes4.addCheckBoxWithSubItems(bundle.getString("separateline"), new BooleanPreference("weekappendlocationsepline", false), paneBoxes5 -> {
                // The default font is read from "weekfont" once, when the pane is built, falling
                // back to "13:0". A later change to the entry font is not picked up until the pane
                // is rebuilt.
                paneBoxes5.addNodeAt(Utils.createFontRow(bundle.getString("font"), "weeklocfont", PropertyUtils.getPropertyOrDefault("weekfont", "13:0"), bundle), null, 0);
                paneBoxes5.addNodeAt(Utils.createColorRow(bundle.getString("color"), "weekloccol", 0), null, 0);
            }, null);
        }, null);

        paneRows.addCheckBoxWithSubItems(bundle.getString("showdescription"), new BooleanPreference("weekshowdescription", false), paneBoxes4 -> {
            paneBoxes4.addNodeAt(Utils.createFontRow(bundle.getString("font"), "weekdescfont", PropertyUtils.getPropertyOrDefault("weekfont", "13:0"), bundle), null, 0);
            paneBoxes4.addNodeAt(Utils.createColorRow(bundle.getString("color"), "weekdesccol", 0), null, 0);
        }, null);

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showeventdetailsonhover"), "weekeventhovertooltip", false), null, 0);

        paneRows.addCheckBoxWithSubItems(bundle.getString("showtasks"), new BooleanPreference("tasksdisplayweek", true), paneBoxes4 -> {
            paneBoxes4.addNodeAt(Utils.createCheckBox(bundle.getString("showwithoutduedate"), "tasksweekwithoutduedate", false), null, 0);
        }, null);

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("alldaybelowtimedevents"), "weekalldaybelowtimed", false), null, 0);


        // The row receives six labels in this order, together with the key
        // "weekopendoubleclickview" and the default 0.
        paneRows.addNodeAt(Utils.createChoiceRow(bundle.getString("doubleclick"), Utils.listOf(bundle.getString("dayview"),
                        bundle.getString("monthview"), bundle.getString("agendaview"), bundle.getString("tasks"), bundle.getString("donothing"), bundle.getString("newevent")),
                "weekopendoubleclickview", 0), null, 0);

        // Which calendars the week view shows is kept under "weekfiltercalendars".
        paneRows.addNodeAt(new CalendarFilterNode(bundle, viewContext, "weekfiltercalendars"), null, 0);

        paneRows.addBoldHeader(bundle.getString("popupwindow"));

        // Uses the same labels as the in-view description rows, but with popup keys
        // ("weekswpopdesc", "weekpopupdescfont", "weekpopupdesccol").
        paneRows.addCheckBoxWithSubItems(bundle.getString("showdescription"), new BooleanPreference("weekswpopdesc", false), paneBoxes4 -> {
            paneBoxes4.addNodeAt(Utils.createFontRow(bundle.getString("font"), "weekpopupdescfont", PropertyUtils.getPropertyOrDefault("weekfont", "13:0"), bundle), null, 0);
            paneBoxes4.addNodeAt(Utils.createColorRow(bundle.getString("color"), "weekpopupdesccol", 0), null, 0);
        }, null);

    }
}
