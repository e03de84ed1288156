/*
 * Wraps one module's content node as a leaf of the layout tree. In normal mode the content itself,
 * or a non-closable tab holding it, is shown. In edit mode the leaf is wrapped in an EditNode that
 * supports removal, color editing and drag and drop. A drag stores the leaf in view.draggedLeaf. A
 * drop on another leaf detaches it from its parent and reinserts it as a tab, as a neighbor in the
 * same SplitContainer, or inside a new SplitContainer that replaces the target, then rebuilds,
 * saves and announces the layout. Tree-changing operations are not supported on a leaf and throw.
 */
package com.prilelia.desktop.view.modularlayout;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Region;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.view.modularlayout.ModularLayoutView.Orientation;
import com.prilelia.desktop.view.modularlayout.ModularLayoutView.Position;

public final class ModuleLeaf<U extends Node & ModuleContent> implements LayoutNode {

    private ModularLayoutView view;
    /**
     * The container this leaf sits in; it is set by the container's addPane, insertChild or
     * replaceChild, and the edit handlers cast it to SplitContainer.
     */
    LayoutNode parent;
    public String type;
    public U content;

    public ModuleLeaf(ModularLayoutView mainView, String nodeType, Node contentNode) {
        super();
        view = mainView;
        type = nodeType;
        // Unchecked cast: contentNode must be both a Node and a ModuleContent, or later
        // ModuleContent calls on content fail with ClassCastException.
        content = (U) contentNode;
    }

    @Override
    public final Node getNode() {
        // Lifting the Region's max size lets it grow to fill the split pane or tab area it is
        // placed in.
        if (content instanceof Region) {
            Region p = (Region) content;
            p.setMaxWidth(Double.MAX_VALUE);
            p.setMaxHeight(Double.MAX_VALUE);
        }
        return content;
    }

    @Override
    public final Node getEditNode() {
        // Each call builds a new EditNode with fresh handlers.
        return createEditNode();
    }

    /**
     * Splits the target into quarter-width edge bands; left and right are tested first, so corners
     * count as LEFT or RIGHT. For w=400 and h=200: x=50 gives LEFT; x=200, y=180 gives BOTTOM (180
     * > 150); and x=200, y=100 gives CENTER.
     */
    private static ModularLayoutView.Position dropPosition(double x, double y, double w, double h) {
        if (x < w * 0.25) {
            return ModularLayoutView.Position.LEFT;
        } else if (x > w - (w * 0.25)) {
            return ModularLayoutView.Position.RIGHT;
        } else if (y < h * 0.25) {
            return ModularLayoutView.Position.TOP;
        } else if (y > h - (h * 0.25)) {
            return ModularLayoutView.Position.BOTTOM;
        } else {
            return ModularLayoutView.Position.CENTER;
        }
    }

