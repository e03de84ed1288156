/*
 * Builds the edit-view settings panel in its constructor, reading labels from the ViewContext
 * bundle and calendar data from its settings. It appends rows to the inherited paneRows in three
 * sections: general edit options, visible sections and expert settings. Most rows are Utils-made
 * checkboxes tied to a string key with a boolean default. Others pick a calendar, a font, a
 * duration, or one entry from a fixed list. Two options carry nested rows through
 * addCheckBoxWithSubItems, whose callback fills a subRows container for that parent option.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.BooleanPreference;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class SettingsListViewDisplayAndUseEdit extends BasePaneRowsVBox {

    public SettingsListViewDisplayAndUseEdit(ViewContext viewContext) {
        super(viewContext.bundle);

        final ResourceBundle bundle = viewContext.bundle;
        paneRows.addSectionHeader(bundle.getString("editview"));

        // The selector offers calendars from getVisibleCalendars(true) and starts from the
        // settings' default calendar. The conflict filter further down calls
        // getVisibleCalendars(false) instead.
        paneRows.addNodeAt(Utils.createCalendarSelectorWithSave(bundle.getString("defaultcalendar"),
                viewContext.settings.getVisibleCalendars(true), "editdefaultcalendar", viewContext.settings.getDefaultCalendar()), null, 0);

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("openeventdateincalendaraftersaving"), "editjumpselday", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("tasksinevents"), "tasksinevents", true), null, 0);

        // The title-search checkbox is built inside the callback, so it is added to subRows under
        // the large-title option rather than to the main list. The parent's own key,
        // edittitlefullscreen, defaults to false.
        paneRows.addCheckBoxWithSubItems(bundle.getString("largetitlefield"), new BooleanPreference("edittitlefullscreen", false), null,
                subRows -> {
                    subRows.addNodeAt(Utils.createCheckBox(bundle.getString("searchwhentypingtitle"), "editautosearchcontact", false), null, 0);
                });

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("searchwhentypinglocation"), "editautosearchhistorylocation", true), null, 0);

        // The default duration is passed as the number 60, together with the bundle used for the
        // row's text.
        paneRows.addNodeAt(Utils.createTimeOfDayRow(bundle.getString("editnewduration"), "editdefaultduration",
                60, bundle), null, 0);

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("autosavedraftoninterrupt"), "editautosavedraft", false), null, 0);

        // The three all-day options are read from the numbered bundle keys in order 0, 1, 2. The
        // row below gets 0 as its default, which matches newEventAlldayChoices0 as the first
        // entry, so inserting or reordering keys here changes which option that default points to.
        final List<String> choices = new ArrayList<>();
        choices.add(viewContext.bundle.getString("newEventAlldayChoices0"));
        choices.add(viewContext.bundle.getString("newEventAlldayChoices1"));
        choices.add(viewContext.bundle.getString("newEventAlldayChoices2"));

        paneRows.addNodeAt(Utils.createChoiceRow(bundle.getString("createneweventsasalldayevents"), choices,
                "editdefallday", 0), null, 0);

        // Unlike the large-title call, this one passes the callback third and null fourth. Its
        // callback places the free-event, all-day and calendar-filter rows under the conflict
        // check.
        paneRows.addCheckBoxWithSubItems(bundle.getString("checkforconflicts"), new BooleanPreference("editcheckconflicts", false),
                subRows -> {
                    subRows.addNodeAt(Utils.createCheckBox(bundle.getString("checkfreeevents"), "editcheckconflictsfree", false), null, 0);
                    subRows.addNodeAt(Utils.createCheckBox(bundle.getString("checkalldayevents"), "editcheckconflictsallday", false), null, 0);
                    // This calendar filter row is given true as its last argument, unlike the
                    // default-calendar selector above.
                    subRows.addNodeAt(Utils.createCalendarFilterRow(bundle.getString("calendars"), viewContext.settings
                            .getVisibleCalendars(false), "editcheckconflictscalendar", true), null, 0);
                }, null);

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showtimezone"), "edittimezones", false), null, 0);

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("editinsertcontactlocation"), "editcopycontacttolocation", false), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("editinsertcontactnotes"), "editcopycontactnotes", false), null, 0);



        paneRows.addNodeAt(Utils.createFontRow(bundle.getString("font"), "editfullscreenfont", "13:0", bundle), null, 0);

        // Every checkbox in this section defaults to true, so each edit section starts visible
        // until its key is switched off.
        paneRows.addSectionHeader(bundle.getString("visiblesections"));

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("edit_location"), "editsecloc", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("reminders"), "editsecrem", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("edit_recurrence"), "editsecrecur", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("edit_description"), "editsecdesc", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("edit_attendees"), "editsecattendees", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("contacts"), "editseccontacts", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("edit_privacy"), "editsecpriv", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("edit_showMeAs"), "editsecfreebusy", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("attachments"), "editsecattachments", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("icons"), "editsecicons", true), null, 0);


        // Rows from here on mix true and false defaults, unlike the visible-sections block above.
        paneRows.addSectionHeader(bundle.getString("expertsettings"));

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("calengoosmsisinstalled"), "editswsms", false), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("dragdropsendnotifications"), "dragdropsendsnotifications", false), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("guestsnotidefault"), "editattendeedefnoti", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("descriptionpasteworkaround"), "editdescpasteworkaround", true), null, 0);
        // The time-step options are the literal strings 15 and 20, not bundle text, so they are
        // not translated. Default 0 matches the first entry, 15.
        paneRows.addNodeAt(Utils.createChoiceRow(bundle.getString("timesteps"), Utils.listOf(new String[]{"15", "20"}), "edittsteps", 0), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showdeletebutton"), "editshowdelete", false), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("usegoogledefaultreminders"), "editusegdefrem", false), null, 0);

    }

}
