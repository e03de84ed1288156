/*
 * Link row with no logic: each object pairs one layout stack's pk with one node's pk.
 */
package com.prilelia.desktop.model.db;

/**
 * Link row: a node (nodes_pk) of a layout stack (ModularLayoutStack_pk).
 */
public class ModularLayoutStack_ModularLayoutNode {
    public int ModularLayoutStack_pk;
    public int nodes_pk;
}
