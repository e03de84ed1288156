/*
 * Builds vertical JavaFX forms by appending labels, labeled rows, dividers, buttons and settings
 * controls to one VBox. Every insertion goes through addNodeAt, which adds the builder's indents
 * and an optional top padding to the node's existing VBox margin, then inserts the node at an
 * index or at the end. Settings controls read their starting value through PropertyUtils or
 * BooleanPreference and write user changes back. Nested sections get a fresh FormBuilder around an
 * inner VBox that is passed to a SubItemBuilder, and hidden sections also drop out of layout.
 */
package com.prilelia.desktop.view.custom;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.persistency.BooleanPreference;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;

import org.apache.commons.lang.StringUtils;

/**
 * Form builder.
 */
public final class FormBuilder {

    /**
     * Target of every add and remove call; nested builders wrap their own inner VBox instead.
     */
    public VBox container;

    /**
     * Read on each insertion, so changing it affects only nodes added afterwards; nested builders
     * start at 0.
     */
    public int leftIndent;

    public int rightIndent;

    public FormBuilder(VBox container) {
        this.container = container;
    }

    public void addNode(Node node) {
        addNodeAt(node, null, 0);
    }

    /**
     * The offsets are added to any margin the node already has. Example: existing top 4, left 0,
     * topPadding 8, leftIndent 20 gives top 12 and left 20. Adding the same node again adds the
     * offsets a second time. A null position appends; otherwise the index must be between 0 and
     * the child count.
     */
    public void addNodeAt(Node node, Integer position, int topPadding) {
        if (node == null) {
            return;
        }

        Insets margin = VBox.getMargin(node);
        if (margin == null) {
            margin = Insets.EMPTY;
        }

        VBox.setMargin(node, new Insets(margin.getTop() + topPadding, margin.getRight() + rightIndent, margin.getBottom(), margin.getLeft() + leftIndent));

        if (position != null) {
            this.container.getChildren().add(position, node);
        } else {
            this.container.getChildren().add(node);
        }
    }

    public void addNodeBefore(Node node, Node before) {
        // If before is not a child, indexOf returns -1 and the insert throws
        // IndexOutOfBoundsException.
        int indexOfBefore = this.container.getChildren().indexOf(before);
        addNodeAt(node, indexOfBefore, 0);
    }

    public void addNodeWithTopMargin(Region node, int topMargin) {
        addNode(node);
        // Runs after addNode, so this margin replaces the one addNode set, including the indents.
        VBox.setMargin(node, new Insets(topMargin, 0, 0, 0));
    }

    public void addRow(Node node) {
        addNode(node);
    }

    public void addNodeWithSpacing(Node node, int topPadding) {
        addNodeAt(node, null, topPadding);
    }

    public void removeNode(Node node) {
        this.container.getChildren().remove(node);
    }

    public void addSectionHeader(String title) {
        Label label = addLabel(title);

        // The divider is added after this, so it appears below the header.
        label.getStyleClass().add("sectionheader");

        addDivider();
    }

