/*
 * Because the list is observable, its listeners are told whenever the shown dates change.
 */
package com.prilelia.desktop.view;

import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Holds the list of dates the main calendar view currently shows.
 */
public class DateListHolder {

    public final ObservableList<Date> dates = FXCollections.observableArrayList();
}
