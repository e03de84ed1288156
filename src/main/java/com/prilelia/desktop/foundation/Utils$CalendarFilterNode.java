/*
 * Builds a vertical settings block with a calendar check row and, below it, a label that counts
 * the hidden calendars. The check row stores the pks of unchecked calendars under property. The
 * label is filled once when the block is built and again whenever PropertyUtils redraws for that
 * property.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ResourceBundle;
import java.util.Set;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class Utils$CalendarFilterNode extends VBox {

	private final Redrawable filterRefresher;

	public Utils$CalendarFilterNode(
			ResourceBundle language,
			ViewContext viewContext,
			final String property
	) {
			super(5);
			this.getChildren().add(Utils
					.createCalendarFilterRow(language.getString("calendars"), viewContext.settingsController.getCalendars(), property, true));

			final Label warnfilteredCalendarsAlt;
			this.getChildren().add(warnfilteredCalendarsAlt = new Label());
			warnfilteredCalendarsAlt.getStyleClass().add("warnfilteredcalendars");

			// Warnung anzeigen, wenn Kalender ausgeblendet sind
			filterRefresher = () -> {
				final Set<Integer> hiddenCalendars = PropertyUtils.getIntegerSetProperty(property, "");
				if (hiddenCalendars.size()>0) {
					warnfilteredCalendarsAlt.setText(StringFormatter.format(language.getString("calendarshidden"), hiddenCalendars.size()));
				} else {
					warnfilteredCalendarsAlt.setText("");
				}
			};
			PropertyUtils.registerRedrawListener(filterRefresher, property);
			// Run once so the label is correct before the first change; the registered listener
			// handles later ones.
			filterRefresher.redraw();
	}

}
