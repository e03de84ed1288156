/*
 * Keeps the live tree of split containers, sized groups and module leaves. loadLayoutFromDatabase
 * rebuilds it from the stored ModularLayoutNode and ModularLayoutStack tree, and saveWindow with
 * LayoutSaver writes it back. Every showHierarchy call also refreshes usedUniqueViews and the tool
 * bar drag buttons, so a fixed module's button is disabled while that module is in the tree.
 * Leaving edit mode saves the layout, and user divider moves save it too. The static helpers
 * change the stored tree directly and never touch a live view, so a caller must load the layout
 * again to see their result.
 */
package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.BaseSettings;
import com.prilelia.desktop.model.db.ModularLayout;
import com.prilelia.desktop.model.db.ModularLayoutNode;
import com.prilelia.desktop.model.db.ModularLayoutStack;
import com.prilelia.desktop.model.db.ModuleProperties;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;

/**
 * The main window's layout of modules: a tree of split containers whose groups hold the modules,
 * side by side or as tabs. The tree is stored in the tables ModularLayout* under the name "root".
 * In edit mode the modules show as edit nodes that can be dragged, removed and colored.
 */
public class ModularLayoutView extends AnchorPane {

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    public enum Position {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    /**
     * Clipboard format for a drag from a tool bar button; the value it carries is the module id.
     */
    public static final DataFormat DRAG_FORMAT = new DataFormat("application/x-prilelia-layout-module");

    public ViewContext context;

    /**
     * Root of the live tree; loadLayoutFromDatabase replaces it when a stored layout loads.
     */
    public SplitContainer mainModule = new SplitContainer(this);

    public final ViewRegistry viewsRegistry = new ViewRegistry();

    public final BooleanProperty editMode = new SimpleBooleanProperty(false);

    /**
     * The fixed module ids that are in the layout.
     */
    public final Set<String> usedUniqueViews = new HashSet<>();

    /**
     * Divider moves are saved only while this is set.
     */
    public boolean saveSplitPaneChanges;

    /**
     * The module built when a tool bar drag starts, held here because the dragboard carries only
     * its id.
     */
    ModuleLeaf draggedLeaf;

    /**
     * Edit node whose drop area is currently highlighted; clearHighlight resets both it and the
     * highlight.
     */
    EditNode highlightedNode;

    /**
     * Filled by createDragDropButtonsForViewRegistryIn; each button's user data is its module id,
     * which layoutChanged checks.
     */
    private final List<Button> dragButtons = new ArrayList<>();

    public ModularLayoutView() {
        getStyleClass().add("modular-layout");
        // Every switch of edit mode rebuilds the shown tree, and switching it off also persists
        // the tree, so changes made in edit mode are saved when it ends.
        editMode.addListener((observable, oldValue, newValue) -> {
            showHierarchy(newValue);
            if (!newValue) {
                saveLayoutIntoDatabase();
            }
        });
    }

    public void setProgramSettings(ViewContext context) {
        this.context = context;
    }

    /**
     * Shows the tree, with edit nodes in edit mode.
     */
    public void showHierarchy(boolean editMode) {
        // The edit node and the normal node are two views of the same tree; setAll below keeps
        // only one of them as a child.
        Node node = editMode ? mainModule.getEditNode() : mainModule.getNode();
        AnchorPane.setTopAnchor(node, 0.0);
        AnchorPane.setRightAnchor(node, 0.0);
        AnchorPane.setBottomAnchor(node, 0.0);
        AnchorPane.setLeftAnchor(node, 0.0);
        getChildren().setAll(node);
        layoutChanged();
    }

    /**
     * Updates the used fixed modules after the tree changed.
     */
    public void layoutChanged() {
        // Rebuilt from scratch, so a fixed module that was removed frees its id.
        usedUniqueViews.clear();
        for (ModuleLeaf<?> leaf : getLeaves()) {
            if (viewsRegistry.fixedIds.contains(leaf.type)) {
                usedUniqueViews.add(leaf.type);
            }
        }
        for (Button button : dragButtons) {
            // Ids that are not fixed never enter the set, so their buttons always stay enabled.
            button.setDisable(usedUniqueViews.contains((String) button.getUserData()));
        }
    }

    public List<ModuleLeaf<?>> getLeaves() {
        List<ModuleLeaf<?>> leaves = new ArrayList<>();
        collectLeaves(mainModule, leaves);
        return leaves;
    }

    /**
     * Walks depth-first in group and child order; node kinds other than ModuleLeaf and
     * SplitContainer add nothing.
     */
    private static void collectLeaves(LayoutNode node, List<ModuleLeaf<?>> leaves) {
        if (node instanceof ModuleLeaf) {
            leaves.add((ModuleLeaf<?>) node);
        } else if (node instanceof SplitContainer) {
            for (SizedGroup group : ((SplitContainer) node).panes) {
                for (LayoutNode child : group.children) {
                    collectLeaves(child, leaves);
                }
            }
        }
    }

    /**
     * Matches by content class, subclasses included, whereas usedUniqueViews matches by id.
     */
    public boolean containsModuleType(Class<?> type) {
        for (ModuleLeaf<?> leaf : getLeaves()) {
            if (type.isInstance(leaf.content)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first module of the groups that has base settings, or the first module.
     */
    ModuleLeaf findLeaf(List<SizedGroup> panes) {
        // Only direct children of the groups are checked, not nested containers. Example: groups
        // holding A (no base settings) then B (with them) give B; A and C, both without, give A;
        // no leaves give null.
        ModuleLeaf first = null;
        for (SizedGroup group : panes) {
            for (LayoutNode node : group.children) {
                if (node instanceof ModuleLeaf) {
                    ModuleLeaf leaf = (ModuleLeaf) node;
                    // The content is cast, so every leaf's content must implement ModuleContent or
                    // a ClassCastException follows.
                    if (((ModuleContent) leaf.content).getBaseSettings() != null) {
                        return leaf;
                    }
                    if (first == null) {
                        first = leaf;
                    }
                }
            }
        }
        return first;
    }

    void clearHighlight() {
        if (highlightedNode != null) {
            highlightedNode.highlightArea(null);
            highlightedNode = null;
        }
    }

    void onDividersChangedByUser() {
        saveLayoutIntoDatabase();
    }

    public void saveLayoutIntoDatabase() {
        new LayoutSaver(this).run();
    }

    /**
     * Arrays.asList wraps the array instead of copying it, giving a fixed-size list.
     */
    List<Object> toQueryParameters(Object[] values) {
        return Arrays.asList(values);
    }

    /**
     * Writes the tree below the node into the stored node: a container gives a stack per group,
     * a module its id, settings and color.
     */
    void saveWindow(LayoutNode node, ModularLayoutNode target) {
        if (node instanceof SplitContainer) {
            SplitContainer container = (SplitContainer) node;
            // A horizontal container is stored as vertical = false.
            target.vertical = container.orientation == Orientation.VERTICAL;
            for (SizedGroup group : container.panes) {
                ModularLayoutStack stack = new ModularLayoutStack();
                // The group weight becomes the stack's tabSize, which loadNode reads back as the
                // SizedGroup weight.
                stack.tabSize = group.weight;
                for (LayoutNode child : group.children) {
                    ModularLayoutNode childNode = new ModularLayoutNode();
                    // The child is filled recursively before it joins the stack, so the stored
                    // tree mirrors the live one group by group.
                    saveWindow(child, childNode);
                    stack._nodes.add(childNode);
                }
                target._stackList.add(stack);
            }
        } else if (node instanceof ModuleLeaf) {
            ModuleLeaf<?> leaf = (ModuleLeaf<?>) node;
            target.leafNodeId = leaf.type;
            target.settings = ((ModuleContent) leaf.content).getSettingsString();
            BaseSettings baseSettings = ((ModuleContent) leaf.content).getBaseSettings();
            // A color is written only when one is set; otherwise target.color is left as it is.
            // Node kinds other than containers and leaves leave the target untouched.
            if (baseSettings != null && baseSettings.color.get() != null) {
                target.color = DialogUtils.colorToInt(baseSettings.color.get());
            }
        }
    }

    /**
     * Builds the stored layout "root" and shows it; false when none is stored.
     */
    public boolean loadLayoutFromDatabase() {
        ModularLayout layout = DatabaseAccess.getInstance().findFirst(ModularLayout.class, "name=?",
                Collections.singletonList((Object) "root"));
        // Only the layout named "root" is read; without it, or without a root node, the current
        // tree stays shown.
        if (layout == null || layout._rootNode == null) {
            return false;
        }
        LayoutNode root = loadNode(layout._rootNode);
        // A root that is a module, or null from an unknown module id, is rejected and the current
        // tree is kept.
        if (!(root instanceof SplitContainer)) {
            return false;
        }
        mainModule = (SplitContainer) root;
        showHierarchy(editMode.get());
        return true;
    }

    /**
     * Changes the stored layout so that a module of type topViewId sits in a vertical split
     * directly above the first module of type bottomViewId, taking half of its space. Nothing
     * changes when no layout is stored, the bottom module is not in it or the top one already is.
     * Callers load the layout again afterwards.
     */
    public static void addViewOnTopOfOtherView(String topViewId, String bottomViewId) {
        ModularLayout layout = DatabaseAccess.getInstance().findFirst(ModularLayout.class, "name=?",
                Collections.singletonList((Object) "root"));
        // Checked first, so the top module is never added a second time.
        if (layout == null || layout._rootNode == null || findStoredLeaf(layout._rootNode, topViewId) != null) {
            return;
        }
        // findStoredLeaf returns {container, module node}, or null when the bottom module is
        // absent.
        ModularLayoutNode[] parent = findStoredLeaf(layout._rootNode, bottomViewId);
        if (parent == null) {
            return;
        }
        ModularLayoutNode container = parent[0];
        ModularLayoutNode bottom = parent[1];
        ModularLayoutNode top = new ModularLayoutNode();
        top.leafNodeId = topViewId;
        for (ModularLayoutStack stack : container._stackList) {
            int index = stack._nodes.indexOf(bottom);
            if (index < 0) {
                continue;
            }
            // If the container already splits vertically and this stack holds only the bottom
            // module, a new stack is inserted before it instead of nesting a split. Example: a
            // tabSize of 4 gives the top stack 2 and leaves 2 for the bottom.
            if (container.vertical && stack._nodes.size() == 1) {
                ModularLayoutStack topStack = new ModularLayoutStack();
                topStack.tabSize = stack.tabSize / 2;
                stack.tabSize -= topStack.tabSize;
                topStack._nodes.add(top);
                // Inserting at the bottom stack's index places the new stack above it. The loop
                // breaks right after, so changing the list it iterates over causes no further
                // iteration.
                container._stackList.add(container._stackList.indexOf(stack), topStack);
            } else {
                // Otherwise the bottom module is replaced, at the same index, by a new vertical
                // split of two stacks of weight 1 each, top first.
                ModularLayoutNode split = new ModularLayoutNode();
                split.vertical = true;
                for (ModularLayoutNode node : Arrays.asList(top, bottom)) {
                    ModularLayoutStack half = new ModularLayoutStack();
                    half.tabSize = 1;
                    half._nodes.add(node);
                    split._stackList.add(half);
                }
                stack._nodes.set(index, split);
            }
            // Only the first stack that holds the bottom module is changed.
            break;
        }
        LayoutSaver.store(layout._rootNode);
    }

    /**
     * Whether the stored layout holds a module of the given type.
     */
    public static boolean isHasView(String viewId) {
        ModularLayout layout = DatabaseAccess.getInstance().findFirst(ModularLayout.class, "name=?",
                Collections.singletonList((Object) "root"));
        return layout != null && layout._rootNode != null && findStoredLeaf(layout._rootNode, viewId) != null;
    }

    /**
     * The stored container and module node of the first module of the given type, or null.
     */
    private static ModularLayoutNode[] findStoredLeaf(ModularLayoutNode node, String id) {
        for (ModularLayoutStack stack : node._stackList) {
            for (ModularLayoutNode child : stack._nodes) {
                // Each child's id is checked before the search descends into that child, and
                // earlier siblings' subtrees are searched before later siblings.
                if (id.equals(child.leafNodeId)) {
                    return new ModularLayoutNode[]{node, child};
                }
                ModularLayoutNode[] found = findStoredLeaf(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private LayoutNode loadNode(ModularLayoutNode node) {
        // A node with a leafNodeId is a module; any other node is read as a container.
        if (node.leafNodeId != null) {
            if (!viewsRegistry.views.containsKey(node.leafNodeId)) {
                Logger.getGlobal().warning("Unknown module in stored layout: " + node.leafNodeId);
                // The null is dropped by the parent, so one unknown module does not stop the rest
                // of the layout from loading.
                return null;
            }
            ModuleProperties properties = new ModuleProperties();
            if (node.color != null) {
                properties.color.set(DialogUtils.toColor(node.color));
            }
            return new ModuleLeaf(this, node.leafNodeId, viewsRegistry.createView(node.leafNodeId, node.settings, properties));
        }
        SplitContainer container = new SplitContainer(this);
        container.orientation = node.vertical ? Orientation.VERTICAL : Orientation.HORIZONTAL;
        for (ModularLayoutStack stack : node._stackList) {
            List<LayoutNode> children = new ArrayList<>();
            for (ModularLayoutNode childNode : stack._nodes) {
                LayoutNode child = loadNode(childNode);
                if (child != null) {
                    // The parent is set only on children that loaded.
                    child.setParent(container);
                    children.add(child);
                }
            }
            // A group whose children all failed to load is dropped, so no empty group is created;
            // a container can still end up with no groups at all.
            if (!children.isEmpty()) {
                container.panes.add(new SizedGroup(this, children, (float) stack.tabSize));
            }
        }
        return container;
    }

    /**
     * Shows the tree again, so the split panes take the stored positions at their current size.
     */
    public void loadSplitPanePositionsFromDatabase() {
        // Reads nothing from the database itself; it only rebuilds the shown node.
        showHierarchy(editMode.get());
    }

    /**
     * Adds a button per registered module to the tool bar; dragging a button onto the layout adds
     * that module there.
     */
    public void createDragDropButtonsForViewRegistryIn(ToolBar toolBar) {
        for (String id : new ArrayList<>(viewsRegistry.order)) {
            Button button = new Button(viewsRegistry.titles.get(id));
            button.setUserData(id);
            button.setOnDragDetected(event -> {
                // A fresh module is created at every drag start, before any drop, and its id is
                // also put on the dragboard.
                draggedLeaf = new ModuleLeaf(this, id, viewsRegistry.createView(id, null, new ModuleProperties()));
                Dragboard dragboard = button.startDragAndDrop(TransferMode.ANY);
                ClipboardContent content = new ClipboardContent();
                content.put(DRAG_FORMAT, id);
                dragboard.setContent(content);
                event.consume();
            });
            dragButtons.add(button);
            toolBar.getItems().add(button);
        }
        // Disables the buttons of fixed modules that are already in the layout right away.
        layoutChanged();
    }
}
