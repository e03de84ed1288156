/*
 * Common contract for layout tree nodes: containers and leaves both build normal and edit-mode
 * nodes or tabs, keep a parent link, and support child insertion, removal and lookup by group
 * index.
 */
package com.prilelia.desktop.view.modularlayout;

import javafx.scene.Node;
import javafx.scene.control.Tab;

public interface LayoutNode {

    Node getNode();

    Node getEditNode();

    Tab getTab();

    Tab getEditTab();

    void clear() throws Exception;

    SizedGroup addPane(LayoutNode node) throws Exception;

    void insertChild(int index, LayoutNode node) throws Exception;

    LayoutNode getParent();

    void setParent(LayoutNode parentNode);

    void removeChild(LayoutNode node) throws Exception;

    int indexOf(LayoutNode node);

}
