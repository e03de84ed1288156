/*
 * Draws the backdrop of one day column in the timed day view: shading outside work hours, dotted
 * lines for each hour and minute interval, and an optional vertical separator. layoutChildren
 * discards and rebuilds every shape, and its height is hourHeight times the hour count of the
 * DayViewHours range. The date-dependent background is handed to DialogUtils.refreshDayBackground
 * whenever the start date, the calendar data, the listed colour properties or a layout pass
 * changes things. layoutChildren, the listeners and setEvents read startDate with no null check,
 * so setStartDate has to come before them.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.persistency.TimeOfDay;

import java.util.Date;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * The background for the timed day view: work hours, hour lines and the vertical separator.
 */
public class DayViewTimedBackground extends Region implements CalendarDataListener, ChangeListener<Date> {

	/**
	 * The hour range to be shown.
	 */
	private final DayViewHours hourRange;

	/**
	 * The hour height.
	 */
	private DoubleProperty hourHeight = new SimpleDoubleProperty(60);

	/**
	 * Replays changed with the current date as both old and new value, so only the date background
	 * is redone when a background colour property changes.
	 */
	private final Redrawable todayColorListener;

	/**
	 * Any change to the listed work-time, line or separator properties triggers a full rebuild of
	 * the shapes.
	 */
	private final Redrawable layoutListener;

	/**
	 * The start date.
	 */
	private ObjectProperty<Date> startDate;

	/**
	 * Kept so setStartDate can detach this listener from the previous property before binding to a
	 * new one.
	 */
	private WeakChangeListener<Date> weakStartDateListener;

	private CalendarData calendarData;

	private List<CalendarItem> events;

	/**
	 * Creates a new background.
	 */
	public DayViewTimedBackground() {
		// The range reads hourHeight, and its startHour and endHour drive every y position below.
		this.hourRange = new DayViewHours(this, hourHeight);

		// If this ever changes.
		this.hourHeightProperty().addListener((obs, oldValue, newValue) -> {
			// Example: hourHeight 60 and a 0 to 24 range give a preferred height of 1440.
			this.setPrefHeight(this.hourHeight.get() * (this.hourRange.endHour - this.hourRange.startHour));
			this.requestLayout();
		});

		this.setPrefHeight(this.hourHeight.get() * (this.hourRange.endHour - this.hourRange.startHour));

		this.todayColorListener = () -> changed(startDate, startDate.get(), startDate.get());
		PropertyUtils.registerRedrawListener(this.todayColorListener, "colorbackgroundtoday", "colorbackgroundweekend", "colorbackgroundnormal");

		this.layoutListener = this::layoutChildren;
		PropertyUtils.registerRedrawListener(this.layoutListener, "dayworktime", "dayworkstart", "dayworkend", "colorworkweekday", "colorworktoday", "dayverlin", "daysepwidth", "generalweekenddays", "daysepcolor", "minuteintervallines");

	}

