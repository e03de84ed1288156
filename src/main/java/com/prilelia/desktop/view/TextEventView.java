/*
 * Builds a calendar event chip. The constructor decides whether the event gets a colored
 * background bar, fills the inherited content box through addLabelsToVBox, and then applies
 * padding and style from TextItemView. When an actions manager is given, it wires selection and
 * opening on clicks, a context menu and, for editable draggable events, drag-and-drop that records
 * the chip's origin in the shared static fields of DragDropContainer. Editing events rebuild their
 * labels whenever the event reports a change. Selection highlighting starts from the storage's
 * state at construction and then follows it through refreshListener.
 */
package com.prilelia.desktop.view;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.CalendarFilterListener;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EditingEvent;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.day.SelectableEvent;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import unnamed.StageWindow;

/**
 * Shows one calendar event as a text chip. The selection style follows the storage through
 * refreshListener, which is registered while the view is in a scene.
 */
public class TextEventView extends TextItemView implements SelectableEvent {
    /**
     * Rebuilds the labels of an editing event; it is assigned only when the event is an
     * EditingEvent and stays null otherwise.
     */
    private CalendarFilterListener labelsRefresher;

    /**
     * The event shown; backgroundColor and refreshListener also read it.
     */
    private SimpleEvent event;
    /**
     * Name of a boolean property that decides whether addLabelsToVBox adds the event icon view;
     * null means the icon view is always added.
     */
    private String propertyKey;
    private boolean showIcons;
    /**
     * Used only when no background bar is drawn: true colors the title with the event color and
     * leaves out the leading event icon.
     */
    private boolean useTitleColor;
    private ViewContext modularLayout;

    // Updates the selection style when the selection in the storage changes.
    private final CalendarFilterListener refreshListener = () -> {
        // Re-styles only when the selected state actually flips, so notifications about other
        // items cost just this lookup.
        boolean selectedNow = storage.isSelected((CalendarItem) event);
        if (selectedNow != selected) {
            selected = selectedNow;
            refreshStyle();
        }
    };

