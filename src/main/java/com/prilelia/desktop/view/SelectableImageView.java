/*
 * Selection only toggles a drop shadow of radius 6 as the node's effect; deselecting sets the
 * effect to null, which also removes any other effect set on the view.
 */
package com.prilelia.desktop.view;

import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

/**
 * Image that can be marked as selected; the selected one has a colored glow.
 */
public class SelectableImageView extends ImageView {

    private boolean selected;

    public SelectableImageView(Image image) {
        super(image);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        setEffect(selected ? new DropShadow(6, Color.DODGERBLUE) : null);
    }
}
