/*
 * Module pane for the detail view. It is loaded from the detailpane FXML and tagged with the
 * detailpane style class. Its display name and its edit-layout hint are read from the view
 * context's resource bundle.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.model.db.BaseSettings;
import com.prilelia.desktop.view.custom.ModuleBasePane;
import com.prilelia.desktop.view.modularlayout.HintProvider;
import com.prilelia.desktop.view.modularlayout.ViewContext;

/**
 * The detail pane module.
 *
 */
public class DetailPaneView extends ModuleBasePane implements HintProvider {
	
	/**
     * Cons.
     * @param viewContext view context.
     * @param settings settings.
     */
	public DetailPaneView(ViewContext viewContext, BaseSettings settings) {
		super(viewContext, settings);
		getStyleClass().add("detailpane");
	}

	@Override
	public final String getXMLFilename() {
		return "/com/prilelia/desktop/controller/detailpane.fxml";
	}

	@Override
	public String getSettingsString() {
		return null;
	}

	@Override
	public String getNodeName(ViewContext viewContext) {
		return viewContext.bundle.getString("detailview");
	}
	
	@Override
	public String getHint(ViewContext viewContext) {
		return viewContext.bundle.getString("detailviewhinteditlayout");
	}

}