    public TextEventView(
            final SimpleEvent simpleEvent,
            final CalendarData storage,
            final CalendarActionsManager actionsManager,
            final boolean fallbackBackgroundEventBar,
            final boolean substituteAlldayBackgroundEventBar,
            final Date begin,
            final Date end,
            final boolean textBold,
            final Color backgroundColor,
            final Font font,
            final String fontProperty,
            final int dateAndTimeFormat,
            final boolean italic,
            final boolean showIcons,
            final boolean appendLocation,
            final ResourceBundle bundle,
            final boolean displayColorAtTitle,
            final CellStyle commentTrimToLines,
            final LocationLabelStyle showLocation,
            final ViewContext modularLayout) {
        super(storage);

        this.event = simpleEvent;
        this.propertyKey = fontProperty;
        this.showIcons = showIcons;
        this.useTitleColor = displayColorAtTitle;
        this.modularLayout = modularLayout;

        // A bar is drawn in two cases: the event is shown as all-day within begin..end and
        // fallbackBackgroundEventBar is set, or the event is timed and
        // substituteAlldayBackgroundEventBar is set. For example, a timed meeting with only the
        // substitute flag on gets a bar, while the same meeting with only the fallback flag gets
        // none unless isShownAsAllday reports it as all-day for this range.
        backgroundBar = (CalendarData.isShownAsAllday(simpleEvent, begin, end)
                && fallbackBackgroundEventBar)
                || (!simpleEvent.isAllday() && substituteAlldayBackgroundEventBar);

        // Add labels to the content box.
        addLabelsToVBox(simpleEvent, storage, contentBox, begin, end, textBold, backgroundColor,
                font, dateAndTimeFormat, italic, appendLocation,
                commentTrimToLines, showLocation, actionsManager);

        // Padding and the first style pass depend on backgroundBar, so both must come after it is
        // computed.
        setupPadding();
        refreshStyle();

        // implement context menu and drag'n'drop
        if (actionsManager != null) {
            // Two handlers are passed. The first selects the event: Shift adds it to the existing
            // selection, otherwise the click's modifier flags are forwarded. The second opens the
            // stored copy of the event, but only if it is selectable and editable. Both consume
            // the mouse event even when nothing is done, so these clicks never reach the parent.
            this.setOnMouseClicked(new SingleDoubleClickHandler((eventFired) -> {
                MouseEvent e = (MouseEvent) eventFired;
                if (simpleEvent.isSelectable()) {
                    if (e.isShiftDown()) {
                        actionsManager.addToSelection(simpleEvent);
                    } else {
                        actionsManager.selectEvent(simpleEvent, DialogUtils.getModifierFlags(e));
                    }
                }
                e.consume();
            }, (eventFired) -> {
                MouseEvent e = (MouseEvent) eventFired;
                if (simpleEvent.isSelectable() && storage.isEditable(simpleEvent)) {
                    actionsManager.openEvent(storage.getEvent(simpleEvent));
                }
                e.consume();
            }));

            DialogUtils.installContextMenu(this, bundle, actionsManager, storage, simpleEvent);

            // Drag support is installed only for editable, draggable events, and only when an
            // actions manager exists.
            if (storage.isEditable(simpleEvent) && simpleEvent.isDraggable()) {
                this.setOnDragDetected((eventFired) -> {
                    MouseEvent mouseEvent = (MouseEvent) eventFired;
                    // The dragdrop property is read at each drag start, so turning it off takes
                    // effect without rebuilding the chip.
                    boolean dragDropEnabled = PropertyUtils.getBooleanProperty("dragdrop", true);
                    if (!dragDropEnabled)
                        return;

                    Dragboard db = startDragAndDrop(TransferMode.ANY);
                    // A snapshot of the chip becomes the image shown under the cursor while
                    // dragging.
                    Image snapshot = StageWindow.snapshotRegion(this, 0);
                    db.setDragView(snapshot);

                    // we store the view itself, the parent layout, its index and its position to
                    // restore the view in case the drag'n'drop operation is cancelled
                    if (DragDropContainer.draggedView != this) {
                        // The origin is recorded only when this view is not already the dragged
                        // view, so a repeated detection keeps the first recorded parent, index and
                        // position. The parent must be a Pane, since it is cast without a check.
                        DragDropContainer.draggedView = this;
                        DragDropContainer.sourceParent = (Pane) this.getParent();
                        DragDropContainer.sourceIndex = ((Pane) this.getParent()).getChildren().indexOf(this);
                        DragDropContainer.sourcePosition = new Point2D(this.getLayoutX(), this.getLayoutY());
                        DragDropContainer.draggedContainer = simpleEvent.createDragDropContainer();
                    }

                    // create clipboard content
                    String title = simpleEvent.getDisplayTitle(storage);
                    // The title goes on the dragboard twice: as plain text for other drop targets
                    // and under the application's own data format.
                    ClipboardContent content = new ClipboardContent();
                    content.putString(title);
                    content.put(DragDropContainer.dataFormat, title);
                    db.setContent(content);

                    // Set on every drag start, unlike the origin fields above.
                    DragDropContainer.draggedEvent = simpleEvent;

                    mouseEvent.consume();
                });

                EventFormatter.setupDragDrop(this, this, modularLayout);
            }
        }

        // Editing events get the editing border from TextItemView; setEditing runs refreshStyle
        // again.
        setEditing(simpleEvent instanceof EditingEvent);
        if (simpleEvent instanceof EditingEvent) {
            // Clears and refills the whole content box with the same arguments the constructor
            // used, so a changed title, time or color shows without replacing the view.
            labelsRefresher = () -> {
                contentBox.getChildren().clear();
                addLabelsToVBox(simpleEvent, storage, contentBox, begin, end, textBold,
                        backgroundColor, font, dateAndTimeFormat, italic, appendLocation,
                        commentTrimToLines, showLocation, actionsManager);
            };
            ((EditingEvent) simpleEvent).simpleChangeListenerManager.addListener(labelsRefresher);
        }

        // The initial state is read here; the listener is added only while the view is in a
        // scene, so views dropped on a refresh are not kept by the storage. On being shown it
        // catches up with selection changes it missed.
        selected = storage.isSelected((CalendarItem) simpleEvent);
        refreshStyle();
        storage.selectionListeners.listenWhileShown(this, refreshListener);
    }

