package com.prilelia.desktop.persistency;

/**
 * A Redrawable registered through PropertyUtils.addPropertyListener.
 */
public interface PropertyListener extends Redrawable {
}
