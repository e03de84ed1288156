/*
 * Builds the search settings pane once, in the constructor, by appending rows to the inherited
 * paneRows in display order. The rows are a section header, four checkboxes, a numeric range row,
 * and an AND/OR checkbox with its explanatory hint. A macOS-only section follows at the end when
 * the context's settings report macOS.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.StringFormatter;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ResourceBundle;

import javafx.scene.control.Label;

public class SettingsListViewDisplayAndUseSearch extends BasePaneRowsVBox {


	public SettingsListViewDisplayAndUseSearch(ViewContext viewContext) {
		// The bundle is handed to the base class and then read again locally for every label text
		// below.
		super(viewContext.bundle);

		ResourceBundle bundle=viewContext.bundle;
		
		this.paneRows.addSectionHeader(bundle.getString("searchview"));
		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("searchlocation"), "searchlocation", false), null, 0);
		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("searchdescription"), "searchindescription", true), null, 0);
		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("sortreverse"), "searchreverse", false), null, 0);
		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("onlyfutureevents"), "searchonlyfutureevents", false), null, 0);
		// The label's months note is built by passing "x" to StringFormatter as the value inside
		// the "plusminusmonths" text.
		this.paneRows.addNodeAt(Utils.createNumericChoiceRow(bundle.getString("displayrecurringeventsinrange")+" ("+StringFormatter.format(bundle.getString("plusminusmonths"), "x")+")", "searchrecurringrange", 12, 0, 120), null, 0);

		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("supportAndOrInSearch"), "searchandor", false), null, 0);
		// The hint is a plain label with no setting key of its own, placed directly under the
		// AND/OR checkbox it explains.
		var hint=new Label(bundle.getString("supportAndOrInSearchHint"));
		hint.setWrapText(true);
		// With wrapping on and a 500 width cap, a long translated hint breaks into several lines
		// instead of widening the row.
		hint.setMaxWidth(500d);
		this.paneRows.addNodeAt(hint, null, 0);
		
		// This check runs only at construction, so the macOS section is never added or removed
		// afterwards.
		if(viewContext.settings.isMacOs()) {
			this.paneRows.addSectionHeader(bundle.getString("accounttypemac"));
			this.paneRows.addNodeAt(Utils.createNumericChoiceRow(bundle.getString("searchrangemacoscalendars")+" ("+StringFormatter.format(bundle.getString("plusminusmonths"), "x")+")", "searchmacrange", 12, 0, 120), null, 0);
		}
		
	}
	
	
}
