/*
 * Renders one task as a row inside the inherited content box: a completion bullet, an optional
 * priority icon, the title and the task icons. The constructor reads the bar setting, builds the
 * row through addTaskRow and applies padding and style. redraw re-reads the bar setting and
 * rebuilds the row whenever one of the registered properties changes. A click on the view selects
 * the task, a single primary click on the bullet toggles completion, and dragging puts the title
 * on the dragboard and records the view's origin in DragDropContainer.
 */
package com.prilelia.desktop.view;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.CalendarFilterListener;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DateFormats;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import unnamed.StageWindow;

public class TextTaskView extends TextItemView implements Redrawable, TaskProvider {
    private GTasksTask task;
    private CalendarActionsManager actionsManager;
    private boolean compact;
    /**
     * Day used to filter reminders when their time is shown in the title.
     */
    private Date referenceDate;
    private TasksAccount account;
    private ViewContext modularLayout;

    // Updates the selection style when the selection in the storage changes.
    private final CalendarFilterListener refreshListener = () -> {
        boolean selectedNow = storage.isSelected(task);
        if (selectedNow != selected) {
            selected = selectedNow;
            refreshStyle();
        }
    };

    private HBox
            // keep a reference to the task row as every time the setup
            // changes, we have to remove and redraw the contained row for redraw()
            taskRow;

    /**
     * Color behind the row, used when the chip has no bar of its own; it decides black or white
     * text, or adaptive CSS when null.
     */
    private Color barColor;

    public TextTaskView(CalendarData storage, GTasksTask task,
                        CalendarActionsManager actionsManager, boolean compact,
                        boolean monthView, Date referenceDate,
                        TasksAccount account, ViewContext modularLayout, Color barColor) {
        super(storage);
        this.task = task;
        this.actionsManager = actionsManager;
        this.compact = compact;
        this.referenceDate = referenceDate;
        this.account = account;
        this.modularLayout = modularLayout;
        // Defaults to true; redraw re-reads this property.
        this.backgroundBar = PropertyUtils.getBooleanProperty("tasksswbackgroundbar", true);
        this.barColor = barColor;

        // redraw() is called when one of these properties changes
        PropertyUtils.registerRedrawListener(this,
                "tasksswbackgroundbar",
                "tasksfontcalviews",
                "tasksshowduedatecalviews",
                "tasksshowremtimecalviews");

        addTaskRow(task, storage, contentBox, compact, monthView);
        setupPadding();
        this.selected = storage.isSelected(task);
        refreshStyle();
        // A click anywhere on the view selects only this task. The bullet consumes its own single
        // primary clicks, so those never reach this handler.
        setOnMouseClicked((eventFired) -> {
            MouseEvent e = (MouseEvent) eventFired;
            actionsManager.selectTask(task, null);
            e.consume();
        });

        // drag'n'drop
        if (PropertyUtils.getBooleanProperty("dragdrop", true)) {
            setOnDragDetected((eventFired) -> {
                MouseEvent mouseEvent = (MouseEvent) eventFired;
                Dragboard db = startDragAndDrop(TransferMode.ANY);
                Image snapshot = StageWindow.snapshotRegion(this, 0);
                db.setDragView(snapshot);
                // we store the view itself, the parent layout, its index
                // and its position to restore the view in case the drag'n'drop operation is cancelled
                if (DragDropContainer.draggedView != this) {
                    // Only the origin is recorded, and only if this view is not already the
                    // dragged view; no drag container or dragged event is set for tasks.
                    DragDropContainer.draggedView = this;
                    DragDropContainer.sourceParent = (Pane) this.getParent();
                    DragDropContainer.sourceIndex = ((Pane) this.getParent()).getChildren().indexOf(this);
                    DragDropContainer.sourcePosition = new Point2D(this.getLayoutX(), this.getLayoutY());
                }

                // create clipboard content
                String title = task.getDisplayTitle(storage);
                ClipboardContent content = new ClipboardContent();
                // The title goes on the dragboard both as plain text and under the application's
                // own data format.
                content.putString(title);
                content.put(DragDropContainer.dataFormat, title);
                db.setContent(content);
                mouseEvent.consume();
            });
        }

        this.selected = storage.isSelected(task);
        // Listens only while in a scene, so rows dropped on a refresh are not kept by the storage.
        storage.selectionListeners.listenWhileShown(this, refreshListener);
    }

    @Override
    protected final int backgroundColor() {
        // Alpha is always forced to 0xff. Red and green come from ColorUtils, and blue is taken
        // from the low byte of the list color, so a list color ending in 0x99 yields blue 0x99.
        int backgroundColor = task.get_thistaskslist().getColor();

        backgroundColor = ColorUtils.argb(
                0xff,
                ColorUtils.red(backgroundColor),
                ColorUtils.green(backgroundColor),
                backgroundColor & 0xff
        );

        return backgroundColor;
    }

