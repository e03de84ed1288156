package com.prilelia.desktop.persistency;

/**
 * A Redrawable registered through PropertyUtils.addListener.
 */
public interface SettingChangeListener extends Redrawable {
}
