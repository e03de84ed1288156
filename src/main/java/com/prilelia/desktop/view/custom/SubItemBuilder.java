/*
 * Single-method callback that adds rows to the given form builder.
 */
package com.prilelia.desktop.view.custom;

/**
 * Fills the sub items shown under a setting.
 */
public interface SubItemBuilder {

    void prepareSubItem(FormBuilder formBuilder);
}