    /**
     * Prefixes are applied in order, due date first and reminder time second, so the reminder ends
     * up in front; for example, the title becomes (09:00) (due label) Title.
     */
    private void addTaskRow(GTasksTask task, CalendarData storage, VBox vbox,
                            boolean compact, boolean monthView) {

        // Task title without priority.
        String title = task.getDisplayTitleWithoutPriority(storage);

        // If configured, prepend the due date label.
        if (PropertyUtils.getBooleanProperty("tasksshowduedatecalviews", false) && task.isHasDueDate()) {
            title = "(" + task.getDueDateLabel(storage) + ") " + title;
        }

        // If configured, prepend the time of the first matching reminder.
        if (PropertyUtils.getBooleanProperty("tasksshowremtimecalviews", false) && task.isHasReminders()) {
            // Takes the first reminder, in list order, that does not fall on a day before
            // referenceDate. With a null list or no such reminder, the title stays without this
            // prefix.
            List<Date> reminders = task.getReminders(storage.getTimeZone(), storage, true, storage.getReminderSettings());
            if (reminders != null) {
                for (Date reminder : reminders) {
                    if (!storage.isBeforeDay(reminder, referenceDate)) {
                        title = "(" + DateFormats.getTimeFormat(storage.getTimeZone()).format(reminder) + ") " + title;
                        break;
                    }
                }
            }
        }


        Color color = DialogUtils.toColor(task.getColor());

        // the default color of the text label
        Color titleColor = Color.WHITE;

        // the color of the text label if overdue
        if (task.isOverdueColor(storage.getNow(), storage)) {
            titleColor = DialogUtils.toColor(PropertyUtils.getIntColorProperty(
                    "taskscolorfontoverduecolored", 0xffff0000));
        }

        boolean adaptiveColor = false;

        // if the background bar is off, the bullet and the text label use
        // the same color, which is either black or white depending on
        // the bar color, or adapted via CSS if there is no bar color
        if (!backgroundBar) {
            if (barColor != null) {
                // A light bar color gives black text and bullet, and a dark one gives white.
                color = !DialogUtils.isLight(barColor) ? Color.WHITE : Color.BLACK;
            } else {
                adaptiveColor = true;
                color = null;
            }
            titleColor = color;
        }

        // create the task title label
        Font displayFont = PropertyUtils.getFontProperty("tasksfontcalviews", "13:0");
        Region textLabel = DialogUtils.createLabel(title, displayFont, titleColor, compact, monthView);

        // flag task title as completed
        if (task.isCompleted()) {
            textLabel.getStyleClass().add("strikethrough");
        }

        // mark overdue tasks
        if (task.isOverdueColor(storage.getNow(), storage)) {
            textLabel.getStyleClass().add("overdue-text-task");
        }

        if (adaptiveColor) {
            textLabel.getStyleClass().add("adaptive-text-color");
        }

        taskRow = new HBox();
        Pane circle = new Pane();

        // the task bullet has the color of the text label
        Color borderColor = titleColor;
        // With adaptive color titleColor is null, so the bullet gets no border here and takes it
        // from the adaptive-border-color class instead.
        if (borderColor != null) {
            circle.setBorder(new Border(
                    new BorderStroke(
                            borderColor,
                            BorderStrokeStyle.SOLID,
                            null,
                            new BorderWidths(1.0),
                            new Insets(3.0))));
        }

        if (adaptiveColor) {
            circle.getStyleClass().add("adaptive-border-color");
        }

        // The bullet is fixed at 16 by 16 pixels, and its 3 pixel border insets make the visible
        // ring smaller than that.
        circle.setMinSize(16.0, 16.0);
        circle.setPrefSize(16.0, 16.0);
        circle.setMaxSize(16.0, 16.0);

        circle.setOnMouseClicked(e -> {
            // Only a single primary click toggles completion and is consumed; other clicks are not
            // consumed and reach the view's handler.
            if (e.getClickCount() == 1
                    && e.getButton() == MouseButton.PRIMARY) {
                task.setCompletedAndPerformUpload(
                        !task.isCompleted(), new ColorUtils(), new ConvertTranslations(), storage, true);
                e.consume();
            }
        });

        taskRow.getChildren().add(circle);
        taskRow.setAlignment(Pos.CENTER_LEFT);

        // add the priority icon
        if (task.getPriority() > 0) {
            // Icon size follows the font: 13 pt gives round(14.95) = 15 pixels. The file name
            // carries the priority, such as taskprio2.png for priority 2.
            int iconSize = (int) Math.round(displayFont.getSize() * 1.15);
            ImageView priorityImage = EventFormatter.createAdjustedIcon("taskprio" + task.getPriority() + ".png", null, iconSize);
            HBox.setMargin(priorityImage, new Insets(0.0, 3.0, 0.0, 2.0));
            if (task.isCompleted()) {
                // Completed tasks show their priority icon at half opacity.
                priorityImage.setOpacity(0.5);
            }
            taskRow.getChildren().add(priorityImage);
        }

        taskRow.getChildren().add(textLabel);

        textLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(textLabel, Priority.ALWAYS);


        // Color adjustment for the icons when there is no background bar.
        ColorAdjust adjust = null;
        // Icons get the shared adjustment only without a bar; on a bar they stay unadjusted.
        if (!backgroundBar) {
            adjust = DialogUtils.iconAdjust;
        }

        taskRow.getChildren().addAll(EventFormatter.getTaskIcons(task, adjust, account));

        vbox.getChildren().add(taskRow);
    }

    @Override
    public GTasksTask getTask() {
        return task;
    }

    @Override
    public void redraw() {
        this.backgroundBar = PropertyUtils.getBooleanProperty("tasksswbackgroundbar", true);
        // Clears any background set on the content box before refreshStyle applies the new bar
        // setting.
        this.contentBox.setBackground(null);
        refreshStyle();
        // The old row is removed and a new one is appended at the end of the content box.
        contentBox.getChildren().remove(taskRow);
        addTaskRow(task, storage, contentBox, compact, true);
    }
}
