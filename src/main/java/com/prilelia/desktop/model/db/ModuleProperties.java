package com.prilelia.desktop.model.db;

/**
 * The settings of a module placed in the main window layout.
 */
public class ModuleProperties extends BaseSettings {
}