	/**
	 * Repaints the canvas.
	 */
	@Override
	protected void layoutChildren() {
		// Clearing first keeps repeated layout passes from stacking duplicate shapes.
		getChildren().clear();

		// Work hours.
		if (PropertyUtils.getBooleanProperty("dayworktime", false)) {
			Color workHoursColor = calendarData.isToday(startDate.get()) ? DialogUtils.toColor(PropertyUtils.getIntColorProperty("colorworktoday", PropertyUtils.getDefaultWorkTodayColor())) :
					DialogUtils.toColor(PropertyUtils.getIntColorProperty("colorworkweekday", PropertyUtils.getWhiteColor()));
			TimeOfDay todStart = PropertyUtils.getTimeOfDayProperty("dayworkstart", "08:00");
			// Shades from the top down to the work start. Example: start 08:30, startHour 0,
			// hourHeight 60 gives (8 + 0.5 - 0) * 60 = 510.
			int workHourStart = (int) ((todStart.hour + todStart.minute / 60f - this.hourRange.startHour) * hourHeight.get());
			Rectangle workRectStart = new Rectangle(this.getWidth(), workHourStart);
			workRectStart.setFill(workHoursColor);
			getChildren().add(workRectStart);

			TimeOfDay todEnd = PropertyUtils.getTimeOfDayProperty("dayworkend", "18:00");
			int workHourEnd = (int) ((todEnd.hour + todEnd.minute / 60f - this.hourRange.startHour) * hourHeight.get());
			// Shades from the work end to the bottom, so only the work hours keep the plain
			// background. Example: 18:00 gives y 1080 with the defaults above.
			Rectangle workRectEnd = new Rectangle(this.getWidth(), this.getHeight() - workHourEnd);
			workRectEnd.setY(workHourEnd);
			workRectEnd.setFill(workHoursColor);
			getChildren().add(workRectEnd);
		}

		// Minute interval lines.
		int minutesBetween;
		// The stored value is shifted by 2. Default 2 becomes case 4 (60 minutes), -1 gives 10, 0
		// gives 15, 1 gives 30, and anything else gives 5.
		switch (PropertyUtils.getIntegerProperty("minuteintervallines", 2) + 2) {
			case 1:
				minutesBetween = 10;
				break;
			case 2:
				minutesBetween = 15;
				break;
			case 3:
				minutesBetween = 30;
				break;
			case 4:
				minutesBetween = 60;
				break;
			case 5:
			default:
				minutesBetween = 5;
		}

		// The first and last hour boundaries are skipped. A 0 to 24 range draws lines for hours 1
		// through 23.
		for (int h = this.hourRange.startHour + 1; h < this.hourRange.endHour; h++) {
			for(int m=0; m<60; m+=minutesBetween) {
				// Example: h 3, m 15, startHour 0, hourHeight 60 gives 180 + 15 = 195. Adding 0.5
				// puts the 1-pixel line on the pixel centre.
				int yi = (int) ((h - this.hourRange.startHour) * hourHeight.get() + hourHeight.get() / 60 * m);
				float yOffset = 0.5f;
				Line line = new Line(0, yi + yOffset, this.getWidth()-2, yi + yOffset);
				line.setStroke(Color.gray(0.666));
				line.setStrokeWidth(1);
				line.getStrokeDashArray().add(2d);
				line.getStyleClass().add("dayviewdottedhourline");

				this.getChildren().add(line);
			}
		}

		// Vertical separator line, if switched on.
		if (PropertyUtils.getBooleanProperty("dayverlin", false)) {
			int dim = PropertyUtils.getIntegerProperty("daysepwidth", 1);
			// Moves the line left by half its width, rounded up, so it stays inside the column.
			// Width 3 puts it at getWidth() - 2.
			Line line = new Line(this.getWidth() - Math.ceil((double) dim / 2), 0, this.getWidth() - Math.ceil((double) dim / 2), this.getHeight() - 1);
			line.setStroke(Color.gray(0.666));
			line.setStrokeWidth(dim);

			// Default or custom separator color.
			int verticalLineColor = PropertyUtils.getIntegerProperty("daysepcolor", 0);
			// 0 means no custom colour. The style class then lets CSS restyle the line.
			if (verticalLineColor == 0) {
				line.setStroke(Color.gray(0.666));
				line.getStyleClass().add("dayviewverticalseparatorline");
			} else {
				line.setStroke(DialogUtils.toColor(PropertyUtils.getIntColorProperty("daysepcolor", 0)));
			}

			this.getChildren().add(line);
		}

		// Refresh the background for the current date.
		this.changed(this.startDate, this.startDate.get(), this.startDate.get());
	}

	/**
	 * Sets the property with the start date and listens to it.
	 * @param startDateProperty The property with the start date.
	 */
	public void setStartDate(final ObjectProperty<Date> startDateProperty) {
		// Remove the last binding
		if (this.startDate != null) {
			// Without this removal the old property would keep calling changed on this background.
			this.startDate.removeListener(this.weakStartDateListener);
		}

		this.startDate = startDateProperty;

		// Applies the new date at once, before any change event arrives.
		changed(startDateProperty, startDateProperty.get(), startDateProperty.get());
		this.weakStartDateListener = new WeakChangeListener<>(this);
		startDateProperty.addListener(this.weakStartDateListener);
	}

	public void setCalendarData(CalendarData calendarData) {
		this.calendarData = calendarData;

		if (calendarData != null) {
			calendarData.addCalendarDataListener(this);
		}
	}

	/**
	 * Refreshes the background for the new date.
	 */
	@Override
	public void changed(ObservableValue<? extends Date> observable, Date oldDate, Date date) {
		this.refreshBackground(date);
	}

	private void refreshBackground(Date date) {
		DialogUtils.refreshDayBackground(date, this.calendarData, this);
	}

	public double getHourHeight() {
		return this.hourHeight.get();
	}

	public DoubleProperty hourHeightProperty() {
		return this.hourHeight;
	}

	/**
	 * Sets the hour height.
	 *
	 * @param hourHeight The new hour height.
	 */
	public void setHourHeight(double hourHeight) {
		this.hourHeight.set(hourHeight);
	}

	@Override
	public void calendarDataChanged() {
		refreshBackground(startDate.get());

	}

	@Override
	public void calendarDataFilterChanged() {
		refreshBackground(startDate.get());
	}

	public void setEvents(final List<CalendarItem> events) {
		this.events = events;
		// Needs both calendarData and startDate to be set already.
		DialogUtils.applyBackgroundEvents(calendarData, startDate.get(), events, DayViewTimedBackground.this);
	}
}