    public Label createBoldLabel(String title) {
        // Goes through addLabel, so the label is already in the container, with its spacing,
        // before the font changes.
        Label label = addLabel(title);

        label.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));
        return label;
    }

    public Label addLabel(String title) {
        Label label = new Label(title);

        // Only labels after the first child get the 16px gap, so a form does not start with empty
        // space.
        if (this.container.getChildren().size() > 0) {
            label.setPadding(new Insets(16, 0, 0, 0));
        }

        addNode(label);
        return label;
    }

    public Label addHeader(String title) {
        return addLabel(title);
    }

    public Label addTitle(String title) {
        return createBoldLabel(title);
    }

    public Label addPlainLabel(String title) {
        Label label = new Label(title);

        addNode(label);
        return label;
    }

    public void addOptionalClickableRow(String label, String value, Integer maxWidth, EventHandler<MouseEvent> clickHandler) {
        // StringUtils.isBlank is true for null, empty and whitespace-only values, so such rows are
        // left out entirely.
        if (!StringUtils.isBlank(value)) {
            createLabeledRow(label, value, clickHandler, null, false, maxWidth, false);
        }
    }

    public void addRow(String label, String value) {
        createLabeledRow(label, value, null, null, false, null, false);
    }

    public void addStarredClickableRow(String label, String value, boolean starred, Integer maxWidth, EventHandler<MouseEvent> clickHandler) {
        createLabeledRow(label, value, clickHandler, null, starred, maxWidth, false);
    }

    public void addClickableRow(String label, String value, EventHandler<MouseEvent> clickHandler) {
        createLabeledRow(label, value, clickHandler, null, false, null, false);
    }

    /**
     * Child order is label, value, then optional star icon; the row is appended before being
     * returned.
     */
    public HBox createLabeledRow(String labelText, String value, EventHandler<MouseEvent> clickHandler, Paint color,
                                 boolean starred, Integer maxWidth, boolean bold) {
        HBox hbox = new HBox(5);

        Label label = new Label(labelText);
        // A fixed minimum width keeps values aligned across consecutive rows when labels are
        // shorter.
        label.setMinWidth(100);
        if (bold) {
            label.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));

        }
        hbox.getChildren().add(label);

        Label valueLabel = new Label(value);
        valueLabel.setWrapText(true);
        if (maxWidth != null) {
            // With wrapping on, the cap makes long values break onto more lines instead of
            // widening the row.
            valueLabel.setMaxWidth(maxWidth);
        }
        hbox.getChildren().add(valueLabel);

        if (starred) {
            hbox.getChildren().add(EventFormatter.createIcon("star.png", (ColorAdjust) null));
        }

        // Only the value label responds to clicks and shows the hand cursor; the caption label
        // does not.
        if (clickHandler != null) {
            valueLabel.setCursor(Cursor.HAND);
            valueLabel.setOnMouseClicked(clickHandler);
        }

        addNode(hbox);
        return hbox;
    }

    public void clear() {
        this.container.getChildren().clear();
    }


    /**
     * The "divider" style class is what addDividerIfNeeded checks for, so both must use the same
     * name.
     */
    private void addDivider() {
        VBox divider = new VBox();
        divider.getStyleClass().add("divider");

        Pane line = new Pane();
        line.setMinHeight(1);
        line.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));

        divider.getChildren().add(line);
        addNode(divider);
    }

    public void addLabeledNode(String icon, Node node) {
        HBox hbox = new HBox(5);

        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.getChildren().add(EventFormatter.createPlainIcon(icon));
        hbox.getChildren().add(node);

        addNode(hbox);
    }

    public void addImageLabeledNode(String iconUrl, Node node) {
        HBox hbox = new HBox(5);

        hbox.setAlignment(Pos.CENTER_LEFT);
        if (!StringUtils.isBlank(iconUrl)) {
            // ImageView loads the image from the URL string; a blank URL adds no image, so the
            // node sits at the start of the row.
            hbox.getChildren().add(new ImageView(iconUrl));
        }
        hbox.getChildren().add(node);

        addNode(hbox);
    }

    // Adds a divider unless the last child already is one.
    public void addDividerIfNeeded() {
        // On an empty container there is no last child to check, so a divider is always added.
        if (this.container.getChildren().size() != 0) {
            Node lastNode = this.container.getChildren().get(this.container.getChildren().size() - 1);

            if (lastNode.getStyleClass().contains("divider")) {
                return;
            }
        }

        addDivider();
    }

    public void addAll(List<? extends Node> nodes) {
        for (Node node : nodes) {
            addNode(node);
        }
    }

    public void addSpacer(int spacerHeight) {
        Pane pane = new Pane();
        pane.setMinHeight(spacerHeight);
        addNode(pane);
    }

    public static Button createButton(String title, EventHandler<ActionEvent> handler) {
        Button button = new Button(title);
        button.setOnAction(handler);
        return button;
    }

    public Button addButton(String title, EventHandler<ActionEvent> handler) {
        Button button = new Button(title);
        button.setOnAction(handler);
        addNode(button);

        return button;
    }

    /**
     * createBoldLabel has already added the label, so the divider lands directly below it.
     */
    public void addBoldHeader(String text) {
        createBoldLabel(text);
        addDivider();
    }

    public void addShortcut(String label, KeyCodeCombination shortcut) {
        HBox row = new HBox(5);
        Label labelNode = new Label(label);
        labelNode.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));

        row.getChildren().add(labelNode);
        // getDisplayText gives the key combination as text for the current platform.
        row.getChildren().add(new Label(shortcut.getDisplayText()));

        // Uses the same 16px rule as addLabel, so shortcut rows and labels are spaced alike.
        if (this.container.getChildren().size() > 0) {
            row.setPadding(new Insets(16, 0, 0, 0));
        }

        addNode(row);
    }

    /**
     * Adds three separate rows in this order: chooser button, current-file label, and a play
     * button.
     */
    public void addSoundChooser(String property, ResourceBundle rb) {
        Label label = new Label();
        updateSoundLabel(label, rb, property);

        Button button = new Button(rb.getString("choosesound"));
        button.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(rb.getString("sound") + " (*.mp3, *.wav, *.aif, *.aiff)", "*.mp3", "*.wav", "*.aif", "*.aiff"));
            // The dialog's owner window comes from the container's scene, so the container must be
            // shown when the button is clicked.
            File file = fileChooser.showOpenDialog(container.getScene().getWindow());

            // The path is saved and the label refreshed only when a file was picked and exists;
            // cancelling leaves the property unchanged.
            if (file != null && file.exists()) {
                PropertyUtils.setProperty(property, file.getAbsolutePath());
                updateSoundLabel(label, rb, property);
            }
        });
        addNode(button);
        addNode(label);

        Button test = new Button("", EventFormatter.createPlainIcon("ic_playbutton.png"));
        test.setOnAction(event -> PropertyUtils.playSound(property));
        addNode(test);
    }

    private static void updateSoundLabel(Label label, ResourceBundle rb, String property) {
        // Shows the stored path, or the localized no-file text when the property has no value.
        label.setText(rb.getString("selectedfile") + ": " + PropertyUtils.getPropertyOrDefault(property, rb.getString("nofileselected")));
    }

    /**
     * The check box and its sub-item sections share one VBox, so sub-items appear directly under
     * it. The negated flag is set after the true sub-item is bound and before the false one is.
     */
    public CheckBox addCheckBoxWithSubItems(String text, BooleanPreference setting, SubItemBuilder trueSubItem, SubItemBuilder falseSubItem) {
        CheckBox checkBox = Utils.createCheckBox(text, setting.propertyName, setting.defaultValue);
        VBox checkBoxRow = new VBox(5);

        checkBoxRow.getChildren().add(checkBox);

        if (trueSubItem != null) {
            addSettingSubItem(setting, trueSubItem, checkBoxRow);
        }

        if (falseSubItem != null) {
            setting.negated = true;

            addSettingSubItem(setting, falseSubItem, checkBoxRow);
        }

        addNode(checkBoxRow);

        return checkBox;
    }

    public CheckBox addSettingSubItem(String text, BooleanPreference setting, SubItemBuilder trueSubItem, SubItemBuilder falseSubItem) {
        return addCheckBoxWithSubItems(text, setting, trueSubItem, falseSubItem);
    }

    public void addRadioGroup(String property, int nDefault, List<RadioOption> options) {
        ToggleGroup toggleGroup = new ToggleGroup();
        List<VBox> descriptions = new ArrayList<>();

        VBox radioContainer = new VBox(5);
        // The stored index picks which button starts selected; if it matches no index, none is
        // selected.
        int selected = PropertyUtils.getIntegerProperty(property, Integer.valueOf(nDefault));

        int i = 0;
        for (RadioOption option : options) {
            RadioButton button = new RadioButton(option.label);
            button.setToggleGroup(toggleGroup);
            button.setSelected(i == selected);
            // Copied into a fresh local so each listener keeps its own index instead of the
            // changing loop counter.
            int index = i;
            // Runs on every change to this button's selected state and writes this button's index
            // into the property.
            button.selectedProperty().addListener((value, oldValue, newValue) -> PropertyUtils.setIntProperty(property, index));

            radioContainer.getChildren().add(button);

            VBox description = new VBox(5);
            description.setPadding(new Insets(0, 0, 0, 10));
            description.visibleProperty().bind(PropertyUtils.createIntEqualsBinding(property, nDefault, i));
            // A managed node that is merely invisible still takes layout space; tying managed to
            // visible collapses unselected descriptions.
            description.managedProperty().bind(description.visibleProperty());
            radioContainer.getChildren().add(description);

            descriptions.add(description);

            // Each option fills its own description box through a separate builder, so the outer
            // builder's indents are not applied there.
            option.subItemBuilder.prepareSubItem(new FormBuilder(description));

            ++i;
        }

        addNode(radioContainer);
    }

    public void addComboBox(String title, String property, int nDefault, List<RadioOption> options) {
        ComboBox<String> comboBox = new ComboBox<>();
        for (RadioOption option : options) {
            comboBox.getItems().add(option.label);
        }

        int selected = PropertyUtils.getIntegerProperty(property, Integer.valueOf(nDefault));
        // Selection starts from the stored index, falling back to nDefault.
        comboBox.getSelectionModel().select(selected);
        // Writes the selected position, so option order must match the indices other code reads
        // back.
        comboBox.setOnAction(event -> PropertyUtils.setIntProperty(property, comboBox.getSelectionModel().getSelectedIndex()));

        // This local box hides the field; the title, combo box and descriptions go into it, and it
        // is then added as one node.
        VBox container = new VBox(5);
        if (title != null && !title.isEmpty()) {
            Label label = new Label(title);
            container.getChildren().add(label);
        }
        container.getChildren().add(comboBox);

        for (int i = 0; i < options.size(); ++i) {
            VBox description = new VBox(5);
            description.setPadding(new Insets(0, 0, 0, 10));
            description.visibleProperty().bind(PropertyUtils.createIntEqualsBinding(property, nDefault, i));
            description.managedProperty().bind(description.visibleProperty());
            container.getChildren().add(description);
            options.get(i).subItemBuilder.prepareSubItem(new FormBuilder(description));
        }

        addNode(container);
    }

    private static void addSettingSubItem(BooleanPreference setting, SubItemBuilder subItemBuilder, VBox checkBoxRow) {
        VBox description = new VBox(5);
        description.setPadding(new Insets(0, 0, 0, 10));
        // Both managed and visible follow the preference's observable, so the section shows and
        // takes space only when it is true.
        description.managedProperty().bind(setting.getObservable());
        description.visibleProperty().bind(setting.getObservable());

        checkBoxRow.getChildren().add(description);

        subItemBuilder.prepareSubItem(new FormBuilder(description));
    }

    public HBox addButtonWithProgress(String buttonLabel, ButtonAction onClick) {
        HBox row = new HBox(5);
        row.setAlignment(Pos.CENTER_LEFT);

        Button button = new Button(buttonLabel);
        row.getChildren().add(button);

        ProgressIndicator indicator = new ProgressIndicator();
        indicator.setVisible(false);
        indicator.setMaxSize(40.0, 20.0);
        row.getChildren().add(indicator);

        // The button is disabled while the action runs, so it cannot be started twice at the same
        // time.
        button.setOnAction(event -> {
            button.setDisable(true);
            indicator.setVisible(true);
            // A progress value of -1 makes the ProgressIndicator spin with no fixed amount.
            indicator.setProgress(-1);

            new Thread(() -> {
                // Runs on a new background thread, so the action must not change JavaFX nodes
                // directly. If it throws, the reset below never runs and the button stays
                // disabled.
                onClick.onButtonClicked(button, indicator);

                // Re-enabling goes through Platform.runLater because JavaFX nodes may only be
                // changed on the FX application thread.
                Platform.runLater(() -> {
                    button.setDisable(false);
                    indicator.setVisible(false);
                });
            }).start();
        });

        addNode(row);
        return row;
    }

    public CheckBox addBoundCheckBox(String title, CheckSource source, CheckSink sink) {
        CheckBox checkBox = new CheckBox(title);
        // The initial value is set before the listener is attached, so loading it does not call
        // the sink.
        checkBox.setSelected(source.get());
        checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> sink.set(newValue));

        addNode(checkBox);

        return checkBox;
    }

    /**
     * Same as addNodeAt; a null position appends.
     */
    public void addNode(Node node, Integer position, int topPadding) {
        addNodeAt(node, position, topPadding);
    }

}
