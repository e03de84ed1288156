/*
 * Inner node of the layout tree: an ordered list of weighted groups laid out side by side or
 * stacked. buildView renders several groups as a SplitPane, a single group directly, and no groups
 * as an error leaf; a group with several nodes becomes a TabPane. Group weights set the divider
 * positions whenever the pane resizes, and the user's divider drags are written back into the
 * weights. Removing a child prunes the tree: an emptied group is dropped, a container left with
 * one child is replaced by it, and an empty container removes itself from its parent.
 */
package com.prilelia.desktop.view.modularlayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javafx.event.EventTarget;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseEvent;

import com.prilelia.desktop.model.db.BaseSettings;

public final class SplitContainer implements LayoutNode {
    private ModularLayoutView view;
    private LayoutNode parent;
    /**
     * Split axis; it is mapped to the JavaFX Orientation when the SplitPane is built.
     */
    public ModularLayoutView.Orientation orientation;
    /**
     * Groups in display order; indexOf and insertChild address children by their index in this
     * list.
     */
    public List<SizedGroup> panes;

    public SplitContainer(ModularLayoutView mainView) {
        super();
        view = mainView;
        orientation = ModularLayoutView.Orientation.HORIZONTAL;
        panes = new ArrayList<>();
    }

    @Override
    public final Node getNode() {
        return buildView(false);
    }

    private Node buildView(boolean editMode) {
        if (panes.size() > 1) {
            SplitPane p = new SplitPane();
            p.setOrientation(orientation == ModularLayoutView.Orientation.HORIZONTAL ? Orientation.HORIZONTAL
                    : Orientation.VERTICAL);
            if (editMode) {
                p.getStyleClass().add("editDivider");
            }
            for (SizedGroup sizedGroup : panes) {
                // Empty groups get no SplitPane item, and updateDividers and the release handler
                // skip them too, so divider i always follows the i-th non-empty group.
                if (sizedGroup.children.size() > 0) {
                    p.getItems().add(buildTabsOrNode(sizedGroup.children, editMode));
                }
            }
            ModuleLeaf leaf;
            // Only vertical splits take styling: the BaseSettings of the leaf returned by
            // view.findLeaf, when present, are applied to the SplitPane.
            if (orientation == ModularLayoutView.Orientation.VERTICAL && (leaf = view.findLeaf(panes)) != null) {
                BaseSettings settings = ((ModuleContent) leaf.content).getBaseSettings();
                if (settings != null) {
                    settings.applyTo(p);
                }
            }
            // Lay out the divider positions from the saved weights whenever
            // the pane size changes.
            (orientation == ModularLayoutView.Orientation.VERTICAL
                    ? p.heightProperty() : p.widthProperty())
                    .addListener(obs -> updateDividers(p));
            updateDividers(p);

            // Write user-adjusted divider positions back into the group weights.
            final boolean[] isDragging = new boolean[]{false};
            final double[][] startPositions = new double[1][];
            p.addEventFilter(MouseEvent.MOUSE_PRESSED, ev -> {
                if (ev.isPrimaryButtonDown()) {
                    EventTarget t = ev.getTarget();
                    boolean onDivider = false;
                    if (t instanceof Node) {
                        Node n = (Node) t;
                        // Walks up from the press target to the SplitPane looking for the divider
                        // style class, so presses inside child content don't start a drag.
                        while (n != null && n != p) {
                            if (n.getStyleClass().contains("split-pane-divider")) {
                                onDivider = true;
                                break;
                            }
                            n = n.getParent();
                        }
                    }
                    if (onDivider) {
                        isDragging[0] = true;
                        // The positions are copied so the release handler compares them against
                        // the state at press time.
                        startPositions[0] = p.getDividerPositions().clone();
                    }
                }
            });
            p.addEventFilter(MouseEvent.MOUSE_RELEASED, ev -> {
                if (isDragging[0]) {
                    isDragging[0] = false;
                    double[] positions = p.getDividerPositions();
                    // When view.saveSplitPaneChanges is off, a drag still ends and its snapshot is
                    // reset, but the weights are left unchanged.
                    if (view.saveSplitPaneChanges) {
                        // Only react when the dividers actually moved.
                        double[] start = startPositions[0];
                        boolean changed = true;
                        // With no snapshot or a different divider count, the drag counts as a
                        // change.
                        if (start != null && start.length == positions.length) {
                            changed = false;
                            for (int i = 0; i < start.length; i++) {
                                if (Math.abs(start[i] - positions[i]) > 1e-6) {
                                    changed = true;
                                    break;
                                }
                            }
                        }
                        if (changed) {
                            // Each non-empty group's weight becomes its distance from the previous
                            // divider, with 1.0 closing the last group: positions 0.3 and 0.7 over
                            // three groups give weights 0.3, 0.4 and 0.3.
                            double prev = 0;
                            int idx = 0;
                            for (SizedGroup g : panes) {
                                if (g.children.isEmpty()) continue;
                                double next = idx < positions.length ? positions[idx] : 1.0;
                                g.weight = (float) (next - prev);
                                prev = next;
                                idx++;
                            }
                            Logger.getGlobal().info("Modular layout divider changed by user: orientation=" + orientation + ", size=" + paneSize(p) + ", positions=" + Arrays.toString(positions) + ", panes=" + getTitle());
                            view.onDividersChangedByUser();
                        }
                    }
                    startPositions[0] = null;
                }
            });
            return p;
        } else if (panes.size() == 1) {
            // A single group needs no SplitPane, so its node or tab pane is returned directly.
            return buildTabsOrNode(panes.get(0).children, editMode);
        } else {
            // With no groups, an "error" leaf whose parent is this container is shown; in edit
            // mode, removing that leaf removes this container.
            ModuleLeaf leaf = new ModuleLeaf(view, "error", new ErrorNode(view.context, new BaseSettings()));
            leaf.parent = SplitContainer.this;
            if (editMode) {
                return leaf.getEditNode();
            } else {
                return leaf.getNode();
            }
        }
    }

