/*
 * Shows the calendars in a tree under a hidden root: calendar folders first, sorted by their sort
 * order, then one expanded node per account with its calendars as check box items. rebuild creates
 * the whole tree from CalendarData and the stored folders. It runs once at construction and again,
 * on the JavaFX application thread, whenever the calendar data changes. Right-clicking a selected
 * calendar item opens a CalendarContextMenu for that one calendar.
 */
package com.prilelia.desktop.view.calendars;

import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.BaseSettings;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.CalendarFolder;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.view.CalendarTreeItem;
import com.prilelia.desktop.view.custom.ModuleBasePane;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.layout.AnchorPane;

/**
 * The calendar list module: the calendars by account, each with a check box that downloads and
 * shows it or hides it; the context menu works on the selected calendar.
 */
public class TreeCalendarView extends ModuleBasePane {

    /**
     * Its root is never shown; rebuild replaces the root's children.
     */
    private final TreeView<String> treeView = new TreeView<>(new TreeItem<>());

    /**
     * Returned unchanged by getSettingsString.
     */
    private final String settings;

    private final CalendarDataListener dataListener = new CalendarDataListener() {
        @Override
        public void calendarDataChanged() {
            // Queued with runLater so the tree is rebuilt on the JavaFX application thread
            // whatever thread reports the change.
            Platform.runLater(TreeCalendarView.this::rebuild);
        }

        @Override
        public void calendarDataFilterChanged() {
        }
    };

    public TreeCalendarView(ViewContext context, BaseSettings baseSettings, String settings) {
        super(context, baseSettings);
        this.settings = settings;
        getStyleClass().add("tree-calendar-view");
        treeView.setShowRoot(false);
        // CheckBoxTreeCell gives each item a check box; what checking does is decided by the tree
        // item classes.
        treeView.setCellFactory(CheckBoxTreeCell.forTreeView());
        treeView.setOnContextMenuRequested(event -> {
            TreeItem<String> item = treeView.getSelectionModel().getSelectedItem();
            // Only calendar items get a menu; folder and account nodes are ignored.
            if (item instanceof CalendarTreeItem) {
                List<Calendar> calendars = new ArrayList<>();
                calendars.add(((CalendarTreeItem) item).calendar);
                ContextMenu menu = new CalendarContextMenu(context, getScene().getWindow()).createMenu(calendars);
                menu.show(treeView, event.getScreenX(), event.getScreenY());
            }
        });
        // Zero anchors on all sides make the tree fill the pane.
        AnchorPane.setTopAnchor(treeView, 0.0);
        AnchorPane.setRightAnchor(treeView, 0.0);
        AnchorPane.setBottomAnchor(treeView, 0.0);
        AnchorPane.setLeftAnchor(treeView, 0.0);
        getChildren().add(treeView);
        // Built before the listener is added, so the first tree does not wait for a data change.
        rebuild();
        context.settings.addCalendarDataListener(dataListener);
    }

    /**
     * One item per account with a calendar item per calendar, in the calendar order.
     */
    private void rebuild() {
        CalendarData calendarData = programSettings.settings;
        // Keyed by account key; insertion order makes the accounts appear in the order of their
        // first calendar.
        Map<Integer, TreeItem<String>> accounts = new LinkedHashMap<>();
        for (Calendar calendar : calendarData.getCalendars()) {
            Account account = calendarData.getAccount(calendar.getFkAccount());
            TreeItem<String> accountItem = accounts.get(calendar.getFkAccount());
            if (accountItem == null) {
                // A calendar whose account is not found still gets a group, with an empty name.
                accountItem = new TreeItem<>(account != null ? account.getName() : "");
                accountItem.setExpanded(true);
                accounts.put(calendar.getFkAccount(), accountItem);
            }
            accountItem.getChildren().add(new CalendarTreeItem(calendar, account, programSettings));
        }
        List<TreeItem<String>> items = new ArrayList<>();
        // Calendar folders come first; checking one shows or hides all of its calendars.
        List<CalendarFolder> folders = new ArrayList<>(DatabaseAccess.getInstance().findAll(CalendarFolder.class));
        folders.sort(Comparator.comparingInt(folder -> folder.sortOrder));
        for (CalendarFolder folder : folders) {
            items.add(new CalendarFolderTreeItem(folder, programSettings));
        }
        items.addAll(accounts.values());
        // setAll replaces the previous nodes in one change.
        treeView.getRoot().getChildren().setAll(items);
    }

    public TreeView<String> getTreeView() {
        return treeView;
    }

    @Override
    public String getXMLFilename() {
        return null;
    }

    @Override
    public String getSettingsString() {
        return settings;
    }

    @Override
    public String getNodeName(ViewContext context) {
        return context.bundle.getString("calendars");
    }
}
