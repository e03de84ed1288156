/*
 * Keeps its buttons in one ToggleGroup and undoes any change to no selection, so once a button is
 * selected one always stays selected. setButtons swaps the buttons, restyles the ends, keeps the
 * old selection when that button remains and otherwise selects the first.
 */
package com.prilelia.desktop.view;

import java.util.Arrays;

import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A row of toggle buttons of which exactly one is selected.
 */
public class SegmentedButton<T extends ToggleButton> extends HBox {

    private final ToggleGroup group = new ToggleGroup();

    /**
     * Kept so that buttons added later by setButtons get the same fill setting.
     */
    private boolean segmentsFillWidth;

    @SafeVarargs
    public SegmentedButton(T... buttons) {
        getStyleClass().add("segmented-button");
        // A click on the selected button keeps it selected.
        group.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // Only a change from some button to none is undone; a group that starts empty stays so
            // until a selection.
            if (newValue == null && oldValue != null) {
                group.selectToggle(oldValue);
            }
        });
        setButtons(buttons);
    }

    @SafeVarargs
    public final void setButtons(T... buttons) {
        // Remembered so a button that stays in the new set keeps its selection.
        T selected = getSelectedButton();
        // Old buttons leave the group, so they no longer take part in its single selection.
        for (javafx.scene.Node node : getChildren()) {
            ((ToggleButton) node).setToggleGroup(null);
        }
        getChildren().setAll(buttons);
        for (int i = 0; i < buttons.length; i++) {
            T button = buttons[i];
            button.setToggleGroup(group);
            // Classes are reset on every call, so a button reused at another index loses stale
            // ones; a single button gets both first and last.
            button.getStyleClass().removeAll("first", "last");
            if (i == 0) {
                button.getStyleClass().add("first");
            }
            if (i == buttons.length - 1) {
                button.getStyleClass().add("last");
            }
        }
        // Applies the current fill setting to the new children.
        setSegmentsFillWidth(segmentsFillWidth);
        // Otherwise the first button is selected, so any non-empty set starts with a selection.
        if (selected != null && Arrays.asList(buttons).contains(selected)) {
            selected.setSelected(true);
        } else if (buttons.length > 0) {
            buttons[0].setSelected(true);
        }
    }

    public boolean isSegmentsFillWidth() {
        return segmentsFillWidth;
    }

    public void setSegmentsFillWidth(boolean segmentsFillWidth) {
        this.segmentsFillWidth = segmentsFillWidth;
        for (javafx.scene.Node node : getChildren()) {
            // When filling, the buttons may grow to share spare width; otherwise each keeps its
            // preferred width.
            HBox.setHgrow(node, segmentsFillWidth ? Priority.ALWAYS : null);
            ((ToggleButton) node).setMaxWidth(segmentsFillWidth ? Double.MAX_VALUE : USE_PREF_SIZE);
        }
    }

    /**
     * Selects the button at the index.
     */
    public void setSelected(int index) {
        ((ToggleButton) getChildren().get(index)).setSelected(true);
    }

    @SuppressWarnings("unchecked")
    public T getSelectedButton() {
        return (T) group.getSelectedToggle();
    }
}
