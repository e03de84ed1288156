/*
 * Abstract base that adds nothing to BaseView; subclasses inherit BaseView unchanged.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.view.BaseView;

public abstract class AbstractViewBase extends BaseView {
}
