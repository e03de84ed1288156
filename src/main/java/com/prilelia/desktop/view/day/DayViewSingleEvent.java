package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.CalendarFilterListener;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.HtmlTextRenderer;
import com.prilelia.desktop.foundation.SceneStyler;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EditingEvent;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.MyLabel;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ResourceBundle;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

import unnamed.StageWindow;

/**
 * A single event shown in the day view.
 */
public class DayViewSingleEvent extends Region implements SelectableEvent {

	/**
	 * The background rectangle.
	 */
	public Rectangle backgroundRectangleShape;

	/**
	 * The container for the text and icons.
	 */
	private VBox contentBox;

	/**
	 * The event that is being shown.
	 */
	private SimpleEvent event;

	private final CalendarActionsManager actionsManager;

	private CalendarData calendarData;

	private final ResourceBundle resourceBundle;

	/**
	 * If this is being dragged (switched to gray).
	 */
	private boolean dragging;

	/**
	 * The title node.
	 */
	private Region titleNode;

	/**
	 * The label with the event time.
	 */
	private MyLabel titleLabel;

	/**
	 * If this event is being edited.
	 */
	private boolean editing;

	/**
	 * If this event is selected.
	 */
	private boolean selected;

	/**
	 * The listener for selection changes.
	 */
	private final CalendarFilterListener selectionListener = () -> {
		// Restyle only when this event's selection state actually changes, not on every selection
		// change in the calendar.
		boolean s = calendarData.isSelected((CalendarItem) event);
		if (s != selected) {
			selected = s;
			refreshStyle();
		}
	};

	/**
	 * The listener for changes of the edited event.
	 */
	private CalendarFilterListener editingListener;

	/**
	 * Compact mode: too low for separate time and title rows.
	 */
	private boolean compactMode;

