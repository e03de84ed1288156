/*
 * Plain holder mirroring the link table's two columns; it carries no JPA annotations.
 */
package com.prilelia.desktop.model.db;

/**
 * Link row: a stack (stackList_pk) of a layout node (ModularLayoutNode_pk).
 */
public class ModularLayoutNode_ModularLayoutStack {
    public int ModularLayoutNode_pk;
    public int stackList_pk;
}
