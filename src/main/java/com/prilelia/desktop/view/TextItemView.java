package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.SceneStyler;
import com.prilelia.desktop.persistency.CalendarData;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.CacheHint;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

/**
 * The common base class for text elements showing an event or a task.
 * <p>
 * General text rendering happens in TextTaskView and TextEventView; common code goes here.
 */
public abstract class TextItemView extends StackPane {
    /**
     * A reference to our own backing database storage.
     */
    protected final CalendarData storage;
    /**
     * A VBox that displays the labels for this view.
     */
    protected final VBox contentBox;
    /**
     * A solid rectangle that defines the color of the event.
     * Created by resize() when the corners are not rounded.
     */
    public Rectangle backgroundRectangleShape;
    /**
     * Whether the item is shown in editing state.
     */
    private boolean editing;
    /**
     * Subclasses set this before setupPadding and refreshStyle, which both branch on it.
     */
    protected boolean backgroundBar;
    protected boolean selected;

    /**
     * When true, resize restyles through CSS; when false, it draws backgroundRectangleShape.
     */
    protected boolean roundedCorners = true;

    /**
     * Creates a TextItemView, which consists of a labels container and a background shape,
     * everything placed as StackPane.
     */
    public TextItemView(CalendarData storage) {
        this.storage = storage;
        this.contentBox = new VBox();

        this.contentBox.getStyleClass().add("event-chip");

        setCache(true);
        // The SPEED hint trades bitmap quality for faster transforms of the cached node.
        setCacheHint(CacheHint.SPEED);
        getChildren().add(contentBox);
    }

    @Override
    public void resize(double width, double height) {
        // The old rectangle is removed first, so at most one exists. Re-adding it at index 0 keeps
        // it behind contentBox. E.g. width 100 with insets 2/2 gives x 4 and width 92.
        super.resize(width, height);
        getChildren().remove(backgroundRectangleShape);
        if (backgroundBar) {
            if (roundedCorners) {
                refreshStyle();
            } else {
                backgroundRectangleShape = new Rectangle(1 + 1 + getInsets().getLeft(), 1, width - getInsets().getLeft() - getInsets().getRight() - 4, height - 2);
                backgroundRectangleShape.setFill(DialogUtils.toColor(backgroundColor()));
                backgroundRectangleShape.setArcWidth(10);
                backgroundRectangleShape.setArcHeight(10);
                getChildren().add(0, backgroundRectangleShape);
            }
        }
    }

    /**
     * The height depends on the available width.
     */
    @Override
    public Orientation getContentBias() {
        // Tells layouts to supply a width before asking for the height.
        return Orientation.HORIZONTAL;
    }

    /**
     * Default no-op drag state; subclasses may override.
     */
    public boolean isDragging() {
        return false;
    }

    public void setDragging(boolean isDragging) {
    }

    public boolean isEditing() {
        return this.editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        // Restyles at once so the editing border appears or is dropped with the flag.
        refreshStyle();
    }

    protected void setupPadding() {
        // With a bar, the theme scales the padding. Square corners drop the outer padding, since
        // the rectangle fills that area.
        if (!backgroundBar) {
            this.contentBox.setPadding(new Insets(0, 2, 0, 2));
        } else {
            this.contentBox.setPadding(SceneStyler.themedInsets(new Insets(1, 4, 1, 4), 1, 2));
            if (roundedCorners) {
                this.setPadding(SceneStyler.themedInsets(new Insets(2, 2, 0, 2), 0, 1));
            } else {
                this.setPadding(new Insets(0, 0, 0, 0));
            }
        }
    }

    /**
     * Override to return the color that should be used as background (event color or calendar color).
     */
    protected int backgroundColor() {
        // The default 0 is used only when a subclass shows a bar without overriding this.
        return 0;
    }

    /**
     * Applies the background, editing and selection styling to the content box.
     */
    protected final void refreshStyle() {
        // The bar color is written first and read back, so the editing CSS appends to it; without
        // a bar, editing sets only its own CSS.
        String style = "";
        if (backgroundBar) {
            setBackgroundStyleCSS(backgroundColor());
            style = this.contentBox.getStyle() != null ? this.contentBox.getStyle() : "";
        }
        if (editing) {
            this.contentBox.setStyle(style + "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.5), 4, 0.0, 0, 1); -fx-border-color: #555555; -fx-border-insets: 0;\n" +
                    "-fx-border-width: 2; -fx-border-radius: 5px;");
        } else {
            this.contentBox.setStyle(style);
        }

        // Selection uses a style class, so it combines with the inline style set above.
        DialogUtils.setStyleClass(selected, "selectedevent", this.contentBox);
    }

    protected void setBackgroundStyleCSS(int backgroundColor) {
        this.contentBox.setStyle("-fx-background-color: #" + DialogUtils.toHexString(backgroundColor) + ";");
    }
}
