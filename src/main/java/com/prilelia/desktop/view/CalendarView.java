package com.prilelia.desktop.view;

import com.prilelia.desktop.network.contacts.CalendarEventDraft;

import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;

/**
 * Interface for views showing calendar events.
 *
 */
public interface CalendarView extends CalendarLayoutBase {

	/**
	 * Direction of paging.
	 */
	enum Direction {
		NEXT, PREV
	}

	/**
	 * Moves the given day by one day.
	 *
	 * @param startOfFirstSelectedDay
	 *            The property holding the day; it is set to the new day.
	 * @param direction
	 *            Whether to move to the next or to the previous day.
	 */
	void prevNextDay(ObjectProperty<Date> startOfFirstSelectedDay, Direction direction);

	/**
	 * Fixes the start date of the new event (that's currently specified in the
	 * CalendarEventDraft).
	 *
	 * @param draft
	 *            Draft for the new event.
	 */
	void modifyStartDateOfNewEvent(CalendarEventDraft draft);

    /**
     * Called when the view is left.
     */
    void leaveView();

    /**
     * Returns a list of all visible days.
     */
    List<Date> getVisibleDays();

}
