/*
 * Shows each item through a node made by nodeForItem and moves items by drag and drop between
 * cells. A drag carries only the source index under a private data format; the drop removes the
 * item there and inserts it at the target cell's index, selects it, then runs nodeMoved. Both
 * callbacks may be null: then cells show nothing and moves happen without notice.
 */
package com.prilelia.desktop.view;

import java.util.function.Function;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * List whose items are shown by nodes made for them and can be reordered by dragging; after a
 * move the nodeMoved callback runs.
 */
public class ReorderableListView<T> extends ListView<T> {

    /**
     * Private clipboard type carrying the dragged row's index, so drags without it are not
     * accepted.
     */
    private static final DataFormat INDEX_FORMAT = new DataFormat("application/x-prilelia-list-index");

    private Function<T, Node> nodeForItem;

    private Runnable nodeMoved;

    public ReorderableListView() {
        // Every cell is a ReorderCell, which both draws its item and handles the drag.
        setCellFactory(listView -> new ReorderCell());
    }

    public ReorderableListView(ObservableList<T> items, Function<T, Node> nodeForItem, Runnable nodeMoved) {
        this();
        this.nodeForItem = nodeForItem;
        this.nodeMoved = nodeMoved;
        setItems(items);
    }

    public void setNodeForItem(Function<T, Node> nodeForItem) {
        this.nodeForItem = nodeForItem;
        // refresh rebuilds the cells, so existing rows get nodes from the new function.
        refresh();
    }

    public void setNodeMoved(Runnable nodeMoved) {
        this.nodeMoved = nodeMoved;
    }

    private final class ReorderCell extends ListCell<T> {

        ReorderCell() {
            setOnDragDetected(event -> {
                // An empty cell starts no drag.
                if (getItem() == null) {
                    return;
                }
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                // Only the row index goes on the dragboard; the item is looked up again at the
                // drop.
                content.put(INDEX_FORMAT, getIndex());
                dragboard.setContent(content);
                event.consume();
            });
            setOnDragOver(event -> {
                // A cell does not accept a drop of its own drag.
                if (event.getGestureSource() != this && event.getDragboard().hasContent(INDEX_FORMAT)) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
                event.consume();
            });
            setOnDragDropped(event -> {
                Object from = event.getDragboard().getContent(INDEX_FORMAT);
                boolean done = false;
                if (from instanceof Integer) {
                    int fromIndex = (Integer) from;
                    // A drop on an empty cell below the items targets the last index; with 5
                    // items, a drop there gives toIndex 4.
                    int toIndex = Math.min(isEmpty() ? getListView().getItems().size() - 1 : getIndex(),
                            getListView().getItems().size() - 1);
                    // A drop at the same index changes nothing, and an index beyond the current
                    // list is ignored.
                    if (fromIndex != toIndex && fromIndex < getListView().getItems().size()) {
                        T item = getListView().getItems().remove(fromIndex);
                        // Remove then insert: moving index 1 to 3 in [a, b, c, d] gives [a, c, d,
                        // b].
                        getListView().getItems().add(toIndex, item);
                        getListView().getSelectionModel().select(toIndex);
                        if (nodeMoved != null) {
                            nodeMoved.run();
                        }
                    }
                    // Any drop bearing an index counts as completed, even one that moved nothing.
                    done = true;
                }
                event.setDropCompleted(done);
                event.consume();
            });
        }

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            // Text cleared so only the graphic shows; cells are reused, so empty ones must drop
            // their old node.
            setText(null);
            setGraphic(empty || item == null || nodeForItem == null ? null : nodeForItem.apply(item));
        }
    }
}