	/**
	 * Creates a single event.
	 * @param actionsManager The manager for actions for clicking on the event.
	 * @param calendarData The data to use for the text.
	 * @param resourceBundle The resources to use.
	 * @param modularView The modular view.
	 */
	public DayViewSingleEvent(final CalendarActionsManager actionsManager, final CalendarData calendarData, final ResourceBundle resourceBundle, final ViewContext modularView) {

		this.actionsManager = actionsManager;
		this.calendarData = calendarData;
		this.resourceBundle = resourceBundle;

		this.setOnMouseClicked(ev -> {
			// Clicks that end a drag are ignored, so dropping an event does not also open it.
			System.out.println("Clicked on " + this.event.getTitle());
			if (!this.dragging) {
				actionsManager.onEventClicked(this.getEvent(), DialogUtils.toClickPosition(ev));
			}
		});

		// Dragging the chip moves the event: the day view's layout takes the drop at its new time.
		this.setOnDragDetected(ev -> {
			if (PropertyUtils.getBooleanProperty("dragdrop", true) && this.event.isDraggable() && calendarData.isEditable(this.event)) {
				ClipboardContent content = new ClipboardContent();
				content.putString(this.event.getDisplayTitle(calendarData));
				content.put(DragDropContainer.dataFormat, this.event.getDisplayTitle(calendarData));
				startDragAndDrop(TransferMode.ANY).setContent(content);
				DragDropContainer.draggedEvent = this.event;
				setDragging(true);
				ev.consume();
			}
		});
		this.setOnDragDone(ev -> setDragging(false));

		// Add the clip to the area.
		Rectangle clip = new Rectangle();
		// The clip follows the layout bounds, so text taller or wider than the chip is cut at its
		// edges.
		this.setClip(clip);
		// The clip has no size of its own; without this listener it would stay 0×0.
		this.layoutBoundsProperty().addListener((obs, oldBounds, newBounds) -> {
			clip.setWidth(newBounds.getWidth());
			clip.setHeight(newBounds.getHeight());
		});

		// Prepare the content box.
		this.contentBox = new VBox();
		this.updatePadding();
		this.contentBox.setSpacing(0);
		this.contentBox.getStyleClass().add("event-chip");
		if (PropertyUtils.getBooleanProperty("dayborderevents", false)) {
			this.contentBox.getStyleClass().add("eventborder");
		}
		this.getChildren().add(this.contentBox);

		// Listen for changes to the selection while in a scene, so chips dropped on a refresh are
		// not kept by the calendar data.
		this.selected = calendarData.isSelected((CalendarItem) this.event);
		calendarData.selectionListeners.listenWhileShown(this, this.selectionListener);

		EventFormatter.setupDragDrop(this, this, modularView);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();

		// Limit the content box to the available height.
		this.contentBox.setMinHeight(0);
		// The content box may not exceed the inner height; the minimum height of 0 lets it shrink
		// below its children's preferred height.
		this.contentBox.setMaxHeight(this.getHeight() - this.getPadding().getTop() - this.getPadding().getBottom());

		// Make this the right size.
		layoutInArea(this.contentBox, this.getPadding().getLeft(), this.getPadding().getTop(), this.getWidth() - this.getPadding().getLeft() - this.getPadding().getRight(), this.getHeight() - this.getPadding().getTop() - this.getPadding().getBottom(), 0, HPos.LEFT, VPos.TOP);

		// Switch to compact mode if the box is too low.
		Font font = PropertyUtils.getFontProperty("dayeventfont", "13:0");
		// Compact mode starts when 2.5 font heights do not fit, e.g. a 13 pt font needs 32.5 px.
		// Rebuilding only on a change of mode keeps every layout pass from repopulating the chip.
		if (font.getSize() * 2.5 > this.contentBox.getMaxHeight() != this.compactMode) {
			this.compactMode = font.getSize() * 2.5 > this.contentBox.getMaxHeight();
			// Rebuild the content for the new mode.
			this.setEvent(this.event);
		}

		if (!this.editing) {
			// Below 1.5 font heights, the top inset is half the shortfall and negative, e.g. 13 pt
			// needs 19.5 px, so 15 px gives (15 - 19.5) / 2 = -2.25, which shifts the single line
			// up. The editing style sets its own padding, so this is skipped while editing.
			if (font.getSize() * 1.5 > this.contentBox.getMaxHeight()) {
				this.contentBox.setPadding(new Insets((this.contentBox.getMaxHeight() - font.getSize() * 1.5) / 2, 2, 0, 2));
			} else {
				this.updatePadding();
			}
		}
	}

	@Override
	public void resize(double width, double height) {
		super.resize(width, height);

		// Restyling on every resize keeps color, opacity and selection classes current after the
		// day view moves or resizes the chip.
		this.refreshStyle();
	}

	/**
	 * Refreshes the style.
	 */
	private void refreshStyle() {
		// The color is applied as a style.
		String color = dragging ? "#D3D3D3" : "#" + DialogUtils.toHex(EventFormatter.getEventColor(this.event, true, this.calendarData.getCalendar(this.event), false, this.calendarData));

		setPadding(SceneStyler.themedInsets(new Insets(1, 2, 2, 1),1,1));
		String style = "-fx-background-color: " + color + ";";
		if (this.editing) {
			// Editing: drop shadow and border frame.
			style += "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.5), 4, 0.0, 0, 1);-fx-border-color: #555555, #555555, #555555;-fx-border-insets: 0, 0 20 4 20, 0 22 6 22;-fx-border-width: 2, 0 0 1 0, 0 0 1 0;-fx-border-radius: 5px, 0, 0;-fx-padding: 0 -18 0 -18;";
		}
		this.contentBox.setStyle(style);

		// Past events are faded by start time only, compared with the current date of the calendar
		// data.
		if (PropertyUtils.getBooleanProperty("dayfadepastevents", false) && this.event.getStartTime().before(this.calendarData.getNow())) {
			this.contentBox.setOpacity(0.5);
		}

		// Exactly one of "selectedevent" and "unselectedevent" is set at a time.
		DialogUtils.setStyleClass(this.selected, "selectedevent", new Node[]{this.contentBox});
		DialogUtils.setStyleClass(!this.selected, "unselectedevent", new Node[]{this.contentBox});
	}

