/*
 * Builds one row of a task list as a horizontal box: a completion checkbox, an optional fold
 * marker and priority icon, a growing text column and the task's icons on the right. The text
 * column holds the title, or an editable field in edit mode, then the due date with same-day
 * reminder times, then a note that can be cut to a number of lines and followed by link
 * thumbnails. User actions write back through the view context: the checkbox uploads completion,
 * fold controls save the collapsed flag and push MODIFY updates, a primary click opens the task, a
 * secondary press builds a context menu, and a drag stores the task in DragState. Most feature
 * switches are read from PropertyUtils once, while the row is built, so a row keeps the settings
 * it was created with.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.DragState;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.TaskUpdate;
import com.prilelia.desktop.model.ThumbnailCache;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.contacts.CalendarEventDraft;
import com.prilelia.desktop.persistency.DateFormats;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.modularlayout.ViewContext;
import com.fasterxml.jackson.databind.JsonNode;

import app.color.ColorUtils;

import unnamed.StageWindow;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.TextFlow;

public class TaskListEntry extends HBox {

    /**
     * Pixels of left padding per indent level above baseIndent; for example indent 3 with
     * baseIndent 1 adds (3-1)*24 = 48 pixels.
     */
    public static final int INDENT_LEVEL_PIXELS = 24;

    private Task2 task;
    /**
     * Created only in edit mode; focusTextField expects it to be set, so it is meant for entries
     * built with editMode true.
     */
    private TextField titleField=null;
    /**
     * Stored so getDragOverVisualizationType can report the drop position currently shown on this
     * row.
     */
    private DragOverVisualizationType dragOverVisualizationType;
    /**
     * Menu from the last secondary press, or null; while it is set, the next primary click only
     * closes it instead of opening the task.
     */
    private ContextMenu contextMenu;
    private boolean editMode;
    /**
     * Cleared after the first Enter commit, so the listener's finishing callbacks run once per
     * edit and the focus listener stops reporting.
     */
    private TaskEditListener editListener;
    private boolean indented;
    private int baseIndent;
    private TasksAccount tasksAccount;
    /**
     * Assigned only in addLinkThumbnails, so it stays null for rows built without notes; the
     * background Drive loader reads it to find the account.
     */
    private ViewContext layoutContext;

    /**
     * Children are added in the order checkbox, fold marker, priority icon, text column, icons,
     * which fixes their left-to-right order in the row.
     */
    public TaskListEntry(final Task2 task, final boolean editMode, final ViewContext layoutContext,
                         final TaskEditListener editListener, final boolean showNotes, final boolean hideCompleted,
                         final boolean colorTitle, final boolean indented, final int baseIndent,
                         final TasksAccount tasksAccount, final boolean showDueDate) {
        super(5);
        this.task=task;
        this.editMode=editMode;
        this.editListener=editListener;
        this.indented=indented;
        this.baseIndent=baseIndent;
        this.tasksAccount=tasksAccount;

        // Enable layer caching
        setCache(true);
        // With caching on, SPEED lets JavaFX reuse the cached bitmap during transforms, trading
        // some rendering quality for speed.
        setCacheHint(CacheHint.SPEED);

        final ViewContext context = layoutContext;

        final CheckBox checkBox=new CheckBox();
        checkBox.setSelected(task.isCompleted());
        checkBox.setFocusTraversable(false);

        final int color = task.getColor();
        // A color of 0 means the task has no own color, so the checkbox keeps the theme; otherwise
        // -fx-base tints it with the task color.
        if (color!=0) {
            checkBox.setStyle("-fx-base: #"+DialogUtils.toHexString(color));
        }

        getChildren().add(checkBox);
        checkBox.selectedProperty().addListener((observableValue, aBoolean, aBoolean2) -> {
            // aBoolean2 is the new selection, passed on as the completed value together with the
            // settings from the view context.
            task.setCompletedAndPerformUpload(aBoolean2, new ColorUtils(), new ConvertTranslations(), context.settings, true);

            // Hide this element if necessary.
            if (task.isCompleted() && hideCompleted && PropertyUtils.getBooleanProperty("taskshidecompletedcalendar", false)) {
                DialogUtils.setNodeHidden(TaskListEntry.this, true);
            }
        });

        // A collapsed task always gets "[+]"; "[-]" is shown only for expanded tasks that have
        // children and only when tasksshowcollapsebuttons is on.
        if (task.isCollapsed()) {
            final Label expandLabel = new Label("[+]");
            expandLabel.setOnMouseClicked(mouseEvent -> {
                //Unfold the subtasks.
                task.setCollapsed(false);
                // The flag is saved first, then two MODIFY updates are applied: one for the task
                // and one for its list, looked up by the list key.
                context.settings.getTaskManager().saveTask((GTasksTask) task);
                context.settings.getTaskManager().applyTaskChanges(new CalendarItem2[]{
                        new TaskUpdate(TaskUpdate.Type.MODIFY, task, null),
                        new TaskUpdate(TaskUpdate.Type.MODIFY, context.settings.getTaskManager().findTaskList(task.getFkTasksList()))
                });
                // Consuming the click keeps the row's own click handler from also opening the
                // task.
                mouseEvent.consume();
            });


            getChildren().add(expandLabel);
        } else {
            if (PropertyUtils.getBooleanProperty("tasksshowcollapsebuttons", false) && task.isHasChildren()) {
                //Show a collapse button.
                final Label collapseLabel=new Label("[-]");
                collapseLabel.setOnMouseClicked(mouseEvent -> {
                    //Fold the subtasks.
                    task.setCollapsed(true);
                    context.settings.getTaskManager().saveTask((GTasksTask) task);
                    context.settings.getTaskManager().applyTaskChanges(new CalendarItem2[]{
                            new TaskUpdate(TaskUpdate.Type.MODIFY, task, null),
                            new TaskUpdate(TaskUpdate.Type.MODIFY, context.settings.getTaskManager().findTaskList(task.getFkTasksList()))
                    });

                    // Consumed for the same reason as the expand marker: the row must not open the
                    // task on this click.
                    mouseEvent.consume();
                });

                getChildren().add(collapseLabel);
            }
        }

        if (task.getPriority()>0) {
            // The priority picks the icon file, so priority 2 loads "taskprio2.png" at size 20;
            // priority 0 or less shows no icon.
            ImageView priorityImage = EventFormatter.createAdjustedIcon("taskprio" +
                            task.getPriority() + ".png", null, 20);
            HBox.setMargin(priorityImage, new Insets(0,5,0,0));
            getChildren().add(priorityImage);
        }

        final VBox textContainer=new VBox();
        getChildren().add(textContainer);

        if (this.editMode) {
            // An invisible node stays managed in JavaFX, so the hidden checkbox still takes its
            // space and the title does not shift when it comes back.
            checkBox.setVisible(false);

            titleField=new TextField(task.getDisplayTitleWithoutPriority(context.settings));
            titleField.setPromptText(context.bundle.getString("edit_task_add"));
            titleField.setFont(PropertyUtils.getFontProperty("tasksfont","13:0"));
            textContainer.getChildren().add(titleField);

            // Enter commits: the name is saved first, then the listener is told the list, told
            // editing finished and refresh suppression is lifted, and finally the field is swapped
            // for a static title.
            titleField.setOnKeyPressed(keyEvent -> {
                if (keyEvent.getCode()== KeyCode.ENTER) {
                    final GTasksTask editedTask = (GTasksTask) TaskListEntry.this.task;
                    editedTask.setName(titleField.getText());
                    context.actionsManager.saveTask(editedTask);
                    final TaskEditListener listener = TaskListEntry.this.editListener;
                    if (listener!=null) {
                        listener.editingTaskForList(editedTask.get_thistaskslist());
                        listener.finishedEditingWithTaskListEntry(TaskListEntry.this);
                        listener.isEditingSuppressRefresh(false);
                        // Dropping the listener here means later Enter presses on the same field
                        // still save but notify no one.
                        TaskListEntry.this.editListener=null;
                    }
                    TaskListEntry.this.editMode=false;
                    checkBox.setVisible(true);
                    textContainer.getChildren().remove(titleField);
                    addTitle(context, textContainer, colorTitle);
                }
            });

            titleField.focusedProperty().addListener((observableValue, aBoolean, aBoolean2) -> {
                if (TaskListEntry.this.editListener!=null) {
                    if (!aBoolean2) {
                        TaskListEntry.this.editListener.stoppedEditing();
                    }
                    // Refresh stays suppressed while the field has focus or while its window is
                    // not focused, so switching to another window does not end the suppression.
                    TaskListEntry.this.editListener.isEditingSuppressRefresh(aBoolean2 || !titleField.getScene().getWindow().isFocused());
                }
            });


        } else {
            checkBox.setVisible(true);

            addTitle(context, textContainer, colorTitle);
        }

        if (task.isHasDueDate() && showDueDate) {
            String dueDatePlusReminders = task.getDueDateLabel(context.settings);

            // Reminders are collected with a calendar set to the due date; only those on the same
            // day as the due date are appended.
            if (task.isHasReminders()) {

                final Calendar c = layoutContext.settings.createCalendar();
                final Date dueDate=task.getDueDateAsDate(layoutContext.settings.getTimeZone());
                c.setTime(dueDate);

                final DateFormat dateFormat = DateFormats.getDateFormat(layoutContext.settings.getTimeZone());
                for (Date d : task.getReminders(layoutContext.settings.getTimeZone(), layoutContext.settings, true, c)) {
                    if (layoutContext.settings.isSameDay(d, dueDate)) {
                        // Each matching reminder adds a space and its formatted value, so a due
                        // label with two same-day reminders ends with two formatted entries.
                        dueDatePlusReminders = dueDatePlusReminders + " " + dateFormat.format(d);
                    }
                }
            }

            final Label duedate = new Label(dueDatePlusReminders);
            // The overdue style is added only to tasks that are not completed, even when the due
            // date is past.
            if (task.isOverdueColor(layoutContext.settings.getNow(), layoutContext.settings) && !task.isCompleted()) {
                duedate.getStyleClass().add("overdue-duedate");
            }
            textContainer.getChildren().add(duedate);
        }

        if (task.isHasNote() && showNotes) {
            // When link thumbnails are on, stripLinkTexts removes URL text that the thumbnails
            // will show instead.
            String noteText = stripLinkTexts(task.getDisplayNote());
            // A value of 0 means no line limit and also skips the height clip further down.
            final int maxNoteLines = PropertyUtils.getIntegerProperty("taskstasklistnotesmaxlines", 0);
            if (maxNoteLines > 0 && noteText != null && !noteText.isEmpty()) {
                // Splits on LF or CRLF; with a limit of 2 and a four-line note, the first two
                // lines are joined with "\n" and "…" is appended.
                String[] noteLines = noteText.split("\\r?\\n");
                if (noteLines.length > maxNoteLines) {
                    noteText = String.join("\n", java.util.Arrays.copyOf(noteLines, maxNoteLines)) + "…";
                }
            }

            final Font tasksnotesfont = PropertyUtils.getFontProperty("tasksnotesfont", "13:0");
            final Region notetext;
            // Check if "Turn links in notes into links" is enabled
            if (PropertyUtils.getBooleanProperty("taskslinksnotes", false)) {
                // Use linkified text for the note
                final TextFlow linkifiedNote = Utils.createLinkifiedText(noteText, context, tasksnotesfont, null, true, true);
                DialogUtils.configureFlow(linkifiedNote);
                notetext = linkifiedNote;
                textContainer.getChildren().add(notetext);
            } else {
                notetext = DialogUtils.createTextRegion(noteText, tasksnotesfont, null, false, true);
                textContainer.getChildren().add(notetext);
            }

            // A second, pixel-based limit on top of the line cut, in case long lines wrap: font
            // size 13 with 3 lines gives 3*13*1.35 = 52.65 pixels.
            if (maxNoteLines > 0) {
                // Line height ≈ 1.35× font size
                final double noteHeight = maxNoteLines * (tasksnotesfont.getSize() * 1.35);
                final Rectangle clip = new Rectangle();
                // The very wide clip leaves the width alone so only the height is cut.
                clip.setWidth(10000);
                clip.setHeight(noteHeight);
                notetext.setClip(clip);
                final StackPane clipWrapper = new CappedHeightStackPane(this, new Node[]{notetext}, noteHeight);
                clipWrapper.setAlignment(Pos.TOP_LEFT);
                // The note is replaced in the column by its wrapper, which keeps the note's
                // position after the title and due date.
                textContainer.getChildren().remove(notetext);
                textContainer.getChildren().add(clipWrapper);
            }

            // Add link thumbnails if enabled
            addLinkThumbnails(textContainer, context);

        }

        // The text column takes all spare width, which pushes the icons to the right edge.
        HBox.setHgrow(textContainer, Priority.ALWAYS);

        final HBox icons=new HBox();
        final ColorAdjust ca = DialogUtils.defaultColorAdjust;
        icons.getChildren().setAll(EventFormatter.getTaskIcons((GTasksTask) task, ca, tasksAccount));
        getChildren().add(icons);

        // Every side gets 4 pixels, and the left side also gets the indent from getIndentPixels,
        // which a subclass may set to 0.
        setPadding(new Insets(4,4,4,4 + getIndentPixels(task)));

        setOnMousePressed(mouseEvent -> {
            // A new menu is built on every secondary press, so the fold item matches the task's
            // current collapsed state.
            if (mouseEvent.isSecondaryButtonDown()) {
                contextMenu=new ContextMenu();
                MenuItem menuItem;

                menuItem=new MenuItem(context.bundle.getString("delete"));
                menuItem.setOnAction(actionEvent -> context.actionsManager.deleteTask((GTasksTask) task));
                contextMenu.getItems().add(menuItem);

                menuItem=new MenuItem(context.bundle.getString("converttoevent"));
                // Opens an all-day draft that starts and ends on the due date; the task is deleted
                // only from the draft's save callback, so cancelling keeps it.
                menuItem.setOnAction(actionEvent -> {
                    final Date due=task.getDueDateAsDate(context.settings.getTimeZone());
                    final CalendarEventDraft drafteventDetails = new CalendarEventDraft()
                            .setTitle(task.getName()).setDescription(task.getNote())
                            .setAllDay(true).setStart(due).setEnd(due)
                            .setOnSaved(() -> context.actionsManager.deleteTask((GTasksTask) task));
                    context.actionsManager.openContactDraft(null, drafteventDetails);
                });
                contextMenu.getItems().add(menuItem);

                menuItem=new MenuItem(context.bundle.getString("copyintonewevent"));
                // Same draft as the convert item but without the save callback, so the task is
                // kept.
                menuItem.setOnAction(actionEvent -> {
                    final Date due=task.getDueDateAsDate(context.settings.getTimeZone());
                    final CalendarEventDraft drafteventDetails = new CalendarEventDraft()
                            .setTitle(task.getName()).setDescription(task.getNote())
                            .setAllDay(true).setStart(due).setEnd(due);
                    context.actionsManager.openContactDraft(null, drafteventDetails);
                });
                contextMenu.getItems().add(menuItem);

                // Fold and unfold items appear only for tasks with children; each saves the flag
                // and pushes the same two updates as the markers.
                if (task.isHasChildren()) {
                    if (task.isCollapsed()) {
                        //UNFOLD
                        MenuItem item = new MenuItem(context.bundle.getString("expand"));
                        item.setOnAction(actionEvent -> {
                            //Unfold the subtasks.
                            task.setCollapsed(false);
                            context.settings.getTaskManager().saveTask((GTasksTask) task);
                            context.settings.getTaskManager().applyTaskChanges(new CalendarItem2[]{
                                    new TaskUpdate(TaskUpdate.Type.MODIFY, task, null),
                                    new TaskUpdate(TaskUpdate.Type.MODIFY, context.settings.getTaskManager().findTaskList(task.getFkTasksList()))
                            });
                        });

                        contextMenu.getItems().add(item);
                    } else {
                        //FOLD
                        MenuItem item = new MenuItem(context.bundle.getString("collapse"));
                        item.setOnAction(actionEvent -> {
                            //Fold the subtasks.
                            task.setCollapsed(true);
                            context.settings.getTaskManager().saveTask((GTasksTask) task);
                            context.settings.getTaskManager().applyTaskChanges(new CalendarItem2[]{
                                    new TaskUpdate(TaskUpdate.Type.MODIFY, task, null),
                                    new TaskUpdate(TaskUpdate.Type.MODIFY, context.settings.getTaskManager().findTaskList(task.getFkTasksList()))
                            });
                        });

                        contextMenu.getItems().add(item);
                    }
                }

                contextMenu.show(this, mouseEvent.getScreenX(), mouseEvent.getScreenY());

                // Consuming the press keeps it from reaching parent handlers.
                mouseEvent.consume();
            }

        });

        setOnMouseClicked(mouseEvent -> {
            // A primary click while a menu is stored closes that menu and does nothing else; the
            // next primary click opens the task.
            if (mouseEvent.getButton()== MouseButton.PRIMARY) {
                if (contextMenu!=null) {
                    contextMenu.hide();
                    contextMenu=null;
                    mouseEvent.consume();
                } else {
                    context.actionsManager.openTask((GTasksTask) task, null);
                    mouseEvent.consume();
                }
            }

        });


        // Dragging is on unless the dragdrop setting is false.
        if (PropertyUtils.getBooleanProperty("dragdrop", true)) {
            setOnDragDetected(mouseEvent -> {
                final Dragboard db = startDragAndDrop(TransferMode.ANY);

                //Create a drag image - a snapshot of this task list entry.
                final Image item =
                        StageWindow.snapshotRegion(this, getIndentPixels(task));

                db.setDragView(item);


                // The title goes both as plain text and under DragState's task-title format.
                final ClipboardContent content=new ClipboardContent();
                content.putString(task.getDisplayTitle(context.settings));
                content.put(DragState.TASK_TITLE_FORMAT, task.getDisplayTitle(context.settings));
                db.setContent(content);

                // The task object itself goes into the static DragState slot, which holds one task
                // at a time.
                DragState.draggedTask =(GTasksTask) task;
                // Replaces any callback left by an earlier drag with one that does nothing.
                DragDropContainer.onDragComplete = () -> {
                };
                mouseEvent.consume();
            });
        }

        getStyleClass().add("task");
    }

    /**
     * Shared by the constructor and the Enter commit; the title is colored only when colorTitle is
     * set and the task color is not 0.
     */
    private void addTitle(final ViewContext context, final VBox textContainer,
                          final boolean colorTitle) {
        final Color taskColor;
        if (colorTitle && task.getColor()!=0) {
            taskColor=DialogUtils.toColor(task.getColor());
        } else {
            taskColor=null;
        }
        final Region title=DialogUtils.createTextRegion(task.getDisplayTitleWithoutPriority(context.settings),
                PropertyUtils.getFontProperty("tasksfont","13:0"),
                taskColor, false, true);
        textContainer.getChildren().add(title);
    }

    protected int getIndentPixels(final Task2 task) {
        // Relative to baseIndent: indent 2 with baseIndent 0 gives 48 pixels; with indented false
        // the result is 0 whatever the indent.
        return indented ? (task.getIndent()-baseIndent)*INDENT_LEVEL_PIXELS : 0;
    }

    public Task2 getTask() {
        return task;
    }

    public void setDragOverVisualization(final DragOverVisualizationType dragOverVisualizationType) {
        this.dragOverVisualizationType = dragOverVisualizationType;
        // NONE clears the inline style and AS_SUBTASK paints the row light blue; other values only
        // store the type.
        switch (dragOverVisualizationType) {

            case NONE:
                setStyle("");
                break;
            case AS_SUBTASK:
                setStyle("-fx-background-color: lightblue");
                break;
        }
    }


    public DragOverVisualizationType getDragOverVisualizationType() {
        return dragOverVisualizationType;
    }

    /**
     * Where a task dragged over this entry would go.
     */
    public enum DragOverVisualizationType {
        NONE, ABOVE_TASK, BELOW_TASK, AS_SUBTASK
    }

    public void focusTextField() {
        // runLater defers the focus request until after the current event is handled, for example
        // after the row has been placed in a scene.
        Platform.runLater(() -> titleField.requestFocus());
    }

    public void setTaskViewEditMode(final TaskEditListener editListener) {
        this.editListener=editListener;
    }

    /**
     * Add thumbnails for all URLs found in the task note/description.
     * Google Docs/Drive URLs get real file thumbnails via the Drive API.
     * Thumbnails are positioned above the link text as a column.
     */
    private void addLinkThumbnails(final VBox textContainer, final ViewContext context) {
        // Set before the early returns so the context is stored even when no thumbnails are made.
        this.layoutContext=context;
        if (!PropertyUtils.getBooleanProperty("tasksshowlinkthumbnails", false)) {
            return;
        }

        final String note = task.getNote();
        if (note == null || note.isEmpty()) {
            return;
        }

        // URLs come from the raw note, not from the display note used for the text.
        final List<String> urls = StageWindow.extractUrls(note);
        if (urls.isEmpty()) {
            return;
        }

        final FlowPane thumbnailPane = new FlowPane();
        thumbnailPane.setHgap(4);
        thumbnailPane.setVgap(4);
        thumbnailPane.setPadding(new Insets(4, 0, 0, 0));
        thumbnailPane.setStyle("-fx-background-color: transparent;");

        // Clickability is read once for all thumbnails of this row.
        final boolean clickable = PropertyUtils.getBooleanProperty("taskslinkthumbclickable", true);

        for (final String url : urls) {
            // Column: icon on top, label below
            final VBox column = new VBox();
            column.setSpacing(2);
            column.setStyle("-fx-alignment: center; -fx-padding: 4;");

            // Icon
            final Node iconNode = createLinkNode(url);

            // Label with attachment name or URL
            final String attachmentName = StageWindow.extractAttachmentName(note, url);
            final String displayName = attachmentName != null ? attachmentName : url;
            final Label nameLabel = new Label();
            nameLabel.setWrapText(false);
            nameLabel.setStyle("-fx-font-size: 9; -fx-text-alignment: center;");
            // Caps the label at 56 pixels so long names do not widen the column; the tooltip shows
            // the full name.
            nameLabel.setMaxWidth(60 - 4);
            nameLabel.setText(displayName);
            final Tooltip tooltip = new Tooltip(displayName);
            Tooltip.install(nameLabel, tooltip);

            column.getChildren().addAll(iconNode, nameLabel);

            if (clickable) {
                column.setStyle("-fx-cursor: hand; -fx-alignment: center; -fx-padding: 4;");
                column.setOnMouseClicked(mouseEvent -> {
                    try {
                        // A failure to open is only logged, and the click is consumed either way
                        // so the row does not open the task.
                        Browser.openURL(url, url);
                    } catch (Exception e) {
                        System.err.println("Error opening link: " + url);
                    }
                    mouseEvent.consume();
                });
                Tooltip.install(column, new Tooltip(displayName));
            }

            thumbnailPane.getChildren().add(column);

            // Async load Google Docs/Drive thumbnails
            if (StageWindow.isGoogleDocsUrl(url) && iconNode instanceof ImageView) {
                final ImageView imageView = (ImageView) iconNode;
                final String fileId = StageWindow.extractDriveFileId(url);
                if (fileId != null) {
                    // Three sources in turn: the memory cache on this thread, then the disk cache
                    // and the Drive API on the cache executor.
                    final Image cached = ThumbnailCache.getImage(fileId);
                    if (cached != null) {
                        // The image is set through runLater, the same path used by the background
                        // branches.
                        Platform.runLater(() -> imageView.setImage(cached));
                    } else {
                        ThumbnailCache.getExecutor().execute(() -> {
                            try {
                                // Check disk cache first
                                Image diskCached = ThumbnailCache.loadFromDisk(fileId);
                                if (diskCached != null) {
                                    // A disk hit is also put in the memory cache so later rows
                                    // find it without a disk read.
                                    ThumbnailCache.putImage(fileId, diskCached);
                                    Platform.runLater(() -> imageView.setImage(diskCached));
                                    return;
                                }

                                try {
                                    final com.prilelia.desktop.model.db.Account account;
                                    if (layoutContext != null && layoutContext.settings != null) {
                                        account = layoutContext.settings.getGoogleDriveAccount();
                                    } else {
                                        account = null;
                                    }
                                    // Without a Drive account no request is made and the fallback
                                    // icon stays.
                                    if (account == null) return;

                                    // Authenticate the account via OAuth2
                                    account.authenticateOAuth2(new ColorUtils(), false);

                                    // Download via OkHttp
                                    okhttp3.OkHttpClient client = com.prilelia.common.http.HttpClientFactory.getClient();

                                    // Asks the Drive API only for the thumbnailLink, iconLink and
                                    // webContentLink fields of the file.
                                    okhttp3.Request driveRequest = new okhttp3.Request.Builder()
                                        .url("https://www.googleapis.com/drive/v3/files/" + fileId + "?fields=thumbnailLink,iconLink,webContentLink")
                                        .addHeader("Authorization", account.getOauth2tokentype() + " " + account.getOauth2accesstoken(new ColorUtils()))
                                        .build();
                                    // Try-with-resources closes the response whether or not a
                                    // thumbnail is found.
                                    try (okhttp3.Response driveResponse = client.newCall(driveRequest).execute()) {

                                    if (driveResponse.isSuccessful() && driveResponse.body() != null) {
                                        String json = driveResponse.body().string();

                                        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                                        com.fasterxml.jackson.databind.JsonNode root = mapper.readTree(json);

                                        String thumbnailUrl = null;
                                        JsonNode thumbLink = root.get("thumbnailLink");
                                        JsonNode iconLink = root.get("iconLink");

                                        // The thumbnail link is preferred and the icon link used
                                        // only when it is absent or JSON null; with neither,
                                        // nothing is loaded.
                                        if (thumbLink != null && !thumbLink.isNull()) {
                                            thumbnailUrl = thumbLink.asText();
                                        } else if (iconLink != null && !iconLink.isNull()) {
                                            thumbnailUrl = iconLink.asText();
                                        }

                                        if (thumbnailUrl != null) {
                                            // The thumbnail is fetched without the Authorization
                                            // header used for the metadata request.
                                            okhttp3.Request thumbRequest = new okhttp3.Request.Builder().url(thumbnailUrl).build();
                                            try (okhttp3.Response thumbResponse = client.newCall(thumbRequest).execute()) {

                                            if (thumbResponse.isSuccessful() && thumbResponse.body() != null) {
                                                final Image loaded = new Image(thumbResponse.body().byteStream());
                                                // Only images that decoded without error are cached
                                                // and shown; a failed decode leaves the fallback
                                                // icon.
                                                if (!loaded.isError()) {
                                                    final String finalFileId = fileId;
                                                    final Image finalImage = loaded;
                                                    ThumbnailCache.putImage(finalFileId, finalImage);
                                                    // saveToDisk receives only the id, after putImage
                                                    // has stored the image under it.
                                                    ThumbnailCache.saveToDisk(finalFileId);
                                                    // The ImageView is changed only on the JavaFX
                                                    // application thread.
                                                    Platform.runLater(() -> imageView.setImage(finalImage));
                                                }
                                            }
                                            }
                                        }
                                    }
                                    }
                                } catch (Exception e) {
                                    // Network, authentication and JSON errors are logged here and
                                    // leave the fallback icon in place.
                                    System.err.println("Error downloading Google Drive thumbnail for fileId: " + fileId + " - " + e.getMessage());
                                }
                            } catch (Exception e) {
                                System.err.println("Error loading Google Drive thumbnail: " + e.getMessage());
                            }
                        });
                    }
                }
            }
        }

        textContainer.getChildren().add(thumbnailPane);
    }

    /**
     * Strip link text from note (both inline text and attachment references).
     * Only strips text that will be created as links via addLinkThumbnails().
     */
    private String stripLinkTexts(String noteText) {
        // Null or empty input is returned as is, without trimming.
        if (noteText == null || noteText.isEmpty()) {
            return noteText;
        }

        // Only strip link text if link thumbnails are enabled
        if (!PropertyUtils.getBooleanProperty("tasksshowlinkthumbnails", false)) {
            // With thumbnails off, no link text is removed and the note is only trimmed.
            return noteText.trim();
        }

        String note = task.getNote();
        if (note == null || note.isEmpty()) {
            return noteText.trim();
        }

        // Extract URLs that will actually be converted to links
        List<String> urls = StageWindow.extractUrls(note);

        String result = noteText;
        for (String url : urls) {
            // Remove attachment references like "📎 name (url)"
            result = result.replaceAll("📎[^(]*\\(" + Pattern.quote(url) + "\\)\\s*\\n?", "");

            // Remove inline URL text
            result = result.replace(url, "");
        }

        // Trimming removes blank space left where links were at the start or end.
        return result.trim();
    }

    /**
     * Create a link node for all URLs.
     * Returns an ImageView for Google Docs URLs (async-loadable), or a Label with emoji for other links.
     */
    private static javafx.scene.Node createLinkNode(final String url) {
        if (StageWindow.isGoogleDocsUrl(url)) {
            // Use ImageView for Google Docs so thumbnail can load asynchronously
            final ImageView imageView = new ImageView();
            imageView.setFitWidth(40);
            imageView.setFitHeight(40);
            imageView.setPreserveRatio(true);
            imageView.setStyle("-fx-border-color: #cccccc; -fx-border-radius: 2;");
            // Set fallback icon
            try {
                final Image fallbackIcon = EventFormatter.loadIcon("icons_link_24dp.png");
                if (fallbackIcon != null) {
                    imageView.setImage(fallbackIcon);
                }
            } catch (Exception e) {
                // Icon not found, ImageView will be empty until async load completes
            }
            return imageView;
        } else {
            // Use Label with emoji for other links
            final Label emojiLabel = new Label("🔗");
            emojiLabel.setStyle("-fx-font-size: 24; -fx-text-alignment: center;");
            return emojiLabel;
        }
    }
}
