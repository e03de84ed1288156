/*
 * Builds the month-view settings page as a vertical stack of rows, most of them tied to a named
 * preference key with a default value. The constructor runs top to bottom and appends section
 * headers, checkboxes, font, color and choice rows to the inherited paneRows in display order.
 * Sub-item groups receive their nested rows through lambdas that add to the sub-container rather
 * than to paneRows. One row's visibility depends on two other preferences, two color rows push
 * their new value into viewContext.actionsManager, and the tasks section appears only when the
 * task manager reports a visible account.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.BooleanPreference;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

/**
 * Holds no fields of its own; the whole page is built once in the constructor and lives in the
 * paneRows container from BasePaneRowsVBox.
 */
public class SettingsListViewMonthView extends BasePaneRowsVBox {

    public SettingsListViewMonthView(ViewContext viewContext) {
        //region #Init
        super(viewContext.bundle);
        // The sub-item lambdas below capture this local, which they can do because it is
        // effectively final.
        final ResourceBundle bundle = viewContext.bundle;
        //endregion

        //region Events Section
        paneRows.addSectionHeader(bundle.getString("events"));

        // Vertical scrolling defaults to on, and its group gets a MonthRowsSubItemPreparer built
        // from this view and the bundle. The lambda puts the hide-other-days checkbox inside that
        // group rather than at the top level.
        this.paneRows.addSettingSubItem(bundle.getString("verticalscrollable"),
                new BooleanPreference("monthverticalscrollable", true), new MonthRowsSubItemPreparer(this, bundle),
                (s) -> {
                    CheckBox monthHideOtherDaysBox = Utils.createCheckBox(bundle.getString("monthhideotherdays"), "monthhideotherdays", false);
                    s.addNodeAt(monthHideOtherDaysBox, null, 0);
                }
        );

        // The key monthheadername and its default false are read again by the next row's
        // visibility binding, so a change here has to be matched there.
        CheckBox monthHeaderNameBox = Utils.createCheckBox(bundle.getString("showmonthnameheader"), "monthheadername", false);
        paneRows.addNodeAt(monthHeaderNameBox, null, 0);

        CheckBox monthHeaderOnFirstBox = Utils.createCheckBox(bundle.getString("showmonthheaderonfirst"), "monthheaderonfirst", true);
        // The row shows only when the month name header is on and vertical scrolling is off. With
        // the defaults (monthheadername false, monthverticalscrollable true) this gives false AND
        // NOT true = false, so the row starts hidden. The defaults passed to createBooleanProperty
        // match the ones used where those two preferences are created above, which keeps the
        // initial visibility in line with what those controls show.
        monthHeaderOnFirstBox.visibleProperty().bind(  PropertyUtils.createBooleanProperty("monthheadername", false, false)
                        .and(PropertyUtils.createBooleanProperty("monthverticalscrollable", true, false).not()) );
        // In JavaFX a parent does not lay out an unmanaged node, so binding managed to visible
        // makes the hidden row collapse instead of leaving an empty gap.
        monthHeaderOnFirstBox.managedProperty().bind(monthHeaderOnFirstBox.visibleProperty());
        paneRows.addNodeAt(monthHeaderOnFirstBox, null, 0);

        HBox monthHeaderFontBox = Utils.createFontRow(bundle.getString("monthheaderfont"), "monthheaderfont", "24:0", bundle);
        paneRows.addNodeAt(monthHeaderFontBox, null, 0);

        HBox monthFontDateBox = Utils.createFontRow(bundle.getString("datefont"), "monthdatefont", "16:0", bundle);
        paneRows.addNodeAt(monthFontDateBox, null, 0);

        HBox monthFontWeekdaysBox = Utils.createFontRow(bundle.getString("weekdays"), "monthweekdayfont", "11:0", bundle);
        paneRows.addNodeAt(monthFontWeekdaysBox, null, 0);

        CheckBox monthweeknrBox = Utils.createCheckBox(bundle.getString("weeknr"), "monthweeknr", false);
        paneRows.addNodeAt(monthweeknrBox, null, 0);

        CheckBox monthdayyearBox = Utils.createCheckBox(bundle.getString("dayofyearnr"), "monthdayyear", false);
        paneRows.addNodeAt(monthdayyearBox, null, 0);

        CheckBox monthweekdayeachdayBox = Utils.createCheckBox(bundle.getString("weekdaynamesoneachday"), "monthweekdayeachday", false);
        paneRows.addNodeAt(monthweekdayeachdayBox, null, 0);

        HBox monthEntryFontBox = Utils.createFontRow(bundle.getString("entryfont"), "monthfont", "13:0", bundle);
        paneRows.addNodeAt(monthEntryFontBox, null, 0);

        // Choices come from DialogUtils.getTimeFormatOptions, and 0 is the default choice stored
        // under monthhours.
        Node monthTimeFormatBox = Utils.createChoiceRow(bundle.getString("timeformat"), DialogUtils.getTimeFormatOptions(bundle), "monthhours", 0);
        paneRows.addNodeAt(monthTimeFormatBox, null, 0);

        CheckBox monthwidgetBannerBox = Utils.createCheckBox(bundle.getString("multidaybanner"), "monthwidgetbanner", true);
        paneRows.addNodeAt(monthwidgetBannerBox, null, 0);

        // The all-day background bar defaults to on, while the timed-event bar below defaults to
        // off. Each group nests its own calendar-color-for-text checkbox under a separate key
        // (monthswcalcoltxtallday here, monthswcalcoltxt below), so the two are stored
        // independently.
        this.paneRows.addSettingSubItem(bundle.getString("backgroundbarforalldayevents"),
                new BooleanPreference("monthbackgroundalldayeventsswitch", true), null,
                (s) -> {
                    CheckBox calendarcolorBox = Utils.createCheckBox(bundle.getString("calendarcolorfortext"), "monthswcalcoltxtallday", true);
                    s.addNodeAt(calendarcolorBox, null, 0);
                }
        );

        this.paneRows.addSettingSubItem(bundle.getString("backgroundbarfortimedevents"),
                new BooleanPreference("monthbackgroundtimedeventsswitch", false),
                null,
                (s) -> {
                    CheckBox calendarcolorBox = Utils.createCheckBox(bundle.getString("calendarcolorfortext"), "monthswcalcoltxt", true);
                    s.addNodeAt(calendarcolorBox, null, 0);
                });

        HBox monthHeaderBgBox = Utils.createColorRow(bundle.getString("headercolor"), "monthheaderbg", -16777216);
        paneRows.addNodeAt(monthHeaderBgBox, null, 0);

        HBox monthFontColorBox = Utils.createColorRow(bundle.getString("fontcolorevent"), "monthcoltext", -1);
        paneRows.addNodeAt(monthFontColorBox, null, 0);

        // After a change, the callback reads colordatemonthtoday back with the same default of
        // -65536, converts it with DialogUtils.toColor and sets currentDayColorProperty. Other
        // parts of the app can then see the new highlight without re-reading preferences. If this
        // default ever differs from the row's default, an unset value would resolve differently in
        // the two places.
        HBox monthColorCurrentDayBox = Utils.createColorRowWithCallback(bundle.getString("agenda_currentday_highlight"), "colordatemonthtoday", -65536, () -> viewContext.actionsManager.currentDayColorProperty().setValue(DialogUtils.toColor(PropertyUtils.getIntegerProperty("colordatemonthtoday", -65536))));
        paneRows.addNodeAt(monthColorCurrentDayBox, null, 0);

        // Works like the row above, but for monthcolordate. Here both the row and the read-back
        // use PropertyUtils.getBlackColor() as the default, and the result is pushed into
        // monthDateColorProperty.
        HBox monthColdateBox = Utils.createColorRowWithCallback(bundle.getString("datecolor"), "monthcolordate", PropertyUtils.getBlackColor(), () -> viewContext.actionsManager.monthDateColorProperty().setValue(DialogUtils.toColor(PropertyUtils.getIntegerProperty("monthcolordate", PropertyUtils.getBlackColor()))));
        paneRows.addNodeAt(monthColdateBox, null, 0);

        HBox monthheaderdivcolBox = Utils.createColorRow(bundle.getString("monthseparatorline"), "monthheaderdivcol", -7829368);
        paneRows.addNodeAt(monthheaderdivcolBox, null, 0);

        HBox colorbackgroundselectedBox = Utils.createColorRow(bundle.getString("backgroundselected"), "colorbackgroundselected", PropertyUtils.lightBlueColor);
        paneRows.addNodeAt(colorbackgroundselectedBox, null, 0);

        CheckBox monthfadepastBox = Utils.createCheckBox(bundle.getString("agenda_fadepastevents"), "monthfadepastevents", false);
        paneRows.addNodeAt(monthfadepastBox, null, 0);

        // Line wrapping defaults to off. Its two nested checkboxes, for all-day and timed events,
        // each default to on, so they take effect as soon as wrapping is switched on.
        this.paneRows.addSettingSubItem(bundle.getString("wraplines"),
                new BooleanPreference("monthwraplines", false),
                (s) -> {
                    CheckBox wrapalldayBox = Utils.createCheckBox(bundle.getString("alldayevents"), "monthwrapallday", true);
                    s.addNodeAt(wrapalldayBox, null, 0);

                    CheckBox wraptimedBox = Utils.createCheckBox(bundle.getString("timedevents"), "monthwraptimed", true);
                    s.addNodeAt(wraptimedBox, null, 0);
                }, null);

        CheckBox monthstatusiconsBox = Utils.createCheckBox(bundle.getString("showstatusicons"), "monthstatusicons", true);
        paneRows.addNodeAt(monthstatusiconsBox, null, 0);

        CheckBox monthappendlocationBox = Utils.createCheckBox(bundle.getString("showlocation"), "monthappendlocation", false);
        paneRows.addNodeAt(monthappendlocationBox, null, 0);

        CheckBox montheventhovertooltipBox = Utils.createCheckBox(bundle.getString("showeventdetailsonhover"), "montheventhovertooltip", false);
        paneRows.addNodeAt(montheventhovertooltipBox, null, 0);

        // The floating month window is off by default. Its nested rows hold the start view opened
        // after a single tap, the background transparency, and whether the window shows only on
        // start.
        this.paneRows.addSettingSubItem(bundle.getString("floatingmonthwindow"),
                new BooleanPreference("monthfloatwindow", false),
                (s) -> {

                    Node monthfloatviewBox = Utils.createStartViewRow(bundle.getString("openaftersingletap"), "monthfloatview", 0, bundle, false);
                    s.addNodeAt(monthfloatviewBox, null, 0);

                    // The label joins two bundle strings as "backgroundtransparency
                    // (rightclicksmallmonthview)". The options are eleven fixed labels from 0 % to
                    // 100 % in steps of 10, with 5 passed as the default.
                    Node monthFloatTranspBox = Utils.createChoiceRow(bundle.getString("backgroundtransparency")
                            + " (" + bundle.getString("rightclicksmallmonthview") + ")",
                            Utils.listOf("0 %",
                                    "10 %",
                                    "20 %",
                                    "30 %",
                                    "40 %",
                                    "50 %",
                                    "60 %",
                                    "70 %",
                                    "80 %",
                                    "90 %",
                                    "100 %"),
                            "monthfloatwindowtransp", 5);
                    s.addNodeAt(monthFloatTranspBox, null, 0);

                    // Nested in the floating-window group, so it is grouped with the
                    // monthfloatwindow switch rather than shown as a top-level row.
                    CheckBox monthonlyonstartBox = Utils.createCheckBox(bundle.getString("floatingmonthwindowmain"), "monthfloatwindowonlyonstart", false);
                    s.addNodeAt(monthonlyonstartBox, null, 0);
                }, null);

        //filter Calendars
        Utils.CalendarFilterNode calendarFilterNode = new Utils.CalendarFilterNode(bundle, viewContext, "monthfiltercalendars");
        // The calendar filter closes the events section and stores its state under
        // monthfiltercalendars.
        paneRows.addNodeAt(calendarFilterNode, null, 0);
        //endregion

        //region Tasks Section
        if (viewContext.settings.getTaskManager().hasVisibleAccount()) {
            // The hasVisibleAccount check runs once while the constructor builds the page. The
            // tasks header and the show-tasks group exist only if an account was visible at that
            // moment.
            paneRows.addSectionHeader(bundle.getString("tasks"));

            this.paneRows.addSettingSubItem(bundle.getString("showtasks"),
                    new BooleanPreference("tasksdisplaymonth", true),
                    (s) -> {
                        CheckBox tasksmonthwithoutduedateBox = Utils.createCheckBox(bundle.getString("showwithoutduedate"), "tasksmonthwithoutduedate", false);
                        s.addNodeAt(tasksmonthwithoutduedateBox, null, 0);
                    }, null);
        }
        //endregion

        //region Other Section
        Node monthopendoubleclickviewBox = Utils.createChoiceRow(bundle.getString("doubleclick"),
                Utils.listOf(bundle.getString("dayview"),
                        bundle.getString("weekview"),
                        bundle.getString("agendaview"),
                        bundle.getString("tasks"),
                        bundle.getString("donothing"),
                        bundle.getString("newevent")),
                "monthopendoubleclickview", 0);
        // The six double-click choices are, in order, day, week, agenda, tasks, do nothing and new
        // event, and 0 is passed as the default.
        paneRows.addNodeAt(monthopendoubleclickviewBox, null, 0);
        //endregion

        //region Small Month View Section
        paneRows.addSectionHeader(bundle.getString("smallmonthview"));
        // Uses the same "24:0" default as the month header font row, but stores it under its own
        // key, smallmonthfontheader.
        HBox monthFontHeaderInDayViewBox = Utils.createFontRow(bundle.getString("headerfont"), "smallmonthfontheader", "24:0", bundle);
        paneRows.addNodeAt(monthFontHeaderInDayViewBox, null, 0);
        //endregion
    }
}