	/**
	 * @return The associated event.
	 */
	public SimpleEvent getEvent() {
		return this.event;
	}

	/**
	 * Sets the event.
	 * @param e The underlying event.
	 */
	public void setEvent(SimpleEvent e) {
		if (e != this.event) {
			editingListener = null;
		}
		this.event = e;
		populate(e);

		// The editing flag is derived from the event type, so passing a plain event turns the
		// editing style off again.
		setEditing(e instanceof EditingEvent);

		StageWindow.installEventTooltip(this, e, this.calendarData);

		// If editing: track the change.
		if (e instanceof EditingEvent && editingListener == null) {
			// Change notifications are pushed through runLater, so the chip is rebuilt on the FX
			// thread. Only the listener for the current event rebuilds the chip.
			final CalendarFilterListener[] listener = new CalendarFilterListener[1];
			listener[0] = () -> DialogUtils.runLater(() -> {
				if (editingListener == listener[0]) {
					populate(e);
				}
			});
			editingListener = listener[0];
			((EditingEvent) e).simpleChangeListenerManager.addListener(editingListener);
		}
	}

	/**
	 * Redo the content layout.
	 */
	private void populate(final SimpleEvent e) {
		Font dayHeaderFont = PropertyUtils.getFontProperty("dayheaderfont", "13:0");
		Font dayEventFont = PropertyUtils.getFontProperty("dayeventfont", "13:0");

		Color c = DialogUtils.toColor(EventFormatter.getEventColor(e, true, this.calendarData.getCalendar(e), false, this.calendarData));
		Color textColor = DialogUtils.toColor(PropertyUtils.getIntColorProperty("colordaytext", -1));
		if (PropertyUtils.getBooleanProperty("alldayfontcolorswitchbg", false) && DialogUtils.isLight(c)) {
			textColor = DialogUtils.switchTextColor(textColor);
		}

		// Every populate starts from an empty box, so repeated calls do not stack rows.
		this.contentBox.getChildren().clear();

		// Time.
		Integer hours = PropertyUtils.getIntegerProperty("dayhours", 12);
		String timeText = EventFormatter.formatTitleWithTime(e, this.calendarData, null, null,"", false, false, hours);
		this.titleLabel = new MyLabel(timeText);

		boolean s = PropertyUtils.getBooleanProperty("dayshowstatusicons", true);
		// The time row is left out only when "dayhours" is 11 and status icons are switched off.
		boolean twoRows = hours != 11;

		// Row with icons and time.
		HBox iconsAndTime = new HBox();
		iconsAndTime.setAlignment(Pos.CENTER_LEFT);
		if (PropertyUtils.getBooleanProperty("iconsdisplayday", true)) {
			Utils.createEventIconView(e, this.calendarData, iconsAndTime, null);
		}
		iconsAndTime.getChildren().add(styleLabel(this.titleLabel, textColor));
		// Index just after the time label, before any status icons; compact mode inserts the title
		// there.
		int titleIndex = iconsAndTime.getChildren().size();

		this.titleLabel.setTextOverrun(OverrunStyle.CLIP);
		this.titleLabel.setWrapText(false);
		this.titleLabel.setFont(dayHeaderFont);

		if (s) {
			// White text keeps the icons' own colors; any other text color tints them.
			iconsAndTime.getChildren().addAll(EventFormatter.getEventIcons(e, textColor.equals(Color.WHITE)?null:DialogUtils.toIconColor(textColor)));
		}
		boolean showTimeRow = twoRows || s;
		if (showTimeRow) {
			this.contentBox.getChildren().add(iconsAndTime);
		}
		VBox.setVgrow(iconsAndTime, Priority.NEVER);

		this.titleNode = DialogUtils.createTextRegion(e.getDisplayTitle(this.calendarData), dayEventFont, textColor, false, !this.compactMode);
		if (this.titleNode instanceof Label) {
			((Label)this.titleNode).setAlignment(Pos.TOP_LEFT);
		}

		boolean completed = EventFormatter.hasCompletedTag(e.getTitle());
		// Events without the completed tag map to 0 and match no case. Completed events default to
		// 1, fade: opacity 1 - 5 × 0.1 = 0.5 with the default of 5.
		switch (completed ? PropertyUtils.getIntegerProperty("displaycompletedevents", 1) : 0) {
			case 1: // fade
				this.contentBox.setOpacity(1 - PropertyUtils.getIntegerProperty("agendafadepasttr", 5) * 0.1);
				break;
			case 2: // strike through
				titleLabel.getStyleClass().add("strikethrough");
				this.titleNode.getStyleClass().add("strikethrough");
		}

		// Compact mode puts the title on the time row and lets it take the remaining width;
		// otherwise the time label takes the width and the title gets its own row.
		if (this.compactMode && showTimeRow) {
			iconsAndTime.getChildren().add(titleIndex, this.titleNode);
			HBox.setHgrow(this.titleNode, Priority.ALWAYS);
			this.titleNode.setMaxWidth(Double.MAX_VALUE);
		} else {
			HBox.setHgrow(this.titleLabel, Priority.ALWAYS);
			this.titleLabel.setMaxWidth(Double.MAX_VALUE);
			this.contentBox.getChildren().add(this.titleNode);
		}

		// Event location.
		if (e.isHasLocation() && PropertyUtils.getBooleanProperty("daylocation", true)) {
			Region location = DialogUtils.createTextRegion(e.getLocation(), dayEventFont, textColor, false, true);
			if (completed) {
				location.getStyleClass().add("strikethrough");
			}
			this.contentBox.getChildren().add(location);
		}

		// Add the description if available.
		if (e.isHasComment() && PropertyUtils.getBooleanProperty("daydescription", true)) {
			Region description = HtmlTextRenderer.instance.htmlToTextFlow(e.getDisplayComment(), dayEventFont, textColor, null);
			if (completed) {
				description.getStyleClass().add("strikethrough");
			}
			this.contentBox.getChildren().add(description);
		}

		// Refresh the style.
		this.refreshStyle();

		// Add the drop target.
		DialogUtils.installDropTarget(this, this.resourceBundle, this.actionsManager, this.calendarData, e);
	}