    /**
     * Each non-empty group's weight and minimum size go, with the current pane length, to
     * unnamed.StageWindow.computeSplitSizes. A running sum of all returned sizes but the last
     * places the dividers; for example, sizes 0.25, 0.5 and 0.25 give dividers at 0.25 and 0.75.
     */
    private void updateDividers(SplitPane p) {
        List<Float> weights = new ArrayList<Float>();
        List<Float> mins = new ArrayList<Float>();
        for (SizedGroup g : panes) {
            if (g.children.isEmpty()) continue;
            weights.add(g.weight);
            mins.add(minSize(g));
        }
        List<Double> widths = unnamed.StageWindow.computeSplitSizes(weights, mins, paneSize(p));
        double prev = 0;
        for (int i = 0; i < widths.size() - 1; i++) {
            prev += widths.get(i);
            p.setDividerPosition(i, prev);
        }
    }

    /**
     * Length of the pane along its split axis, used for sizing and logging.
     */
    private static double paneSize(SplitPane p) {
        return p.getOrientation() == Orientation.HORIZONTAL
                ? p.getWidth() : p.getHeight();
    }

    /**
     * The largest minimum size this group's leaves ask for via
     * {@link ModularLayoutModule#getModuleMinSizeInPixels()}, with 80 for
     * leaves that are not modules. An empty group yields zero.
     */
    private static float minSize(SizedGroup g) {
        float m = 0;
        for (LayoutNode n : g.children) {
            if (n instanceof ModuleLeaf) {
                ModuleLeaf<?> leaf = (ModuleLeaf<?>) n;
                // For a group holding a module that asks for 120 and a non-module leaf, the result
                // is 120, the larger of 120 and 80.
                if (leaf.content instanceof ModularLayoutModule) {
                    m = Math.max(m,
                            ((ModularLayoutModule) leaf.content).getModuleMinSizeInPixels());
                } else {
                    m = Math.max(m, 80);
                }
            } else {
                m = Math.max(m, 80);
            }
        }
        return m;
    }

    @Override
    public final Node getEditNode() {
        return buildView(true);
    }

    @Override
    public final Tab getTab() {
        return new Tab(getTitle(), getNode());
    }

    /**
     * Joins, with "/", the names of the leaves held directly in this container, in group order and
     * then tab order; nested containers add nothing, so two leaves named A and B give "A/B".
     */
    private String getTitle() {
        StringBuilder result = new StringBuilder();
        for (SizedGroup group : panes) {
            for (LayoutNode node : group.children) {
                if (node instanceof ModuleLeaf) {
                    ModuleLeaf<?> leaf = (ModuleLeaf<?>) node;
                    if (result.length() > 0) {
                        result.append("/");
                    }
                    result.append(((ModuleContent) leaf.content).getNodeName(view.context));
                }
            }
        }
        return result.toString();
    }

