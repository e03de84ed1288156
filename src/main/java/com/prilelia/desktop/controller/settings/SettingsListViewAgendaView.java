/*
 * Builds the agenda view's settings page in four sections: display, colors, compact and calendars.
 * Each row is tied to the preference key passed to its Utils factory, so the page holds no values
 * of its own and has no save step. All work happens in the constructor. Afterwards only the redraw
 * listener on agendastyle reacts to changes.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.BooleanPreference;
import com.prilelia.desktop.persistency.EventColorFor;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Settings page of the agenda view.
 */
public class SettingsListViewAgendaView extends BasePaneRowsVBox {

    /**
     * Kept in a field because the settings hold their redraw listeners weakly.
     */
    private final Redrawable styleListener = new AgendaStyleListener(this);

    /**
     * The bundle supplies both the section labels and, through super, the base pane's texts.
     */
    public SettingsListViewAgendaView(ViewContext viewContext) {
        super(viewContext.bundle);
        ResourceBundle bundle = viewContext.bundle;

        paneRows.addSectionHeader(bundle.getString("agendaview"));
        List<String> styles = new ArrayList<>();
        // This makes five labels from one bundle entry. For example, i = 0 gives the "style" text
        // followed by " 1", and i = 4 gives it followed by " 5".
        for (int i = 0; i < 5; i++) {
            styles.add(bundle.getString("style") + " " + (i + 1));
        }
        // The key here must be the same as the one the redraw listener is registered for below, or
        // a new design would not bring its colours.
        paneRows.addNodeAt(Utils.createChoiceRow(bundle.getString("design"), styles, "agendastyle", 3), null, 0);
        // A new style brings the text colours that go with it.
        PropertyUtils.registerRedrawListener(styleListener, "agendastyle");

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showheader"), "agendaheader", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showcurrenttime"), "agendacurrenttime", true), null, 0);
        // This box and the compact section's "showendtime" box share a label but write different
        // keys, agendaendtime and agendacompactshowendtime.
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showendtime"), "agendaendtime", PropertyUtils.getDefaultShowEndTime()), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showlocation"), "agendalocation", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showdescription"), "agendadescription", false), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("statusicons"), "agendastatusicons", true), null, 0);
        // The transparency slider is built inside the sub-item callback, so it belongs to the fade
        // box under agendafadepast.
        paneRows.addCheckBoxWithSubItems(bundle.getString("agenda_fadepastevents"), new BooleanPreference("agendafadepast", true),
                sub -> sub.addNodeAt(Utils.createSliderRow(bundle.getString("transparency"), "agendafadepasttr", 5, 0, 10, 1, ""), null, 0), null);

        paneRows.addSectionHeader(bundle.getString("colors"));
        List<String> colorFor = new ArrayList<>();
        // The labels are added as background, then title. The starting index below is an
        // EventColorFor ordinal, so this order has to follow that enum's order.
        colorFor.add(bundle.getString("background"));
        colorFor.add(bundle.getString("title"));
        paneRows.addNodeAt(Utils.createChoiceRow(bundle.getString("eventcolorfor"), colorFor, "agendaeventcolorfor",
                PropertyUtils.getBooleanProperty("agendabgcolorevents", true) ? EventColorFor.BACKGROUND.ordinal() : EventColorFor.TITLE.ordinal()), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("calendarcolorfortext"), "agendaswcalcoltxt", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("backgroundcolorfordates"), "agendabgcolordates", false), null, 0);
        // Each font and color row writes two keys, a font key and a color key. The colors start
        // from PropertyUtils defaults.
        paneRows.addNodeAt(Utils.createFontAndColorRow(bundle.getString("title"), "agendafonttitle", "14:0", "agendacolortitle", PropertyUtils.getDefaultTextColor(), bundle), null, 0);
        paneRows.addNodeAt(Utils.createFontAndColorRow(bundle.getString("time"), "agendafonttime", "11:0", "agendacolortime", PropertyUtils.getDefaultTimeColor(), bundle), null, 0);
        paneRows.addNodeAt(Utils.createFontAndColorRow(bundle.getString("location"), "agendafontlocation", "11:0", "agendacolorlocation", PropertyUtils.getDefaultTextColor(), bundle), null, 0);
        paneRows.addNodeAt(Utils.createFontAndColorRow(bundle.getString("description"), "agendafontdescription", "11:0", "agendacolordescription", PropertyUtils.getDefaultTextColor(), bundle), null, 0);

        paneRows.addSectionHeader(bundle.getString("compact"));
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("backgroundbaralldayevents"), "agendacompactbgbarallday", true), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("backgroundbartimedevents"), "agendacompactbgbartimed", false), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showendtime"), "agendacompactshowendtime", false), null, 0);

        paneRows.addSectionHeader(bundle.getString("calendars"));
        // The calendar list is read from viewContext.settings once, when the page is built.
        paneRows.addNodeAt(Utils.createCalendarFilterRow(bundle.getString("calendars"), viewContext.settings.getCalendars(), "agendafiltercalendars", false), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("floatingagendawindow"), "agendafloatwindow", false), null, 0);
    }
}
