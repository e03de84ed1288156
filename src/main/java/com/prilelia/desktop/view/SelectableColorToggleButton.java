/*
 * Swatch style and checked flag are kept apart; applyStyle rebuilds the inline style from both
 * whenever either of them changes.
 */
package com.prilelia.desktop.view;

import javafx.scene.control.Button;

/**
 * A color swatch button; the checked one shows a check mark and a frame.
 */
public class SelectableColorToggleButton extends Button {

    private boolean checked;

    private String myStyle = "";

    public SelectableColorToggleButton() {
        getStyleClass().add("color-toggle-button");
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setText(checked ? "\u2713" : "");
        applyStyle();
    }

    /**
     * The style of the swatch, e.g. its background color.
     */
    public void setMyStyle(String style) {
        this.myStyle = style == null ? "" : style;
        applyStyle();
    }

    private void applyStyle() {
        // setStyle replaces the whole inline style, so the border rules are appended to myStyle
        // anew on each call and are gone again once the swatch is unchecked.
        setStyle(myStyle + (checked ? "; -fx-border-color: black; -fx-border-width: 2;" : ""));
    }
}
