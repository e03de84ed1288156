/*
 * Builds the print settings page as one section header followed by a single font row stored under
 * printfontsize.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ResourceBundle;

import javafx.scene.layout.HBox;

public class SettingsListViewPrintView extends BasePaneRowsVBox {

    public SettingsListViewPrintView(ViewContext viewContext) {
        super(viewContext.bundle);
        final ResourceBundle bundle = viewContext.bundle;

        //region Settings => Print Settings
        paneRows.addSectionHeader(bundle.getString("print"));
        // The print string serves as both the section header and the row label, and
        // viewContext.bundle is the same object as the local bundle.
        HBox printFontSizeBox = Utils.createFontRow(bundle.getString("print"), "printfontsize", "12:0", viewContext.bundle);
        paneRows.addNodeAt(printFontSizeBox, null, 0);
        //endregion

    }
}
