/*
 * Static fields hold the drag under way inside the program, so a drop target can read what the
 * drag source stored there, together with the DataFormats that mark the program's own drags.
 * Nothing here sets or clears these fields. A value left set stays visible to the next drop until
 * some code overwrites it.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.SimpleEvent;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * The state of the drag that is under way inside the program, shared by drag sources and drop
 * targets, and the clipboard formats of the program's own drags.
 */
public final class DragDropContainer {

    /** Dragged events: their title. */
    public static final DataFormat dataFormat = new DataFormat("application/x-prilelia-event");
    /**
     * This is the same instance as dataFormat. JavaFX allows only one DataFormat per identifier,
     * so creating a second DataFormat with this MIME type would throw.
     */
    public static final DataFormat eventDataFormat = dataFormat;
    /** Dragged mails: their subjects. */
    public static final DataFormat dragFormat = new DataFormat("application/x-prilelia-mails");
    /** Dragged mail attachments: the file name. */
    public static final DataFormat customFormat = new DataFormat("application/x-prilelia-attachment");

    /** The dragged object (mails, an attachment, notes) that a drop target in the program takes. */
    public static DragDropContainer2 current;
    public static DragDropContainer2 draggedContainer;
    public static DragDropContainer2 dragSource;

    public static SimpleEvent draggedEvent;
    public static Region draggedView;
    public static Pane sourceParent;
    /**
     * Defaults to 0 when never set, so an unset index looks the same as the first position.
     */
    public static int sourceIndex;
    public static Point2D sourcePosition;

    /**
     * These three fields are independent of the DragDropContainer2 fields above; filling one set
     * does not fill the other.
     */
    public static Node dragRegion;
    public static List<?> dragItems;
    public static Runnable onDragComplete;

    private DragDropContainer() {
    }
}
