/*
 * On redraw, reads the agenda style setting, which defaults to 3. For styles 3 and 4 it overwrites
 * the four agenda colour settings for title, time, location and description with one fixed value
 * per style. Any other style leaves them untouched.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;

final class AgendaStyleListener implements Redrawable {

	private SettingsListViewAgendaView view;
	AgendaStyleListener(SettingsListViewAgendaView view) {
		this.view = view;
	}

	@Override
	public final void redraw() {
        switch (PropertyUtils.getIntegerProperty("agendastyle", 3)) {
            case 3:
                PropertyUtils.setIntProperty("agendacolortitle", -1);
                PropertyUtils.setIntProperty("agendacolortime", -1);
                PropertyUtils.setIntProperty("agendacolorlocation", -1);
                PropertyUtils.setIntProperty("agendacolordescription", -1);

                break;
            case 4:
                // Both styles write one value to all four keys, so switching style replaces any
                // per-field colours set before.
                PropertyUtils.setIntProperty("agendacolortitle", -16777216);
                PropertyUtils.setIntProperty("agendacolortime", -16777216);
                PropertyUtils.setIntProperty("agendacolorlocation", -16777216);
                PropertyUtils.setIntProperty("agendacolordescription", -16777216);

                break;
        }

	}
}
