/*
 * Persists one stack of a layout tree with its size share and selected tab index. Its child nodes
 * live in the transient _nodes list, which ModularLayout.loadNode fills from the
 * ModularLayoutStack_ModularLayoutNode table.
 */
package com.prilelia.desktop.model.db;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * A pane of the window layout holding its nodes side by side or as tabs; tabSize is its share
 * of the parent.
 */
@Entity
public class ModularLayoutStack implements DbEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public double tabSize;
    /**
     * An index into _nodes; nothing here checks it against the list size.
     */
    public int selectedTab;
    @Transient
    public List<ModularLayoutNode> _nodes = new ArrayList<>();

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public double getTabSize() {
        return tabSize;
    }

    public void setTabSize(double tabSize) {
        this.tabSize = tabSize;
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

}
