/*
 * Wraps a module content node in a BorderPane, with the node in the centre and a ToolBar holding
 * the given nodes at the bottom. Its settings string, node name and base settings all come from
 * the wrapped content.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.model.db.BaseSettings;
import com.prilelia.desktop.view.modularlayout.ModuleContent;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import javafx.scene.Node;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;

/**
 * Adds a toolbar below the node.
 */
public class ModuleAddToolbar<T extends Node & ModuleContent> extends BorderPane implements ModuleContent {
    private T content;

    public ModuleAddToolbar(final T content, Node... nodesForToolbar) {
        this.content = content;
        // The content's settings now name this wrapper as their view instead of the bare content
        // node.
        content.getBaseSettings().setView(this);

        setCenter(content);
        ToolBar t = new ToolBar();
        t.getItems().addAll(nodesForToolbar);
        setBottom(t);
    }

    @Override
    public String getSettingsString() {
        return content.getSettingsString();
    }

    @Override
    public String getNodeName(ViewContext programSettings) {
        return content.getNodeName(programSettings);
    }

    @Override
    public BaseSettings getBaseSettings() {
        return content.getBaseSettings();
    }
}
