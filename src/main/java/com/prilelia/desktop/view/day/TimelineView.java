package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;

/**
 * The timeline view.
 */
public class TimelineView extends Region {

	/**
	 * The listener for changes to the hour height in the properties.
	 */
	private final Redrawable hourHeightListener;

	/**
	 * The range of hours that should be shown in the view.
	 */
	private DayViewHours hourRange;

	/**
	 * The height of a single hour section.
	 */
	private SimpleDoubleProperty hourHeight = new SimpleDoubleProperty(PropertyUtils.getIntegerProperty("dayhourheight", 60));

	/**
	 * The top of the current drag of the resize handle; or {@link Double#MIN_VALUE} if none is active.
	 */
	public double startY = Double.MIN_VALUE;

	/**
	 * The location of the drag of the resize handle; or {@link Double#MIN_VALUE} if none is active.
	 */
	public double prevY = Double.MIN_VALUE;


	private DoubleProperty vvalue = new SimpleDoubleProperty(0);

	private DoubleProperty paneHeight = new SimpleDoubleProperty(1);

	/**
	 * If we only change the hour height when we release the mouse key.
	 */
	private boolean changeOnRelease;

	/**
	 * A listener for double-clicks.
	 */
	private TimeClickListener doubleClickListener;

	/**
	 * The font for the labels.
	 */
	private Font font;

	/**
	 * The listener for the time format changing.
	 */
	private Redrawable timeFormatListener;

	/**
	 * Listeners for hour height changes.
	 */
	public List<DayViewListener> hourHeightChangeListenerList = new ArrayList<>();

	private double lastHourHeight = 0;
	private int lastStartHour;
	private int lastEndHour;

	/**
	 * Constructor.
	 */
	public TimelineView() {
		this.hourRange = new DayViewHours(this, this.hourHeight);

		this.setCursor(Cursor.V_RESIZE);
		this.setOnMousePressed(ev -> {
			fireHourHeightWillChange();
			// Listeners are told before the drag starts, and the press point becomes both the
			// anchor and the first delta reference.
			prevY = startY = toLocalY(ev.getY(), paneHeight.get(), vvalue.get());
		});
		this.setOnMouseDragged(ev -> {
			// Drags apply the height live unless only release should apply it.
			updateHourHeight(ev, !changeOnRelease);
			ev.consume();
		});
		this.setOnMouseReleased(ev -> {
			updateHourHeight(ev, changeOnRelease);
			// Clearing prevY keeps the next drag from taking a delta from this one.
			prevY = Double.MIN_VALUE;
			fireHourHeightHasChanged();
		});
		this.setOnMouseClicked(ev -> {
			if (ev.getClickCount() == 2 && doubleClickListener != null) {
				double rawHeight = this.hourHeight.get() * (this.hourRange.endHour - this.hourRange.startHour);
				double scrollTop = vvalue.get() * (rawHeight - scrollPaneHeightProperty().get());
				// Minutes from the top of the view, e.g. 150 px with 60 px per hour gives 150.
				double y = scrollTop + startY;
				double hours = (y / this.hourHeight.get()) * 60;
				doubleClickListener.clickedOnTime((int) hours);

				ev.consume();
			}
		});

		// Listen.
		this.timeFormatListener = this::requestRelayout;
		PropertyUtils.registerRedrawListener(this.timeFormatListener, "maintenanceforcetimeformat");

		// React to external changes to hour height, e.g. on the settings page.
		this.hourHeightListener = () -> {
			int i = PropertyUtils.getIntegerProperty("dayhourheight", 60);
			// Only a differing value is applied, so a height that is already current causes no
			// update.
			if (i != this.hourHeight.intValue()) {
				this.hourHeight.set(i);
				updateHourHeight(null, true);
			}
		};
		PropertyUtils.registerRedrawListener(this.hourHeightListener, "dayhourheight");
	}

	private void requestRelayout() {
		// Forces the labels to be rebuilt in the new time format.
		this.lastHourHeight = 0;
		this.requestLayout();
	}

	/**
	 * Sets the double-click listener.
	 * @param doubleClickListener The new listener.
	 */
	public void setDoubleClickListener(TimeClickListener doubleClickListener) {
		this.doubleClickListener = doubleClickListener;
	}

	/**
	 * Updates the hour height.
	 *
	 * @param ev The mouse event, or null.
	 * @param apply True to apply the new values.
	 */
	private void updateHourHeight(MouseEvent ev, boolean apply) {
		// The time under the drag anchor is taken before the hour height changes, so it can be
		// held in place afterwards.
		double rawHeight = this.hourHeight.get() * (this.hourRange.endHour - this.hourRange.startHour);
		double scrollTop = vvalue.get() * (rawHeight - scrollPaneHeightProperty().get());
		double y = scrollTop + startY;
		double hours = (y / this.hourHeight.get()) * 60;

		if (ev != null) {
			// Delta to the last y location, relative to the viewport.
			double evy = toLocalY(ev.getY(), paneHeight.get(), vvalue.get());
			if (prevY != Double.MIN_VALUE) {
				double mouseDelta = evy - prevY;
				// The hour height never drops below the viewport height divided by the hours
				// shown, e.g. 720 px over 24 hours gives 30 px, so the hours always fill the
				// viewport.
				double newValue = Math.max(this.paneHeight.get() / (this.hourRange.endHour - this.hourRange.startHour), this.hourHeight.get() + mouseDelta);
				System.out.println("New value: " + newValue);

				if (apply) {
					this.hourHeight.set(newValue);
				}
			}
			if (apply) {
				// prevY moves only when a change is applied; with change on release it stays at
				// the press point, so the release applies the whole drag at once.
				this.prevY = evy;
			}
		}

		this.setPrefHeight(this.hourHeight.get() * (this.hourRange.endHour - this.hourRange.startHour));

		// Keep the time at the drag start position in place.
		// New location of that time with the new hour height.
		double newY = (hours / 60) * this.hourHeight.get();
		// Scroll offset that keeps it at startY.
		double topY = newY - startY;
		// As a fraction of the scrollable range.
		double newRawHeight = this.hourHeight.get() * (this.hourRange.endHour - this.hourRange.startHour);
		double vvalueCalculated = topY / (newRawHeight - scrollPaneHeightProperty().get());

		// When the content fits the viewport there is no scroll range; this also avoids dividing
		// by zero or a negative range.
		if (newRawHeight - scrollPaneHeightProperty().get() <= 0) {
			vvalueCalculated = 0;
		}

		System.out.println(
				"Vvalue: " + vvalueCalculated + " hourheight: " + this.hourHeight.get() + " getHeight: " + rawHeight + "scrollheight: " + scrollPaneHeightProperty().get());

		if (apply) {
			// vvalue is a fraction of the scroll range and is kept in [0, 1].
			vvalue.set(Math.max(0d, Math.min(1d, vvalueCalculated)));
		}

		this.requestLayout();
	}