    @Override
    public final Tab getEditTab() {
        return new Tab(getTitle(), getEditNode());
    }

    @Override
    public final void clear() {
        // With no groups left, buildView shows the error leaf.
        panes.clear();
        view.layoutChanged();
    }

    @Override
    public final SizedGroup addPane(LayoutNode paneNode) {
        // The node joins as its own new group, with weight 1.0, at the end of the list.
        paneNode.setParent(this);
        List<LayoutNode> nodes = new ArrayList<LayoutNode>();
        nodes.add(paneNode);
        SizedGroup newGroup = new SizedGroup(view, nodes, 1.0f);
        panes.add(newGroup);
        return newGroup;
    }

    /**
     * Like addPane, but the new group is placed at the given group index.
     */
    public final SizedGroup insertModule(int index, LayoutNode paneNode) {
        // Reuses addPane for parenting and then moves the appended group; index may range from 0
        // to the group count before the call.
        SizedGroup newGroup = addPane(paneNode);
        panes.remove(newGroup);
        panes.add(index, newGroup);
        return newGroup;
    }

    @Override
    public final void insertChild(int index, LayoutNode node) {
        node.setParent(this);
        // index is a group index, as returned by indexOf, and the node joins that group as an
        // extra tab; -1 or an index past the end throws IndexOutOfBoundsException.
        List<LayoutNode> nl = panes.get(index).children;
        nl.add(node);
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
    public final void removeChild(LayoutNode node) {
        // A root container holding at most one group with at most one child ignores the call, so
        // the root's last module cannot be removed.
        if (parent == null && panes.size() <= 1 && (panes.size() != 1 || panes.get(0).children.size() <= 1)) {
            return;
        }
        for (Iterator<SizedGroup> it = panes.iterator(); it.hasNext(); ) {
            final SizedGroup sizedGroup = it.next();
            List<LayoutNode> nl = sizedGroup.children;
            for (Iterator<LayoutNode> it2 = nl.iterator(); it2.hasNext(); ) {
                LayoutNode childNode = it2.next();
                // Matching is by identity and only the first match is removed; a node that is not
                // found changes nothing and fires no layoutChanged.
                if (childNode == node) {
                    it2.remove();
                    if (nl.size() == 0) {
                        it.remove();
                        // A container left with one group holding one child hands that child to
                        // its parent in its own place, so single-child containers don't pile up.
                        if (panes.size() == 1 && panes.get(0).children.size() == 1 && parent != null) {
                            ((SplitContainer) parent).replaceChild(this, panes.get(0).children.get(0));
                            view.layoutChanged();
                            return;
                        }
                        // An emptied non-root container removes itself from its parent, which can
                        // cascade up the tree.
                        if (panes.size() == 0 && parent != null) {
                            ((SplitContainer) parent).removeChild(this);
                        }
                    }
                    view.layoutChanged();
                    return;
                }
            }
        }

    }

    @Override
    public final int indexOf(LayoutNode node) {
        // Returns the index of the group holding the node, not its position inside the group, so
        // two tabs in one group share an index.
        for (int i = 0; i < panes.size(); i++) {
            List<LayoutNode> nl = panes.get(i).children;
            for (LayoutNode layoutNode : nl) {
                if (layoutNode == node) {
                    return i;
                }
            }

        }
        return -1;
    }

    /**
     * Swaps oldNode by identity in place within its group, keeping that group's weight, and makes
     * this container newNode's parent; nothing happens if oldNode is absent.
     */
    public final void replaceChild(LayoutNode oldNode, LayoutNode newNode) {
        for (SizedGroup sizedGroup : panes) {
            for (int i = 0; i < sizedGroup.children.size(); i++) {
                if (sizedGroup.children.get(i) == oldNode) {
                    newNode.setParent(this);
                    sizedGroup.children.set(i, newNode);
                    return;
                }
            }
        }
    }

    private static Node buildTabsOrNode(List<LayoutNode> nodes, boolean editMode) {
        // Several nodes share the space as tabs, and a single node is used as it is; the list must
        // not be empty.
        if (nodes.size() > 1) {
            TabPane tp = new TabPane();
            for (LayoutNode layoutNode : nodes) {
                tp.getTabs().add(editMode ? layoutNode.getEditTab() : layoutNode.getTab());
            }
            return tp;
        } else {
            if (editMode) {
                return nodes.get(0).getEditNode();
            } else {
                return nodes.get(0).getNode();
            }
        }
    }

}
