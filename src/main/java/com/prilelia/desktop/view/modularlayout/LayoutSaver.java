/*
 * Persists the current modular layout. run asks the view to copy its live tree from mainModule
 * into a fresh ModularLayoutNode, then store wipes the layout tables and rewrites them from that
 * tree. saveNode walks the tree depth first, inserting each node, its stacks and the two link
 * tables that join node to stack and stack to child node. Any exception in run is printed and not
 * rethrown.
 */
package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.model.db.ModularLayout;
import com.prilelia.desktop.model.db.ModularLayoutNode;
import com.prilelia.desktop.model.db.ModularLayoutNode_ModularLayoutStack;
import com.prilelia.desktop.model.db.ModularLayoutStack;
import com.prilelia.desktop.model.db.ModularLayoutStack_ModularLayoutNode;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

final class LayoutSaver implements Runnable {

    private ModularLayoutView view;

    LayoutSaver(ModularLayoutView localView) {
        view = localView;
    }

    @Override
    public final void run() {
        try {
            // saveWindow is handed an empty root to fill before store reads it.
            ModularLayoutNode root = new ModularLayoutNode();
            view.saveWindow(view.mainModule, root);
            store(root);

            Logger.getGlobal().info("saveLayoutIntoDatabase() save finished");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored layout "root" with the tree below the given node.
     */
    static void store(ModularLayoutNode root) {
        Logger.getGlobal().info("saveLayoutIntoDatabase() clear");

        // Link rows are deleted first, then the root layout, then every node and stack row, so no
        // link row is left referring to a deleted node or stack. All nodes and stacks are deleted,
        // not only those under the root layout.
        DatabaseAccess.getInstance().deleteWhere("1=1", ModularLayoutNode_ModularLayoutStack.class, (List) null);
        DatabaseAccess.getInstance().deleteWhere("1=1", ModularLayoutStack_ModularLayoutNode.class, (List) null);
        DatabaseAccess.getInstance().deleteWhere("name=?", ModularLayout.class, "root");
        DatabaseAccess.getInstance().deleteWhere("1=1", ModularLayoutNode.class, (List) null);
        DatabaseAccess.getInstance().deleteWhere("1=1", ModularLayoutStack.class, (List) null);

        Logger.getGlobal().info("saveLayoutIntoDatabase() save");

        // The layout row is saved last because its root key, read from root.pk, exists only after
        // saveNode has inserted the root.
        ModularLayout layout = new ModularLayout();
        layout.name = "root";
        layout._rootNode = root;
        saveNode(root);

        layout.setRootnode_pk(root.pk);
        DatabaseAccess.getInstance().save(layout);
    }

    private static void saveNode(ModularLayoutNode node) {

        // The old rows are gone, so nodes and stacks read from the stored layout are inserted anew.
        node.pk = 0;
        // The link inserts below read node.pk after this save.
        DatabaseAccess.getInstance().save(node);

        if (node._stackList != null) {
            for (ModularLayoutStack stack : node._stackList) {
                stack.pk = 0;
                DatabaseAccess.getInstance().save(stack);

                // Each stack is saved before this row is written, so the node-to-stack link can
                // use both keys.
                DatabaseAccess.getInstance().executeUpdate("INSERT INTO ModularLayoutNode_ModularLayoutStack VALUES(?,?)",
                        Arrays.asList((Object) node.pk, stack.pk));

                if (stack._nodes != null) {
                    for (ModularLayoutNode childNode : stack._nodes) {
                        // The child is saved recursively before its link row, since the row needs
                        // childNode.pk; a tree d levels deep recurses d levels.
                        saveNode(childNode);
                        DatabaseAccess.getInstance().executeUpdate("INSERT INTO ModularLayoutStack_ModularLayoutNode VALUES(?,?)",
                                Arrays.asList((Object) stack.pk, childNode.pk));
                    }

                }
            }
        }
    }
}