	/**
	 * Applies the padding to the text container.
	 */
	private void updatePadding() {
		// The themed default padding, which layoutChildren replaces while the chip is shorter than
		// 1.5 font heights.
		this.contentBox.setPadding(SceneStyler.themedInsets(new Insets(2), 1, 3));
	}

	/**
	 * Applies clipping, text color and wrapping to a label.
	 * @param label The label to be styled.
	 * @param textColor The text color.
	 * @return The same label.
	 */
	private static Label styleLabel(Label label, Color textColor) {
		label.setTextOverrun(OverrunStyle.CLIP);
		label.setTextFill(textColor);

		// Wrapping is on here but switched off again for the time label after this call.
		label.setWrapText(true);

		return label;
	}

	/**
	 * Returns if this is being dragged.
	 *
	 * @return True for if this is being dragged.
	 */
	public boolean isDragging() {
		return dragging;
	}

	/**
	 * Sets whether we're being dragged.
	 *
	 * @param dragging True if we're being dragged.
	 */
	@Override
	public void setDragging(boolean dragging) {
		// Restyle only on a real change of the drag state.
		if (dragging != this.dragging) {
			this.dragging = dragging;
			refreshStyle();
		}
	}

	/**
	 * @return True for if we're in editing mode.
	 */
	public boolean isEditing() {
		return editing;
	}

	/**
	 * Sets a new event editing flag.
	 * @param editing True for the event being edited.
	 */
	public void setEditing(boolean editing) {
		// Always restyles, even when the flag is unchanged, since setEvent relies on this to apply
		// the colors of a new event.
		this.editing = editing;
		refreshStyle();
	}

	@Override
	public SimpleEvent getSimpleEvent() {
		return event;
	}
}