    /**
     * Builds the chip content in this order: an optional completion checkbox, the main row with
     * icons and title, then optional location and comment lines. Labels go into vbox, or into a
     * new box beside the checkbox. In that case the checkbox row is added to contentBox whatever
     * vbox is.
     */
    protected void addLabelsToVBox(
            final SimpleEvent simpleEvent,
            final CalendarData storage,
            final VBox vbox,
            final Date begin,
            final Date end,
            final boolean textBold,
            final Color backgroundColor,
            final Font font,
            final int dateAndTimeFormat,
            final boolean italic,
            final boolean appendLocation,
            final CellStyle commentTrimToLines,
            final LocationLabelStyle showLocation,
            final CalendarActionsManager actionsManager) {
        VBox targetVbox = vbox;

        // The checkbox appears only when the eventsfloatingagendacheckbox property is on and
        // EventFormatter allows drops onto the event's calendar.
        if (PropertyUtils.getBooleanProperty("eventsfloatingagendacheckbox", false)) {
            if (EventFormatter.isDropAllowed(simpleEvent, storage.getCalendar(simpleEvent))) {
                CheckBox checkBox = new CheckBox();
                checkBox.setPadding(new Insets(4));

                // Use a change listener to update the event.
                checkBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                    // Completion is derived from the title tag, so the listener writes only when
                    // the new box state differs from it. completeEvent then updates the event and
                    // all views are refreshed.
                    boolean oldChecked = EventFormatter.hasCompletedTag(simpleEvent.getTitle());
                    if (newValue != oldChecked) {
                        EventFormatter.completeEvent(
                                storage,
                                simpleEvent,
                                newValue,
                                true,
                                new ConvertTranslations());
                        actionsManager.refreshViews();
                    }
                });
                // Set after the listener is attached. The value matches the title tag, so the
                // listener sees no difference and the event is not changed.
                checkBox.setSelected(EventFormatter.hasCompletedTag(simpleEvent.getTitle()));

                // The labels below go into a new box next to the checkbox.
                targetVbox = new VBox();
                HBox statusBox = new HBox(checkBox, targetVbox);
                statusBox.setAlignment(Pos.CENTER_LEFT);
                this.contentBox.getChildren().add(statusBox);
            }
        }

        // For timed events this text is replaced below by the display title formatted with its
        // time.
        String title = simpleEvent.getTitleText(
                storage, new ConvertTranslations(), begin, false, false);

        // Events that are not all-day get a title formatted with their time.
        if (!simpleEvent.isAllday()) {
            title = EventFormatter.formatTitleWithTime(
                    simpleEvent, storage, begin, end, simpleEvent.getDisplayTitle(storage), true,
                    false, dateAndTimeFormat);
        }

        if (appendLocation && simpleEvent.isHasLocation()) {
            // The location is trimmed and appended after an at sign; for example, the title Lunch
            // with location "Cafe " becomes "Lunch @Cafe".
            title = title + " @" + simpleEvent.getLocation().trim();
        }

        // Calculate color at events
        Color eventColor = DialogUtils.toColor(EventFormatter.getEventColor(
                simpleEvent, true, storage.getCalendar(simpleEvent), false, storage));
        // Text color: on a bar it is backgroundColor, or its inverse when alldayfontcolorswitchbg
        // is on and the event color is dark. Without a bar it is the event color only if
        // useTitleColor is set; otherwise it stays null and the label keeps its default color.
        Color colorForEvent = null;
        if (backgroundBar) {
            if (PropertyUtils.getBooleanProperty("alldayfontcolorswitchbg", false)
                    && DialogUtils.isDarkColor(eventColor)) {
                colorForEvent = DialogUtils.invertColor(backgroundColor);
            } else {
                colorForEvent = backgroundColor;
            }
        } else if (useTitleColor) {
            colorForEvent = eventColor;
        }

        // Color adjustment for the icons, depending on the background.
        ColorAdjust adjust = null;
        // Icons on a plain background use the shared iconAdjust; on a bar they are adjusted for
        // its color, and on a white bar they are left unadjusted.
        if (!backgroundBar) {
            adjust = DialogUtils.iconAdjust;
        } else if (!backgroundColor.equals(Color.WHITE)) {
            adjust = DialogUtils.adjustFor(backgroundColor);
        }

        final Region mainLabel = DialogUtils.createLabel(
                title, font, colorForEvent, textBold, italic);

        boolean completedEventCrossed = EventFormatter.hasCompletedTag(simpleEvent.getTitle());
        if (completedEventCrossed) {
            final int completedEventType = PropertyUtils.getIntegerProperty(
                    "displaycompletedevents", 1);
            // displaycompletedevents selects how completed events look: 1 fades the label box, 2
            // strikes the title through, and any other value leaves it unchanged.
            switch (completedEventType) {
                case 1:
                    final int intensity = PropertyUtils
                            .getIntegerProperty("agendafadepasttr", 5);
                    // Each step of agendafadepasttr removes a tenth of the opacity; the default 5
                    // gives 0.5, and 3 would give 0.7.
                    targetVbox.setOpacity(1.0 - (0.1 * intensity));
                    break;
                case 2:
                    mainLabel.getStyleClass().add("strikethrough");
                    break;
            }
        }

        if (colorForEvent != null) {
            // An explicit fill is set only when a text color was chosen; otherwise the stylesheet
            // colors stay in effect.
            mainLabel.setStyle("-fx-fill: #" + DialogUtils.toHexString(colorForEvent));
        }

        final HBox mainRow = new HBox();
        mainRow.setAlignment(Pos.CENTER_LEFT);

        // The event icon leads the row only when the color is shown neither as a bar nor as the
        // title color, and the row then aligns on the text baseline.
        if (!backgroundBar && !useTitleColor) {
            mainRow.getChildren().add(DialogUtils.createEventIcon(simpleEvent, storage));
            mainRow.setAlignment(Pos.BASELINE_LEFT);
        }

        if (propertyKey == null || PropertyUtils.getBooleanProperty(propertyKey, true)) {
            Utils.createEventIconView(simpleEvent, storage, mainRow, null);
        }

        mainRow.getChildren().add(mainLabel);

        // Lets the title take all remaining width, so the trailing icons sit at the right edge.
        mainLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(mainLabel, Priority.ALWAYS);

        if (italic) {
            // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so italic rows are held at their
            // preferred height.
            mainRow.setMinHeight(Double.NEGATIVE_INFINITY);
            mainRow.setMaxHeight(Double.NEGATIVE_INFINITY);
        }

        if (showIcons) {
            mainRow.getChildren().addAll(EventFormatter.getEventIcons(simpleEvent, adjust));
        }

        targetVbox.getChildren().add(mainRow);
        //
        // Location label.
        //
        if (showLocation != null && showLocation.showLocation
                && simpleEvent.isHasLocation()) {
            // The font falls back to the chip font. A null or zero color in the location style
            // means it has no color of its own, so the title's text color is used.
            targetVbox.getChildren().add(DialogUtils.createLabel(
                    simpleEvent.getLocation(),
                    showLocation.font != null ? showLocation.font : font,
                    showLocation.color != null && showLocation.color != 0
                            ? DialogUtils.toColor(showLocation.color)
                            : colorForEvent));
        }
        //
        // Comment label.
        //
        // If the cell style shows comment lines, add the comment of the event.
        if (commentTrimToLines.linesToShow != 0 && simpleEvent.isHasComment()) {
            // A comment is shown only when the cell style allows a nonzero number of lines; its
            // font and color fall back the same way as for the location label.
            targetVbox.getChildren().add(DialogUtils.createLabel(
                    simpleEvent.getDisplayComment(),
                    commentTrimToLines.getFont() != null ? commentTrimToLines.getFont() : font,
                    commentTrimToLines.getColor() != null && commentTrimToLines.getColor() != 0
                            ? DialogUtils.toColor(commentTrimToLines.getColor())
                            : colorForEvent
            ));
        }

        // Heights go back to computed sizes so the chip grows with its labels; TextItemView
        // reports a horizontal content bias, so the height is derived from the width.
        VBox.setVgrow(mainRow, Priority.NEVER);
        targetVbox.setPrefHeight(Region.USE_COMPUTED_SIZE);
        targetVbox.setMaxHeight(Region.USE_COMPUTED_SIZE);
        setPrefHeight(Region.USE_COMPUTED_SIZE);
        setMaxHeight(Region.USE_COMPUTED_SIZE);
    }

    @Override
    protected final int backgroundColor() {
        // Color of the background bar drawn by TextItemView, recomputed from the event and its
        // calendar on every call.
        return EventFormatter.getEventColor(this.event, true, storage.getCalendar(this.event), false, storage);
    }

    @Override
    public SimpleEvent getSimpleEvent() {
        return this.event;
    }
}
