package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.model.db.ModularLayout;
import com.prilelia.desktop.model.db.ModularLayoutNode;
import com.prilelia.desktop.model.db.ModularLayoutNode_ModularLayoutStack;
import com.prilelia.desktop.model.db.ModularLayoutStack;
import com.prilelia.desktop.model.db.ModularLayoutStack_ModularLayoutNode;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.util.List;
import java.util.logging.Logger;

/**
 * Replaces the whole stored layout with the view's current tree. It is meant to be run as a
 * Runnable.
 */
final class LayoutSaver implements Runnable {

    private ModularLayoutView view;

    LayoutSaver(ModularLayoutView localView) {
        view = localView;
    }

    @Override
    public final void run() {
        try {
            Logger.getGlobal().info("saveLayoutIntoDatabase() clear");

            // The link tables are emptied before the node, stack and layout rows they refer to.
            // Every row is deleted except in ModularLayout, where only the layout named "root"
            // goes.
            DatabaseAccess.getInstance().deleteWhere("1=1", ModularLayoutNode_ModularLayoutStack.class, (List) null);
            DatabaseAccess.getInstance().deleteWhere("1=1", ModularLayoutStack_ModularLayoutNode.class, (List) null);
            DatabaseAccess.getInstance().deleteWhere("name=?", ModularLayout.class, "root");
            DatabaseAccess.getInstance().deleteWhere("1=1", ModularLayoutNode.class, (List) null);
            DatabaseAccess.getInstance().deleteWhere("1=1", ModularLayoutStack.class, (List) null);

            Logger.getGlobal().info("saveLayoutIntoDatabase() save");

            ModularLayout layout = new ModularLayout();
            layout.name = "root";
            layout._rootNode = new ModularLayoutNode();

            view.saveWindow(view.mainModule, layout._rootNode);

            saveNode(layout._rootNode);

            // The root's pk exists only after saveNode has stored it, so the layout row is saved
            // last.
            layout.setRootnode_pk(layout._rootNode.pk);
            DatabaseAccess.getInstance().save(layout);

            Logger.getGlobal().info("saveLayoutIntoDatabase() save finished");

        } catch (Exception e) {
            // Failures are only printed, so an error after the deletes leaves the tables partly
            // empty.
            e.printStackTrace();
        }
    }

    /**
     * Saves the tree depth-first. Each node or stack is saved before its pk goes into a link row.
     * Null stack or node lists are skipped.
     */
    private void saveNode(ModularLayoutNode node) {

        DatabaseAccess.getInstance().save(node);

        if (node._stackList != null) {
            for (ModularLayoutStack stack : node._stackList) {
                DatabaseAccess.getInstance().save(stack);

                DatabaseAccess.getInstance().executeUpdate("INSERT INTO ModularLayoutNode_ModularLayoutStack VALUES(?,?)",
                        view.toQueryParameters(new Object[]{node.pk, stack.pk}));

                if (stack._nodes != null) {
                    for (ModularLayoutNode childNode : stack._nodes) {
                        saveNode(childNode);
                        DatabaseAccess.getInstance().executeUpdate("INSERT INTO ModularLayoutStack_ModularLayoutNode VALUES(?,?)",
                                view.toQueryParameters(new Object[]{stack.pk, childNode.pk}));
                    }

                }
            }
        }
    }
}
