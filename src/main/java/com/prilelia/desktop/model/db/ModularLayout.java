/*
 * Persists a named layout that points at its root node through rootnode_pk. hasLoaded, from
 * LoadAwareEntity, rebuilds the whole tree into the transient _rootNode by reading the link tables
 * through DatabaseAccess. loadNode recurses from node to its stacks and from each stack to its
 * child nodes, fetching every row by pk.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.LoadAwareEntity;

import java.util.Collections;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * A stored window layout; its tree of nodes and stacks is linked through the tables
 * ModularLayoutNode_ModularLayoutStack and ModularLayoutStack_ModularLayoutNode and read when the
 * layout is loaded.
 */
@Entity
public class ModularLayout implements DbEntity, LoadAwareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public String name;
    public int rootnode_pk;
    @Transient
    public ModularLayoutNode _rootNode;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRootnode_pk() {
        return rootnode_pk;
    }

    public void setRootnode_pk(int rootnode_pk) {
        this.rootnode_pk = rootnode_pk;
    }

    @Override
    public void hasLoaded() {
        // If rootnode_pk matches no row, _rootNode becomes null and the layout has no tree.
        _rootNode = loadNode(rootnode_pk);
    }

    /**
     * Returns null when pk finds no node. Otherwise it fills _stackList in the order the link rows
     * come back, appending each stack only after its own child nodes are loaded. Stacks or child
     * nodes whose pk finds no row are skipped.
     */
    private static ModularLayoutNode loadNode(int pk) {
        ModularLayoutNode node = DatabaseAccess.getInstance().findByPk(pk, ModularLayoutNode.class);
        if (node != null) {
            for (Object[] row : DatabaseAccess.getInstance().queryRows(
                    "SELECT stackList_pk FROM ModularLayoutNode_ModularLayoutStack WHERE ModularLayoutNode_pk=?",
                    Collections.singletonList(pk))) {
                // The link column arrives as a Number, so intValue works with whatever integer
                // type the driver returns.
                ModularLayoutStack stack = DatabaseAccess.getInstance().findByPk(((Number) row[0]).intValue(), ModularLayoutStack.class);
                if (stack != null) {
                    List<Object[]> children = DatabaseAccess.getInstance().queryRows(
                            "SELECT nodes_pk FROM ModularLayoutStack_ModularLayoutNode WHERE ModularLayoutStack_pk=?",
                            Collections.singletonList(stack.pk));
                    for (Object[] child : children) {
                        ModularLayoutNode childNode = loadNode(((Number) child[0]).intValue());
                        if (childNode != null) {
                            stack._nodes.add(childNode);
                        }
                    }
                    node._stackList.add(stack);
                }
            }
        }
        return node;
    }

}
