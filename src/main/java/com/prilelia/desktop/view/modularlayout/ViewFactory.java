/*
 * A single-method factory, so each module type can supply its own way to build its node.
 */
package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.model.db.BaseSettings;

import javafx.scene.Node;

/**
 * Creates the node of a module from its stored settings string and its base settings.
 */
public interface ViewFactory {

    Node createView(String settings, BaseSettings baseSettings);
}
