package com.prilelia.desktop.view;

/**
 * Base of view controllers.
 */
public abstract class BaseView {
}
