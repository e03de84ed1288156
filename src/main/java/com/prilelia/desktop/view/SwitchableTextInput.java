/*
 * Pairs a caller-supplied TextField with a wrapping TextArea placed right after it in the same
 * Pane, and switches which of the two is shown and laid out whenever the given BooleanProperty
 * changes. The text is shared through a bidirectional binding, so switching modes keeps what was
 * typed. The multiLineFocused property is rebound on each switch so it always follows the focus of
 * the control currently in use.
 */
package com.prilelia.desktop.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;

public final class SwitchableTextInput {

    public TextField singleLine;
    public TextArea multiLine = new TextArea();

    private BooleanProperty multiLineMode;

    public SimpleBooleanProperty multiLineFocused = new SimpleBooleanProperty();

    public SwitchableTextInput(TextField singleLine, BooleanProperty multiLineMode) {
        this.singleLine = singleLine;
        this.multiLineMode = multiLineMode;

        multiLine.setWrapText(true);
        multiLine.setPrefRowCount(6);
        multiLine.setMinHeight(100);
        multiLine.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(multiLine, Priority.ALWAYS);

        // The field must already sit in a Pane: a null parent or a parent of another type makes
        // the constructor fail. Inserting at index plus one puts the area directly after the
        // field, so whichever is shown takes the same slot.
        Pane parent = (Pane) singleLine.getParent();
        int bufferPos = parent.getChildren().indexOf(singleLine);
        parent.getChildren().add(bufferPos + 1, multiLine);

        // The area takes the field's current text first, then edits in either control show up in
        // the other.
        multiLine.textProperty().bindBidirectional(singleLine.textProperty());
        applyMode(multiLineMode.get());

        multiLineMode.addListener((observable, oldValue, newValue) -> applyMode(newValue));
    }

    public final void setText(String text) {
        singleLine.setText(text);
        multiLine.setText(text);
    }

    /**
     * Both controls hold the same text through the binding; the mode only decides which control it
     * is read from.
     */
    public final String getText() {
        if (multiLineMode.get()) return multiLine.getText();
        else return singleLine.getText();
    }

    /**
     * Applies the current mode again, e.g. once the first layout pass has run.
     */
    public final void applyMode() {
        applyMode(multiLineMode.get());
    }

    private void applyMode(boolean multi) {
        if (multi) {
            // Unmanaged as well as invisible, so the hidden control takes no space in the layout
            // instead of leaving a gap.
            singleLine.setManaged(false);
            singleLine.setVisible(false);
            multiLine.setManaged(true);
            multiLine.setVisible(true);

            // A new bind replaces the previous one, so the property never tracks both controls at
            // once.
            multiLineFocused.bind(multiLine.focusedProperty());
        } else {
            singleLine.setManaged(true);
            singleLine.setVisible(true);
            multiLine.setManaged(false);
            multiLine.setVisible(false);

            multiLineFocused.bind(singleLine.focusedProperty());
        }
    }

    /**
     * Chooses by visibility, as activeNode does, which matches the mode once applyMode has run.
     */
    public final void focusActive() {
        // Nur aktives Feld
        if (singleLine.isVisible()) {
            singleLine.requestFocus();
        } else {
            multiLine.requestFocus();
            // Puts the caret after the last character so typing continues the existing text.
            multiLine.end(); // Cursor ans Ende
        }
    }

    public final Node activeNode() {
        return singleLine.isVisible() ? singleLine : multiLine;
    }

    /**
     * Both controls are bound so a mode switch keeps the same font.
     */
    public final void bindFont(ObjectProperty<Font> fontProperty) {
        singleLine.fontProperty().bind(fontProperty);
        multiLine.fontProperty().bind(fontProperty);
    }

}
