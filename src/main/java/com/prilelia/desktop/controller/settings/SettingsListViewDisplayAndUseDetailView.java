/*
 * Builds the settings panel for the detail view by appending rows to the inherited paneRows, all
 * inside the constructor. It adds a section header, a three-way choice for showing the creator, a
 * run of checkboxes, two font rows, and then a recurring-events section. Each row comes from a
 * Utils factory that takes a localized label, a string key and a default, so that pair decides how
 * the row starts. The standalone flag only decides whether the independent-windows checkbox is
 * added.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;

import java.util.Arrays;
import java.util.ResourceBundle;

public class SettingsListViewDisplayAndUseDetailView extends BasePaneRowsVBox {

    public SettingsListViewDisplayAndUseDetailView(ResourceBundle bundle, boolean standalone) {
        super(bundle);

        paneRows.addSectionHeader(bundle.getString("detailviewview"));

        // The options below are listed as never, if-it's-not-me, always, and 0 is handed in as the
        // default, which lines up with the first of them.
        final int defaultCreator = 0;
        paneRows.addNodeAt(Utils.createChoiceRow(bundle.getString("showcreator"), Arrays.asList(bundle.getString("never"), bundle.getString("ifitsnotme"), bundle.getString("always")), "detailalwayscreator", defaultCreator), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showorganizer"), "detailalwaysorganizer", false), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showcreationdate"), "detailshowcre", false), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showmodificationdate"), "detailshowmod", false), null, 0);
        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("unselecteventwhenchangingdate"), "detailunselevdate", false), null, 0);

        // The title font default has more colon-separated fields than the description default on
        // the next row.
        paneRows.addNodeAt(Utils.createFontRow(bundle.getString("font_agenda_title"), "detailfonttitle", "20:0:Normal:Roboto", bundle), null, 0);
        paneRows.addNodeAt(Utils.createFontRow(bundle.getString("descriptionfont"), "detailfontdesc", "13:0", bundle), null, 0);

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("skipdetailview"), "detailskipdetailview", false), null, 0);
        // When standalone is true, the independent-windows row is left out and nothing takes its
        // place.
        if (!standalone) {
            paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("independentwindows"), "detailindwin", false), null, 0);
        }

        paneRows.addSectionHeader(bundle.getString("recurringevents"));

        paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showinstancenumber"), "detailshowrecinstancenumber", false), null, 0);

    }
}