	/**
	 * Converts a y in this view to a y relative to the viewport.
	 */
	private double toLocalY(double evy, double paneHeight, double vvalue) {
		// Removes the scroll offset, vvalue × (view height - viewport height), from a y in this
		// view.
		return evy - (vvalue * (getHeight() - paneHeight));
	}

	@Override
	protected void layoutChildren() {

		// Labels are only rebuilt when the hour height or range changed.
		if (this.lastHourHeight != this.hourHeight.get() || this.lastStartHour != this.hourRange.startHour || this.lastEndHour != this.hourRange.endHour) {
			// Rebuild only when the hour height or range changed.
			this.lastHourHeight = this.hourHeight.get();
			this.lastStartHour = this.hourRange.startHour;
			this.lastEndHour = this.hourRange.endHour;

			// Children for the content.
			this.getChildren().clear();

			DateTimeFormatter df = DateTimeFormatter.ofPattern(Utils.usesTwelveHourClock() ? "hh a" : "HH:mm");
			LocalTime curr = LocalTime.of(0, 0);
			for (int h = this.hourRange.startHour + 1; h < this.hourRange.endHour; h++) {
				int yi = (int) ((h - this.hourRange.startHour) * this.hourHeight.get());
				curr = curr.withHour(h);
				Label timeLabel = new Label(curr.format(df));
				timeLabel.setTextFill(DialogUtils.toColor(PropertyUtils.getIntColorProperty("colortimelinefont", -5658199)));
				if(font != null) {
					timeLabel.setFont(font);
				} else {
					timeLabel.setFont(Font.getDefault());
				}
				this.getChildren().add(timeLabel);
				// Each label is centered on its hour line in a 40 px box and right-aligned 8 px
				// from the edge.
				this.layoutInArea(timeLabel, 0, yi - 20, this.getWidth() - 8, 40, 0, HPos.RIGHT, VPos.CENTER);
			}
		}
	}

	public double getHourHeight() {
		return this.hourHeight.get();
	}


	public SimpleDoubleProperty hourHeightProperty() {
		return this.hourHeight;
	}


	public void setHourHeightProperty(SimpleDoubleProperty hourHeight) {
		this.hourHeight = hourHeight;
	}


	public void setHourHeight(double hourHeight) {
		this.hourHeight.set(hourHeight);
	}


	public double getScrollPaneVvalue() {
		return this.vvalue.get();
	}


	public DoubleProperty scrollPaneVvalueProperty() {
		return this.vvalue;
	}


	public void setScrollPaneVvalue(double scrollPaneVvalue) {
		this.vvalue.set(scrollPaneVvalue);
	}


	public double getScrollPaneHeight() {
		return this.paneHeight.get();
	}


	public DoubleProperty scrollPaneHeightProperty() {
		return this.paneHeight;
	}


	public void setScrollPaneHeight(double scrollPaneHeight) {
		this.paneHeight.set(scrollPaneHeight);
	}


	/**
	 * Sets if the hour height should be changed only when releasing the mouse key.
	 * @param changeOnRelease True for changing only on release.
	 */
	public void setChangeHourHeightOnRelease(boolean changeOnRelease) {
		this.changeOnRelease = changeOnRelease;
	}

	/**
	 * Sets the font, which also sets the width of the container.
	 * @param font The font to be set.
	 */
	public void setFont(Font font) {
		this.font = font;

		// Width follows the font, e.g. 13 pt gives 13 × 4 + 2 = 54 px.
		this.setPrefWidth(font.getSize() * 4 + 2);

		// Schedule a repaint; the labels are rebuilt with the new font.
		this.lastHourHeight = 0;
		this.setNeedsLayout(true);
	}

	/**
	 * Add a hour height changed listener.
	 * @param l The listener.
	 */
	public void addHourHeightChangeListener(DayViewListener l) {
		this.hourHeightChangeListenerList.add(l);
	}

	/**
	 * Fire the "will change" event.
	 */
	public void fireHourHeightWillChange() {
		for (DayViewListener l : this.hourHeightChangeListenerList) {
			// The start of a height change is reported through onShow, and the end through onHide
			// below.
			l.onShow();
		}
	}

	/**
	 * Fire the "has changed" event.
	 */
	public void fireHourHeightHasChanged() {
		for (DayViewListener l : this.hourHeightChangeListenerList) {
			l.onHide();
		}
	}

	/**
	 * Sets a new range listener.
	 * @param hourRange The range listener for the view.
	 */
	public void setStartHourEndHourListener(DayViewHours hourRange) {
		this.hourRange = hourRange;
	}
}