    private Node createEditNode() {
        EditNode editNode = new EditNode(content, view.context);
        editNode.removeListener = () -> {
            // An "error" leaf stands in for an empty SplitContainer, which is its parent, so
            // removing it removes that container from its own parent instead.
            if (type.equals("error")) {
                ((SplitContainer) parent.getParent()).removeChild((LayoutNode) ModuleLeaf.this.parent);
            } else {
                ((SplitContainer) ModuleLeaf.this.parent).removeChild(ModuleLeaf.this);
            }
            view.showHierarchy(true);
        };
        editNode.setMinWidth(0);
        editNode.setMinHeight(0);
        editNode.setMaxWidth(Double.MAX_VALUE);
        editNode.setMaxHeight(Double.MAX_VALUE);

        // The picker is bound both ways, so color edits write straight into the content's
        // settings; content without settings gets the picker switched off.
        if (content.getBaseSettings() != null) {
            editNode.colorPicker.valueProperty().bindBidirectional(content.getBaseSettings().color);
        } else {
            DialogUtils.setVisibleManaged(editNode.colorPicker, false);
        }

        editNode.setOnDragDetected((event) -> {
            Dragboard db = editNode.startDragAndDrop(TransferMode.ANY);
            // The leaf being dragged travels through the shared view.draggedLeaf field; the
            // dragboard carries only its name text.
            view.draggedLeaf = ModuleLeaf.this;
            String text = content.getNodeName(view.context);
            db.setDragView(DialogUtils.createTextImage(text, 200, 100));
            ClipboardContent cbcontent = new ClipboardContent();
            cbcontent.put(ModularLayoutView.DRAG_FORMAT, text);
            db.setContent(cbcontent);
            event.consume();
        });

        editNode.setOnDragEntered((event) -> {
        });

        editNode.setOnDragExited((event) -> {
            view.clearHighlight();
        });

        editNode.setOnDragOver((event) -> {
            // Hovering over the leaf being dragged accepts no transfer, so a leaf cannot be
            // dropped onto itself.
            if (ModuleLeaf.this != view.draggedLeaf) {
                event.acceptTransferModes(TransferMode.ANY);
                Position position = dropPosition(event.getX(),
                        event.getY(),
                        editNode.getWidth(),
                        editNode.getHeight());

                // The previous highlight is cleared before the new area is drawn, and
                // highlightedNode records this EditNode in the view.
                view.clearHighlight();

                editNode.highlightArea(position);

                view.highlightedNode = editNode;
                event.consume();
            }
        });

        editNode.setOnDragDone((event) -> {
            view.clearHighlight();
        });

        editNode.setOnDragDropped((event) -> {
            try {
                view.clearHighlight();
                Position position = dropPosition(event.getX(), event.getY(), editNode.getWidth(), editNode.getHeight());
                // The dragged leaf is detached first, which can collapse or remove its old
                // container; the indices below are therefore read only after the removal.
                if (view.draggedLeaf.parent != null) {
                    view.draggedLeaf.parent.removeChild(view.draggedLeaf);
                }

                if (position == Position.CENTER) {
                    // CENTER adds the dragged leaf to this leaf's own group, and a group with
                    // several nodes is shown as tabs.
                    parent.insertChild(parent.indexOf(ModuleLeaf.this), view.draggedLeaf);

                } else {
                    SplitContainer splitContainer = (SplitContainer) parent;
                    // A side drop along the container's own orientation inserts a new group next
                    // to this one; a drop across it wraps this leaf in a new container of the
                    // other orientation.
                    if (position == Position.LEFT || position == Position.RIGHT) {
                        if (splitContainer.orientation == Orientation.HORIZONTAL) {
                            List<LayoutNode> nodeList = new ArrayList<LayoutNode>();
                            nodeList.add(view.draggedLeaf);
                            int i = splitContainer.indexOf(ModuleLeaf.this);
                            int index = i;
                            if (position == Position.RIGHT) {
                                index++;
                            }
                            // The new group takes half of the target group's weight and the target
                            // keeps the other half, so weight 0.6 becomes 0.3 and 0.3. For LEFT
                            // the new group goes in at i and pushes the target to i+1; for RIGHT
                            // it goes to i+1 and the target stays at i, which is the index the
                            // next line halves.
                            splitContainer.panes.add(index,
                                    new SizedGroup(view, nodeList,
                                            splitContainer.panes.get(i).weight / 2.0f));
                            splitContainer.panes.get(index == i ? i + 1 : i).weight /= 2.0f;
                            view.draggedLeaf.parent = splitContainer;
                        } else {
                            // addPane gives both leaves the new container as parent and weight 1.0
                            // each, so they split evenly, and the add order puts the dragged leaf
                            // first or second. replaceChild then puts the new container into this
                            // leaf's slot and sets its parent.
                            SplitContainer newSplitContainer = new SplitContainer(view);
                            newSplitContainer.orientation = Orientation.HORIZONTAL;

                            if (position == Position.LEFT) {
                                newSplitContainer.addPane(view.draggedLeaf);
                            }
                            newSplitContainer.addPane(ModuleLeaf.this);

                            if (position == Position.RIGHT) {
                                newSplitContainer.addPane(view.draggedLeaf);
                            }
                            splitContainer.replaceChild(ModuleLeaf.this, newSplitContainer);
                        }
                    } else {
                        // Same steps as the LEFT/RIGHT branch, with VERTICAL as the matching
                        // orientation and TOP/BOTTOM as the sides.
                        if (splitContainer.orientation == Orientation.VERTICAL) {
                            List<LayoutNode> nodeList = new ArrayList<LayoutNode>();
                            nodeList.add(view.draggedLeaf);
                            int i = splitContainer.indexOf(ModuleLeaf.this);
                            int index = i;
                            if (position == Position.BOTTOM) {
                                index++;
                            }
                            splitContainer.panes.add(index,
                                    new SizedGroup(view, nodeList,
                                            splitContainer.panes.get(i).weight / 2.0f));
                            splitContainer.panes.get(index == i ? i + 1 : i).weight /= 2.0f;
                            view.draggedLeaf.parent = splitContainer;
                        } else {
                            SplitContainer newSplitContainer = new SplitContainer(view);
                            newSplitContainer.orientation = Orientation.VERTICAL;

                            if (position == Position.TOP) {
                                newSplitContainer.addPane(view.draggedLeaf);
                            }
                            newSplitContainer.addPane(ModuleLeaf.this);

                            if (position == Position.BOTTOM) {
                                newSplitContainer.addPane(view.draggedLeaf);
                            }
                            splitContainer.replaceChild(ModuleLeaf.this, newSplitContainer);
                        }
                    }
                }

                // An exception from the tree edits above skips these three calls and is printed,
                // and the event is still consumed.
                view.showHierarchy(true);
                view.saveLayoutIntoDatabase();

                view.layoutChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            event.consume();
        });

        return editNode;
    }

    @Override
    public final Tab getTab() {
        // Normal-mode tab, titled by the module's node name, with its graphic bound live when the
        // content provides one.
        Tab tab = new Tab(content.getNodeName(view.context));
        if (content instanceof TabGraphicProvider) {
            tab.graphicProperty().bind(((TabGraphicProvider) content).getTabGraphicProperty());
        }
        tab.setContent(content);
        tab.setClosable(false);
        return tab;
    }

    @Override
    public final Tab getEditTab() {
        Tab tab = new Tab(content.getNodeName(view.context));
        tab.setContent(createEditNode());
        // Closing an edit tab removes this leaf from its container, which may collapse that
        // container.
        tab.setOnClosed((event) -> {
            ((SplitContainer) parent).removeChild(ModuleLeaf.this);
            view.showHierarchy(true);
        });
        return tab;
    }

    @Override
    public final void clear() throws Exception {
        // A leaf has no children: clear, addPane, insertChild and removeChild throw a bare
        // Exception, and indexOf reports -1 for any node.
        throw new Exception();
    }

    @Override
    public final SizedGroup addPane(LayoutNode node) throws Exception {
        throw new Exception();
    }

    @Override
    public final void insertChild(int index, LayoutNode node) throws Exception {
        throw new Exception();
    }


    @Override
    public final LayoutNode getParent() {
        return parent;
    }

    @Override
    public final void setParent(LayoutNode parentNode) {
        parent = parentNode;
    }

    @Override
    public final void removeChild(LayoutNode node) throws Exception {
        throw new Exception();
    }

    @Override
    public final int indexOf(LayoutNode node) {
        return -1;
    }

}
