/*
 * Adds a colour row for the Google Calendar birthdays setting to a settings form, at index 0. The
 * row's colour comes from the primary calendar of the first visible Google Calendar account that
 * has one. Accounts and their calendars are searched in the order the repository returns them. If
 * no account has such a calendar, the colour stays opaque black.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.custom.FormBuilder;
import com.prilelia.desktop.view.custom.SubItemBuilder;

import java.util.Iterator;
import java.util.ResourceBundle;

import javafx.scene.layout.HBox;

final class BirthdayColorSubItemPreparer implements SubItemBuilder {
    private final SettingsListViewDisplayAndUseGeneral settings;
    private final ResourceBundle bundle;

    @Override
    public final void prepareSubItem(FormBuilder formBuilder) {
        // Opaque black unless a primary Google calendar is found
        int color = -16777216;
        CalendarData calendarData = this.settings.calendarRepository;
        Iterator accountIterator = calendarData.getAccounts().iterator();

        // Primary calendar of the first visible Google account that has one
        Calendar primaryCalendar;
        // The labelled loop ends in one of two ways: `break accounts` once a primary calendar is
        // found, or falling through to the null assignment once the accounts run out.
        accounts:
        while (true) {
            if (accountIterator.hasNext()) {
                Account account = (Account) accountIterator.next();
                // Hidden accounts and non-Google accounts are skipped before their calendars are
                // read.
                if (!account.isVisible() || account.getAccountType() != Account.AccountType.GOOGLE_CALENDAR) {
                    continue;
                }

                Iterator calendarIterator = calendarData.getCalendars(account).iterator();
                while (true) {
                    if (!calendarIterator.hasNext()) {
                        // An account without a primary calendar does not end the search; control
                        // returns to the next account.
                        continue accounts;
                    }

                    Calendar calendar = (Calendar) calendarIterator.next();
                    if (calendar.isPrimaryCalendar()) {
                        primaryCalendar = calendar;
                        break accounts;
                    }
                }
            }

            primaryCalendar = null;
            break;
        }

        if (primaryCalendar != null) {
            color = primaryCalendar.getColorInt();
        }

        // The colour picked above goes to the row together with the gcalbirthdayscolor key and the
        // localized label.
        HBox colorRow = Utils.createColorRow(
                this.bundle.getString("color"),
                "gcalbirthdayscolor",
                color
        );
        formBuilder.addNodeAt(colorRow, (Integer) null, 0);
    }

    BirthdayColorSubItemPreparer(SettingsListViewDisplayAndUseGeneral settings, ResourceBundle bundle) {
        this.settings = settings;
        this.bundle = bundle;
    }
}
