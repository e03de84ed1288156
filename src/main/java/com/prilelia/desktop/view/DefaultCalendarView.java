package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.Callback3;
import com.prilelia.desktop.foundation.CallbackListener;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.network.contacts.CalendarEventDraft;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.view.custom.BasePane;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;

/**
 * Default implementation for calendar views.
 *
 */
public abstract class DefaultCalendarView extends BasePane implements CalendarView {
	/**
	 * Data listener.
	 */
    private final CalendarDataListener dataListener;
    
    /**
     * Callback to reload the data.
     */
    private final Callback3<CalendarItem2> reloadCallback;
    
    
    /**
     * Calendar Data.
     */
    public CalendarData calendarData;
    
    /**
     * Start date.
     */
    public ObjectProperty<Date> startDate;
    
    /**
     * Actions manager.
     */
    public CalendarActionsManager calendarActionsManager;
    
    /**
     * The property that the selected day is set to.
     */
    private ObjectProperty<Date> selectedDay;

    /**
     * Cons.
     * @param bundle resources.
     * @param calendarData calendar data.
     */
    public DefaultCalendarView(ResourceBundle bundle, CalendarData calendarData) {
    	super(bundle);
        // One listener instance is kept so that leaveView removes the same object that was added.
        this.dataListener = new CalendarDataChangeListener(this);
        this.reloadCallback = this::reloadData;
        // With null data nothing is registered; setCalendarData can be called later.
        if (calendarData != null) {
	        this.setCalendarData(calendarData);
        }
    }

    @Override
    public void setCalendarData(CalendarData calendarData) {
        // Setting the same instance again is a no-op, so listeners are not registered twice.
        if (calendarData != this.calendarData) {
            this.calendarData = calendarData;
            calendarData.addCalendarDataListener(dataListener);
            addTaskDataChangedListener(calendarData);
        }
    }
    
    /**
     * Adds the listener for data changes that reload the data.
     * @param calendarData calendar data.
     */
    protected void addTaskDataChangedListener(CalendarData calendarData) {
		// Task data changes also trigger a full reload through the stored callback.
		calendarData.getTaskManager().taskChangeNotifier.addListener(this.reloadCallback);
    }
    
	@Override
	public void setStartDate(
			ObjectProperty<Date> startDate) {
		this.startDate = startDate;
	}
	
    @Override
	public void setCalendarActionsManager(CalendarActionsManager calendarActionsManager) {
		this.calendarActionsManager = calendarActionsManager;
	}
    
    /**
	 * Sets the property that the selected day is set to.
	 * @param dateProperty Property.
	 */
	@Override
	public void setSelectedDayProperty(ObjectProperty<Date> dateProperty) {
		this.selectedDay = dateProperty;
	}


	@Override
	public void prevNextDay(
			ObjectProperty<Date> startOfFirstSelectedDay,
			final Direction direction) {
		// Moves one day forward for NEXT and one day back for any other direction, using the
		// calendar's own day offset.
		startOfFirstSelectedDay.setValue(
				this.calendarData.addDays(direction == Direction.NEXT ? 1 : -1, startOfFirstSelectedDay.get()));
    	// In case that a date is selected.
		if (this.selectedDay != null) {
			// Keeps a bound selected day in step with the shown day.
			this.selectedDay.set(startOfFirstSelectedDay.get());
		}
    	
	}
	
	@Override
	public void modifyStartDateOfNewEvent(CalendarEventDraft draftForNewEvent) {
		// Do nothing.
	}
	
	@Override
	public void leaveView() {
		// Requires calendarData to be set. Only the data listener is removed here.
		this.calendarData.removeCalendarDataListener(dataListener);
	}

	@Override
	public List<Date> getVisibleDays() {
		// Views that show days override this. The default is an immutable empty list.
		return Collections.emptyList();
	}	
}
