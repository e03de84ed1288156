/*
 * Content a module supplies to its leaf: an optional settings string, a name resolved via the
 * ViewContext, and base settings that may be null.
 */
package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.model.db.BaseSettings;

import org.jetbrains.annotations.Nullable;

public interface ModuleContent {

    @Nullable String getSettingsString();

    String getNodeName(ViewContext context);

    BaseSettings getBaseSettings();
}
