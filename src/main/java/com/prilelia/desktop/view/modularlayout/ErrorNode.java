/*
 * A placeholder module: a centered label with its own style class that still answers the
 * ModuleContent calls, so the layout code can cast its content like any other module's. It keeps
 * the base settings it was given and never supplies a settings string.
 */
package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.model.db.BaseSettings;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * Stands in for an empty split container, so the container can be removed in edit mode.
 */
final class ErrorNode extends StackPane implements ModuleContent {

    /**
     * Handed back by getBaseSettings, so saveWindow can still store a color for this area.
     */
    private final BaseSettings baseSettings;

    ErrorNode(ViewContext context, BaseSettings baseSettings) {
        this.baseSettings = baseSettings;
        Label label = new Label(getNodeName(context));
        StackPane.setAlignment(label, Pos.CENTER);
        getChildren().add(label);
        getStyleClass().add("modular-layout-error");
    }

    @Override
    public String getSettingsString() {
        return null;
    }

    @Override
    public String getNodeName(ViewContext context) {
        // Falls back to an empty label when the context, its bundle or the "emptyarea" key is
        // missing.
        return context != null && context.bundle != null && context.bundle.containsKey("emptyarea")
                ? context.bundle.getString("emptyarea") : "";
    }

    @Override
    public BaseSettings getBaseSettings() {
        return baseSettings;
    }
}
