/*
 * On redraw, reads the contacts-birthdays flag from stored properties, taking false when it is
 * unset. It pushes the flag into the shared calendar repository and then fires a data-changed
 * notification so that listeners pick it up.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.EventDay;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;

final class BirthdaysContactsRedrawListener implements Redrawable {
    private final SettingsListViewDisplayAndUseGeneral settings;

    @Override
    public final void redraw() {
        SettingsListViewDisplayAndUseGeneral controller = this.settings;
        CalendarData calendarData = controller.calendarRepository;
        calendarData.setDisplayContactsBirthdays(PropertyUtils.getBooleanProperty("displaycontactsbirthdays", false));
        // The repository is read from the controller again before the notification is fired.
        calendarData = controller.calendarRepository;
        calendarData.fireDataChanged();
    }

    BirthdaysContactsRedrawListener(SettingsListViewDisplayAndUseGeneral settings) {
        this.settings = settings;
    }
}
