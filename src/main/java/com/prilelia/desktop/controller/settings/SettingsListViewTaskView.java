/*
 * Builds a settings panel of task preferences as rows in a vertical box, grouped under section
 * headers for tasks, reminders, calendar views, day view, agenda view, edit view and expert
 * settings. Each row comes from a Utils factory that takes a localized label, a preference key
 * string and a default value. The constructor and setProgramSettings both run buildSettingRows,
 * which clears the old rows and then adds every row again in a fixed order. Nothing is built while
 * the view context is null. The two agenda checkboxes tell the shared settings object that data
 * changed whenever they are toggled.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.network.tasks.TaskUtils;
import com.prilelia.desktop.persistency.BooleanPreference;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

public class SettingsListViewTaskView extends BasePaneRowsVBox {

    /**
     * Kept as a field so that each rebuild can look up labels again; the same bundle is also
     * passed to the superclass.
     */
    ResourceBundle resourceBundle;
    /**
     * Gives the default-list selector row its context, and gives the agenda listeners the settings
     * object they notify; while it is null, no rows are built.
     */
    private ViewContext programSettings;

    /**
     * The rows are built during construction, so a null context here leaves the panel empty until
     * setProgramSettings supplies one.
     */
    public SettingsListViewTaskView(final ResourceBundle resourceBundle, final ViewContext programSettings) {
		super(resourceBundle);
        this.resourceBundle = resourceBundle;
        this.programSettings = programSettings;
        buildSettingRows();
    }

    private void buildSettingRows() {
        // This guard comes before clear(), so a null context leaves any rows already present
        // untouched instead of emptying the panel.
        if (this.programSettings == null)
            return;

        // Without this clear, a second build from setProgramSettings would add every header and
        // row a second time.
        this.paneRows.clear();

        this.paneRows.addSectionHeader(this.resourceBundle.getString("tasks"));
        // Unlike the plain checkboxes, this row holds its flag in a BooleanPreference, with
        // default false. A preparer object that receives this view supplies the rows placed under
        // the checkbox.
        this.paneRows.addCheckBoxWithSubItems(this.resourceBundle.getString("overduetasksontoday"),
                new BooleanPreference("tasksoverduetoday", false),
                new OverdueTasksSubItemPreparer(this), null);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("opentaskdateincalendaraftersaving"), "edittaskjumpselday", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("shownumberoftasksinlistheaders"), "tasksdisplaynumberoftasks", true), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("showcollapsedlistsincalendarviews"), "tasksshowcollcal", true), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("showjumptoolbar"), "tasksshowjumptoolbar", false), null, 0);
        this.paneRows.addNodeAt(Utils.createColorRow(this.resourceBundle.getString("fontcoloroverdueforwhitebackground"), "taskscolorfontoverdue", PropertyUtils.redColor), null, 0);
        this.paneRows.addNodeAt(Utils.createColorRow(this.resourceBundle.getString("fontcoloroverdueforcoloredbackground"), "taskscolorfontoverduecolored", -65536), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("markduetaskswithoverduecolor"), "tasksmarkduewithoverduecolor", true), null, 0);

        // Offers two choices, and the default index 0 selects the all-tasks entry.
        this.paneRows.addNodeAt(Utils.createChoiceRow(this.resourceBundle.getString("showtasks"),
                Arrays.asList(this.resourceBundle.getString("alltasks"), this.resourceBundle.getString("tasks_without_due_date")), "tasksviewshowtasks", 0), null, 0);

        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("taskshidecompleted"), "taskshidecompleted", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("taskshidefuture"), "taskshidefuture", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("taskshidecompletedcalendar"), "taskshidecompletedcalendar", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("hideimmediately"), "taskshidecompletedimmediately", false), null, 0);

        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("largetitlefield"), "taskstitlefullscreen", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("displaynotesintasklist"), "tasksshownotestasklist", true), null, 0);

        // The numeric arguments here are 0, 0 and 15; the notes-rows control further down uses 10,
        // 5 and 40 in the same positions.
        this.paneRows.addNodeAt(Utils.createNumericChoiceRow(this.resourceBundle.getString("notesmaxlinesintasklist"), "taskstasklistnotesmaxlines", 0, 0, 15), null, 0);

        this.paneRows.addNodeAt(Utils.createTaskListSelectorRow(this.resourceBundle.getString("defaulttasklist"), "tasksdefaultlist", this.programSettings), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("showcollapsebuttons"), "tasksshowcollapsebuttons", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("displayrecurringtasksonallfuturedates"), "tasksrecfuture", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("createcompletedcopywhencompletingrecurringtask"), "taskscopyrecur", false), null, 0);

        // Index 0 holds the localized default label and indices 1 to 5 hold the labels "1" to "5".
        // Each numbered entry therefore sits at the index equal to its own number, and the default
        // 0 picks the default label.
        List<String> priorities = new ArrayList<>();
        priorities.add(this.resourceBundle.getString("defaultstring"));
        priorities.add("1");
        priorities.add("2");
        priorities.add("3");
        priorities.add("4");
        priorities.add("5");
        this.paneRows.addNodeAt(Utils.createChoiceRow(this.resourceBundle.getString("defaultpriority"), priorities, "tasksdefaultpriority", 0), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("uselistcolorfortaskfontintaskview"), "taskslistcoloruseforfont", false), null, 0);

        // All five font rows in this panel use the same default spec string "13:0", each under its
        // own preference key.
        this.paneRows.addNodeAt(Utils.createFontRow(this.resourceBundle.getString("font"), "tasksfont", "13:0", this.resourceBundle), null, 0);
        this.paneRows.addNodeAt(Utils.createFontRow(this.resourceBundle.getString("notes"), "tasksnotesfont", "13:0", this.resourceBundle), null, 0);

        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("makelinksinnotesclickable"), "taskslinksnotes", false), null, 0);

        this.paneRows.addSectionHeader(this.resourceBundle.getString("reminders"));
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("showremindersforoverduetasks"), "tasksoverduereminders", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("autoremindonduetime"), "tasksduetimereminders", false), null, 0);

        this.paneRows.addSectionHeader(this.resourceBundle.getString("calendarviews"));


        // This is a second "font" row, separate from the task-list font row above, because it
        // stores its value under its own key for calendar views.
        this.paneRows.addNodeAt(Utils.createFontRow(this.resourceBundle.getString("font"), "tasksfontcalviews", "13:0", this.resourceBundle), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("backgroundbarfortasks"), "tasksswbackgroundbar", true), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("showduedate"), "tasksshowduedatecalviews", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("showremindertime"), "tasksshowremtimecalviews", false), null, 0);
        // skip the first three sort fields and offer "none" as the first choice
        List<String> sortOptions = TaskUtils.getSortOptions(this.resourceBundle);
        // subList returns a view backed by the list from getSortOptions, not a copy. The insert on
        // the next line therefore also goes into that list at its index 3, and it needs that list
        // to support add. For example, 8 returned options become 5 here and 6 once "none" is
        // added, with "none" at index 0.
        sortOptions = sortOptions.subList(3, sortOptions.size());
        sortOptions.add(0, this.resourceBundle.getString("none"));
        this.paneRows.addNodeAt(Utils.createChoiceRow(this.resourceBundle.getString("sort"), sortOptions, "taskssortcalendarviews", 0), null, 0);

        this.paneRows.addSectionHeader(this.resourceBundle.getString("dayview"));

        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("choosebetweeneventandtaskwhencreating"), "tasksswitchneweventtask", false), null, 0);

        this.paneRows.addSectionHeader(this.resourceBundle.getString("agendaview"));

        // The lambda reads this.programSettings when the box is toggled, not when the row is
        // built, so after setProgramSettings it notifies the newer context's settings.
        this.paneRows.addNodeAt(Utils.createCheckBoxWithListener(this.resourceBundle.getString("showatremindertime"), "tasksdisplayagendabyrem", false, () -> {
            this.programSettings.settings.fireDataChanged();
        }), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBoxWithListener(this.resourceBundle.getString("showsubtaskswithoutduedate"), "tasksdisplayagendasubtasks", false, () -> {
            this.programSettings.settings.fireDataChanged();
        }), null, 0);


        this.paneRows.addSectionHeader(this.resourceBundle.getString("editview"));

        this.paneRows.addNodeAt(Utils.createFontRow(this.resourceBundle.getString("edit_title"), "tasksedittitlefont", "13:0", this.resourceBundle), null, 0);
        this.paneRows.addNodeAt(Utils.createFontRow(this.resourceBundle.getString("notes"), "taskseditnotesfont", "13:0", this.resourceBundle), null, 0);

        // The row is indented so that it appears under the notes font row just above, since it
        // also belongs to the edit view's notes field.
        this.paneRows.addNodeAt(Utils.indentNode(Utils.createNumericChoiceRow(this.resourceBundle.getString("rows"), "taskseditnotesrows", 10, 5, 40)), null, 0);


        this.paneRows.addSectionHeader(this.resourceBundle.getString("expertsettings"));

        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("advancerecurringeventsafterdownload"), "tasksrecafterdownload", true), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("loadhiddencompletedtasks"), "tasksloadhidden", false), null, 0);
        this.paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("outlookPrio3WithoutPrio"), "taskoutlooknormalprio3", false), null, 0);

        // The sub-item preparer is written inline here. It adds a single checkbox, default true,
        // for making the thumbnails clickable, placed under the thumbnail checkbox.
        this.paneRows.addCheckBoxWithSubItems(this.resourceBundle.getString("tasks_show_link_thumbnails"), new BooleanPreference("tasksshowlinkthumbnails", false), (paneRows) -> {
            paneRows.addNodeAt(Utils.createCheckBox(this.resourceBundle.getString("tasks_link_thumbnails_clickable"), "taskslinkthumbclickable", true), null, 0);
        }, null);

    }

    /**
     * Replaces the context and rebuilds every row. Passing null stores null, but the existing rows
     * stay because buildSettingRows returns before clearing them.
     */
    public void setProgramSettings(ViewContext programSettings) {
        this.programSettings = programSettings;
        buildSettingRows();
    }
}
