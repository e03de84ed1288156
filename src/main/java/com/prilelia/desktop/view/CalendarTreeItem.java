/*
 * Shows one calendar as an independent checkbox in a tree, labelled with its display title plus
 * any non-blank calbar name in parentheses. Toggling the checkbox writes the calendar's download
 * configuration to the database and makes its account visible when it is selected. It then reloads
 * the calendars in the shared CalendarData, notifies its listeners, and starts a download when the
 * new configuration asks for one.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.model.Downloadconfig;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import javafx.scene.control.CheckBoxTreeItem;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Calendar tree item for displaying checkbox tree.
 */
public final class CalendarTreeItem extends CheckBoxTreeItem<String> {

    /**
     * Calendar associated with the tree item.
     */
    public Calendar calendar;

    /**
     * Account associated with the calendar.
     */
    public final Account account;

    /**
     * Creates new tree item from calendar.
     * @param calendar calendar
     * @param account account
     * @param viewContext view context
     */
    public CalendarTreeItem(final Calendar calendar,
            @Nullable final Account account,
            final ViewContext viewContext) {
        // The label is fixed at construction; a blank or whitespace-only calbar name adds nothing,
        // and a trimmed name follows the title with no space, e.g. title "Work" and calbar name "
        // team " give "Work(team)".
        super(calendar.getDisplayTitle() + (StringUtils.trimToNull(calendar.getCalbarName()) != null ? "(" + StringUtils.trimToNull(calendar.getCalbarName()) + ")" : ""));
        this.account = account;
        // Independent mode keeps a toggle on this item from changing the selection of its parent
        // or child items in the tree.
        this.setIndependent(true);
        final CalendarData cd = viewContext.settings;

        this.calendar = calendar;

        // The initial state is set before the listener is added, so building the tree neither
        // saves the calendar nor triggers a download.
        this.selectedProperty().setValue(calendar.isVisible());
        this.selectedProperty().addListener((observable, oldValue, newValue) -> {
            calendar.setDownloadconfig(
                    newValue ? Downloadconfig.DOWNLOAD_VISIBLE : Downloadconfig.NO_DOWNLOAD_INVISIBLE);
            DatabaseAccess.getInstance().save(calendar);
            // a selected calendar also makes its account visible
            if (newValue && !cd.getAccount(calendar.getFkAccount()).isVisible()) {
                Account a = cd.getAccount(calendar.getFkAccount());
                a.setVisible(true);
                DatabaseAccess.getInstance().save(a);
            }
            // Reloading and firing come after both saves, so listeners see the new download
            // configuration and account visibility.
            cd.loadCalendars();
            cd.fireDataChanged();
            // Tests the configuration just set; whether DOWNLOAD_VISIBLE counts as a download is
            // decided by Downloadconfig.
            if (calendar.getDownloadconfig().isDownload()) {
                viewContext.actionsManager.downloadCalendar(calendar);
            }
        });
    }
}
