/*
 * Single-method supplier, usable as a lambda, read when binding.
 */
package com.prilelia.desktop.view.custom;

/**
 * Supplies the initial state of a bound check box.
 */
public interface CheckSource {

    boolean get();
}
