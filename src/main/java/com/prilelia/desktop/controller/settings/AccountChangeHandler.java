/*
 * Applies a time-zone choice to the calendar data: handleString passes the chosen zone id and the
 * shared calendar repository to TimeZones.changeTimeZone, together with a follow-up action. That
 * action refreshes the repository, notifies its listeners with an empty day array, and then
 * refreshes the view context's actions manager.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.EventDay;
import com.prilelia.desktop.foundation.StringCallback;
import com.prilelia.desktop.foundation.TimeZones;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.modularlayout.ViewContext;

final class AccountChangeHandler implements StringCallback {
    private final ViewContext context;
    private final SettingsListViewDisplayAndUseGeneral settings;

    @Override
    public final void handleString(String timezoneId) {
        SettingsListViewDisplayAndUseGeneral controller = settings;
        ViewContext ctx = context;
        CalendarData calendarRepository = controller.calendarRepository;
        // The lambda reads the repository from the controller again, so it acts on whatever
        // repository the controller holds when the callback runs, not on the one captured above.
        Runnable refreshCallback = () -> {
            CalendarData repo = controller.calendarRepository;
            repo.refresh();
            repo = controller.calendarRepository;
            EventDay[] emptyArray = new EventDay[0];
            repo.fireDataChanged(emptyArray);
            ctx.actionsManager.refresh();
        };
        TimeZones.changeTimeZone(calendarRepository, timezoneId, refreshCallback);
    }

    AccountChangeHandler(SettingsListViewDisplayAndUseGeneral settings, ViewContext context) {
        this.settings = settings;
        this.context = context;
    }
}
