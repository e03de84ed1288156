/*
 * Single-method callback, usable as a lambda, that takes the new state.
 */
package com.prilelia.desktop.view.custom;

/**
 * Receives each change of a bound check box.
 */
public interface CheckSink {

    void set(boolean value);
}
