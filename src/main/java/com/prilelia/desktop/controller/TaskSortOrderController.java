/*
 * Builds the body of a dialog that picks how tasks are sorted and whether they are split by task
 * list, writing both choices straight into properties the caller passes in. With the modern theme
 * it builds styled clickable rows and shows a check mark on the selected one. Otherwise it builds
 * a checkbox, a spacer and one radio button per sort order. In both layouts the separate-lists
 * checkbox is bound both ways, and the close button hides the window holding vBoxEntries.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.SceneStyler;
import com.prilelia.desktop.network.tasks.TaskUtils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;

import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

import unnamed.StageWindow;

public class TaskSortOrderController extends BasePaneRowsVBox {

    public TaskSortOrderController(final ResourceBundle bundle,
                                   final Property<Boolean> separateTasks, ObjectProperty<TaskUtils.ViewType> sortOrder) {
        super(bundle);

        // The theme picks the layout once, at construction; the modern branch returns early, so
        // the classic radio buttons are never built next to it.
        if (SceneStyler.isModernTheme()) {
            vBoxEntries.setPadding(new Insets(20));
            vBoxEntries.setSpacing(14);
            vBoxEntries.getStyleClass().add("modern-dialog");

            final CheckBox separateTaskLists = new CheckBox(bundle.getString("separatebytasklists"));
            // The bidirectional binding keeps the checkbox and the caller's property in step both
            // ways, so no listener or save step is needed.
            separateTaskLists.selectedProperty().bindBidirectional(separateTasks);
            separateTaskLists.getStyleClass().add("option-check");
            final javafx.scene.layout.VBox checkBox = new javafx.scene.layout.VBox(separateTaskLists);
            checkBox.getStyleClass().add("option-card");
            paneRows.addNodeAt(checkBox, null, 0);

            final ResourceBundle b = bundle;
            // labels and orders are parallel arrays: entry i of one describes entry i of the
            // other, so both must keep the same length and order when an option is added or moved.
            final String[] labels = new String[]{
                    b.getString("taskSortOptions0"),
                    b.getString("taskSortOptions1"),
                    b.getString("taskSortOptions2"),
                    b.getString("taskSortOptions3"),
                    b.getString("taskSortOptions4"),
                    b.getString("taskSortOptions5"),
                    b.getString("sortbypending"),
                    b.getString("sortbypendingdue"),
                    b.getString("sortbypendingduereverse"),
                    b.getString("sortbypendingduepriority"),
                    b.getString("sortbypendingduereversepriority"),
                    b.getString("sortbypendingduereminder")
            };
            final TaskUtils.ViewType[] orders = new TaskUtils.ViewType[]{
                    TaskUtils.ViewType.VIEW,
                    TaskUtils.ViewType.EDIT_REORDER,
                    TaskUtils.ViewType.SORT_DUEDATE,
                    TaskUtils.ViewType.SORT_DUEDATE_REVERSE,
                    TaskUtils.ViewType.SORT_ALPHABETICALLY,
                    TaskUtils.ViewType.SORT_PRIORITY,
                    TaskUtils.ViewType.SORT_COMPLETED,
                    TaskUtils.ViewType.SORT_COMPLETED_DUE,
                    TaskUtils.ViewType.SORT_COMPLETED_DUE_REVERSE,
                    TaskUtils.ViewType.SORT_COMPLETED_DUE_PRIORITY,
                    TaskUtils.ViewType.SORT_COMPLETED_DUE_REVERSE_PRIORITY,
                    TaskUtils.ViewType.SORT_DUEDATE_REMINDER
            };
            final javafx.scene.layout.VBox list = new javafx.scene.layout.VBox();
            list.getStyleClass().add("option-card");
            final java.util.List<javafx.scene.layout.HBox> rows = new java.util.ArrayList<>();
            for (int i = 0; i < labels.length; i++) {
                final String label = labels[i];
                final TaskUtils.ViewType value = orders[i];
                final javafx.scene.control.Label text = new javafx.scene.control.Label(label);
                text.getStyleClass().add("option-label");
                // An empty pane that always grows horizontally pushes the check icon to the right
                // edge of the row.
                final javafx.scene.layout.Region grow = new javafx.scene.layout.Pane();
                javafx.scene.layout.HBox.setHgrow(grow, javafx.scene.layout.Priority.ALWAYS);
                final javafx.scene.Group check = StageWindow.createModernIcon("M5 12.5l4.5 4.5L19 7", 18);
                // Child order is text, spacer, icon. refreshSelection reaches the icon as child 2,
                // so changing this order breaks the check mark.
                final javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(12, text, grow, check);
                row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                row.getStyleClass().add("option-row");
                // Rows are focus-traversable so the key handler below can receive Space and Enter.
                row.setFocusTraversable(true);
                row.setOnMouseClicked(event -> sortOrder.set(value));
                row.setOnKeyPressed(event -> {
                    if (event.getCode() == javafx.scene.input.KeyCode.SPACE || event.getCode() == javafx.scene.input.KeyCode.ENTER) {
                        sortOrder.set(value);
                        // Consumed so the key press travels no further once it has chosen an
                        // option.
                        event.consume();
                    }
                });
                // "first" and "last" mark the ends of the list for the stylesheet; a one-option
                // list would get both.
                if (i == 0) row.getStyleClass().add("first");
                if (i == labels.length - 1) row.getStyleClass().add("last");
                rows.add(row);
                list.getChildren().add(row);
            }
            // Rows never store their own selection; they only set sortOrder, and this runnable
            // repaints every row from its current value.
            final Runnable refreshSelection = () -> {
                for (int i = 0; i < rows.size(); i++) {
                    final boolean selected = sortOrder.get() == orders[i];
                    final javafx.scene.layout.HBox row = rows.get(i);
                    // The contains check keeps repeated refreshes from adding "selected" to the
                    // style class list more than once.
                    if (selected && !row.getStyleClass().contains("selected")) {
                        row.getStyleClass().add("selected");
                    }
                    if (!selected) {
                        row.getStyleClass().remove("selected");
                    }
                    row.getChildren().get(2).setVisible(selected);
                }
            };
            sortOrder.addListener((obs, oldValue, newValue) -> refreshSelection.run());
            // Runs once so the row matching the initial sortOrder is marked before any change
            // fires the listener; a value with no matching row leaves every row unmarked.
            refreshSelection.run();
            paneRows.addNodeAt(list, null, 0);

            final Button close = new Button(bundle.getString("close"));
            // Hiding needs vBoxEntries to be in a scene that is shown in a window; the classic
            // close button relies on the same.
            close.setOnAction(event -> vBoxEntries.getScene().getWindow().hide());
            close.setDefaultButton(true);
            // setAll replaces the button's existing style classes instead of adding to them.
            close.getStyleClass().setAll("button", "primary-button");
            final javafx.scene.layout.HBox closeRow = new javafx.scene.layout.HBox(close);
            closeRow.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
            paneRows.addNodeWithTopMargin(closeRow, 2);
            // Ends the constructor so the classic layout below is skipped.
            return;
        }

        vBoxEntries.setPadding(new Insets(10));

        final CheckBox separateTaskLists = new CheckBox(bundle.getString("separatebytasklists"));
        separateTaskLists.selectedProperty().bindBidirectional(separateTasks);
        paneRows.addNodeAt(separateTaskLists, null, 0);

        // Spacer
        paneRows.addSpacer(10);

        // Sorting options
        ToggleGroup toggleGroup = new ToggleGroup();

        addOption(sortOrder, bundle.getString("taskSortOptions0"), TaskUtils.ViewType.VIEW, toggleGroup);
        addOption(sortOrder, bundle.getString("taskSortOptions1"), TaskUtils.ViewType.EDIT_REORDER, toggleGroup);
        addOption(sortOrder, bundle.getString("taskSortOptions2"), TaskUtils.ViewType.SORT_DUEDATE, toggleGroup);
        addOption(sortOrder, bundle.getString("taskSortOptions3"), TaskUtils.ViewType.SORT_DUEDATE_REVERSE, toggleGroup);
        addOption(sortOrder, bundle.getString("taskSortOptions4"), TaskUtils.ViewType.SORT_ALPHABETICALLY, toggleGroup);
        addOption(sortOrder, bundle.getString("taskSortOptions5"), TaskUtils.ViewType.SORT_PRIORITY, toggleGroup);

        addOption(sortOrder, bundle.getString("sortbypending"), TaskUtils.ViewType.SORT_COMPLETED, toggleGroup);

        addOption(sortOrder, bundle.getString("sortbypendingdue"), TaskUtils.ViewType.SORT_COMPLETED_DUE, toggleGroup);
        addOption(sortOrder, bundle.getString("sortbypendingduereverse"), TaskUtils.ViewType.SORT_COMPLETED_DUE_REVERSE, toggleGroup);
        addOption(sortOrder, bundle.getString("sortbypendingduepriority"), TaskUtils.ViewType.SORT_COMPLETED_DUE_PRIORITY, toggleGroup);
        addOption(sortOrder, bundle.getString("sortbypendingduereversepriority"), TaskUtils.ViewType.SORT_COMPLETED_DUE_REVERSE_PRIORITY, toggleGroup);
        addOption(sortOrder, bundle.getString("sortbypendingduereminder"), TaskUtils.ViewType.SORT_DUEDATE_REMINDER, toggleGroup);

        Button close = new Button(bundle
                .getString("close"));
        close.setOnAction(event -> vBoxEntries.getScene().getWindow().hide());
        paneRows.addNodeWithTopMargin(close, 15);
    }

    private void addOption(final ObjectProperty<TaskUtils.ViewType> sortOrder,
                           final String label, final TaskUtils.ViewType order, ToggleGroup toggleGroup) {
        RadioButton radioButton = new RadioButton(label);
        radioButton.setToggleGroup(toggleGroup);
        // The selection state is set before the listener is attached, so matching the initial
        // value writes nothing back to sortOrder. Later changes to sortOrder made elsewhere do not
        // update these buttons.
        radioButton.setSelected(sortOrder.get() == order);
        // The shared toggle group keeps at most one button selected.
        radioButton.selectedProperty().addListener((observableValue, oldValue, newValue) -> sortOrder.set(order));
        paneRows.addNodeAt(radioButton, null, 0);
    }
}
