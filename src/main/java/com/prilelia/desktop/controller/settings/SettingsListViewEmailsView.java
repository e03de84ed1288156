/*
 * Builds the email settings pane: list colours and design, the email view, the composer, sound,
 * expert options and user image sources. The constructor stores the bundle and context and calls
 * buildRows, which clears paneRows and appends every row again in display order.
 * setProgramSettings swaps the context and rebuilds, so a pane created with a null context stays
 * empty until it gets a non-null one. The hidden labels button opens a dialog with whatever
 * context the field holds when it is clicked.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.BooleanPreference;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

public class SettingsListViewEmailsView extends BasePaneRowsVBox {

	/**
	 * Supplies every label text, and the dialog title for the hidden labels button.
	 */
	private ResourceBundle bundle;
	/**
	 * Null means "not ready yet": buildRows adds nothing while it is null. It is also passed to
	 * the hidden labels dialog.
	 */
	private ViewContext viewContext;
	
	/**
	 * The context may be null here. In that case the pane stays empty until setProgramSettings is
	 * called.
	 */
	public SettingsListViewEmailsView(ResourceBundle bundle, ViewContext viewContext) {
		super(bundle);
		this.bundle=bundle;
		this.viewContext=viewContext;
		buildRows();
	}

	private void buildRows() {
		// Rows are only built once a view context is available
		if(viewContext==null) {
			return;
		}
		
		// Clearing first lets setProgramSettings call buildRows again without duplicating every
		// row.
		this.paneRows.clear();
		
		this.paneRows.addSectionHeader(bundle.getString("emails"));
		
		this.paneRows.addNodeAt(Utils.createColorRow(bundle.getString("header"), "emailcolheader", PropertyUtils.darkGrayColor), null, 0);

		List<String> design=new ArrayList<>();
		design.add(bundle.getString("defaultstring"));
		design.add(bundle.getString("compact"));
		design.add(bundle.getString("narrow"));
		this.paneRows.addNodeAt(Utils.createChoiceRow(bundle.getString("design"), design, "emaillistdesign", 0), null, 0);
		// The three day colours and the unread-only option sit under this checkbox, whose
		// preference defaults to false.
		this.paneRows.addCheckBoxWithSubItems(bundle.getString("separatebackgroundcolors"), new BooleanPreference("emailsepbgcols", false), subpane -> {
			subpane.addNodeAt(Utils.createColorRow(bundle.getString("today"), "emailcolbgtoday", -1), null, 0);
			subpane.addNodeAt(Utils.createColorRow(bundle.getString("yesterday"), "emailcolbgyesterday", -1), null, 0);
			subpane.addNodeAt(Utils.createColorRow(bundle.getString("twodaysago"), "emailcolbgtwodaysago", -1), null, 0);
			subpane.addNodeAt(Utils.createCheckBox(bundle.getString("onlyunreademails"), "emailcolbgonlyunread", false), null, 0);
		}, null);

		this.paneRows.addCheckBoxWithSubItems(bundle.getString("unreadcounter"), new BooleanPreference("emailunreadcounter", true), subpane -> {
			subpane.addNodeAt(Utils.createColorRow(bundle.getString("background"), "emailunreadcountercolor", -1), null, 0);
		}, null);
		
		this.paneRows.addSectionHeader(bundle.getString("emailview"));

		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showtrashbutton"), "emailvtrashbutton", false), null, 0);
		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showdeletebutton"), "emailvdelbutton", false), null, 0);
		// The choices are stored by position: index 0 is "never" and index n means n seconds. The
		// default index 3 therefore selects "3 seconds".
		this.paneRows.addNodeAt(Utils.createChoiceRow(bundle.getString("automarkreademail"), DialogUtils.toList(bundle.getString("never"), "1 "+bundle.getString("second"), "2 "+bundle.getString("seconds"), "3 "+bundle.getString("seconds"), "4 "+bundle.getString("seconds"), "5 "+bundle.getString("seconds")), "emailautomarkread", 3), null, 0);
		
		this.paneRows.addNodeAt(Utils.createSliderWithLabel(bundle.getString("zoom"), "{0} %", "emailfontscale", 100, 100, 500), null, 0);
		this.paneRows.addNodeAt(Utils.createIntChoiceRow(bundle.getString("defaultfontsize"), DialogUtils.range(5, 32), "emaildeffontsize", 11), null, 0);
		
		this.paneRows.addSectionHeader(bundle.getString("mailcomposer"));
		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("checkemailurls"), "emailcheckurls", false), null, 0);
		this.paneRows.addNodeAt(Utils.createSliderWithLabel(bundle.getString("zoom"), "{0} %", "emailfontscalecomposer", 100, 100, 500), null, 0);

		this.paneRows.addSectionHeader(bundle.getString("sound"));
		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("soundforincomingemails"), "emailinsound", false), null, 0);
		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("alertforincomingemails"), "emailinpopup", false), null, 0);
		this.paneRows.addSoundChooser("emailinsoundfile", bundle);

		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("attachmentsinreply"), "emailattachreply", false), null, 0);

		{
			var button=new Button(bundle.getString("hiddenlabels"));
			// The handler reads the viewContext field at click time, so a context set later
			// through setProgramSettings is the one the dialog receives.
			button.setOnAction(e -> onHiddenLabelsClicked(e));
			this.paneRows.addNodeAt(button, null, 0);
		}



		this.paneRows.addSectionHeader(bundle.getString("expert"));

		this.paneRows.addCheckBoxWithSubItems(bundle.getString("usecustomfontforemails"), new BooleanPreference("emailswcusfont", false), subpane -> {
			subpane.addNodeAt(Utils.createFontRow(bundle.getString("font"), "emailcusfont", "11:0:Normal:Roboto", bundle), null, 0);
		}, null);
		this.paneRows.addNodeAt(Utils.createFontRow(bundle.getString("subject"), "emailsubfont", "16:0:Normal:Roboto", bundle), null, 0);
		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("reademailsbold"), "emailsreadbold", false), null, 0);
		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("workaroundavast"), "emailavast", true), null, 0);
		// The text is chosen once from the workaround setting at build time. It does not follow
		// later changes until the rows are rebuilt.
		this.paneRows.addNodeWithTopMargin(new Label(PropertyUtils.getBooleanProperty("emailavast", true)?bundle.getString("avastworkaroundactive"):bundle.getString("workaroundnotactive")), 0);

		// Three actions in list order. The default index 0 opens the email pane.
		this.paneRows.addNodeAt(Utils.createChoiceRow(bundle.getString("whenselectinganemail"), Utils.listOf(bundle.getString("openemailpane"), bundle.getString("openpopup"), bundle.getString("opendetailview")), "emailaction", 0), null, 0);
		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("movecursorend"), "emailcursorend", true), null, 0);
		// The default index 1 selects the Roboto entry, which is the one labelled as the default.
		this.paneRows.addNodeAt(Utils.createChoiceRow(bundle.getString("font"), Utils.listOf("None", "Roboto ("+bundle.getString("defaultstring")+")", "Heebo (Hebrew)"), "emailfonts", 1), null, 0);
		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("showaccountnamesincomposerforaliases"), "emailcomposershowaccountforalias", false), null, 0);

		this.paneRows.addSectionHeader(bundle.getString("loaduserimagesfrom"));
		// The image source names are fixed literals, not taken from the bundle, so they show the
		// same in every language.
		this.paneRows.addNodeAt(Utils.createCheckBox("Picasaweb", "emailpicweb", true), null, 0);
		this.paneRows.addNodeAt(Utils.createCheckBox("Gravatar", "emailgravatar", true), null, 0);
		
		this.paneRows.addSectionHeader(bundle.getString("expertsettings"));
		// Two choices. The default index 0 is delete, and index 1 is trash.
		this.paneRows.addNodeAt(Utils.createChoiceRow(bundle.getString("deletebuttonfor"), Utils.listOf(bundle.getString("delete"), bundle.getString("trash")), "emaildelaction", 0), null, 0);
		this.paneRows.addNodeAt(Utils.createCheckBox(bundle.getString("emailtrashconfirmation"), "emailtrashconf", true), null, 0);

	}

	private void onHiddenLabelsClicked(ActionEvent event) {
		// The dialog is loaded from the hiddenlabels FXML resource and titled with the same bundle
		// text as the button.
		DialogUtils.openDialog(bundle.getString("hiddenlabels"), "/com/prilelia/desktop/controller/hiddenlabels.fxml", viewContext, true);
	}

	/**
	 * Replaces the stored context and rebuilds the whole pane. The clear in buildRows drops every
	 * earlier row first, including the workaround status label, which is then recomputed from the
	 * current setting.
	 */
	public void setProgramSettings(ViewContext viewContext) {
		this.viewContext=viewContext;
		buildRows();
	}
	
	
}
