/*
 * DialogUtils.runAndWait calls it on the FX thread and returns its value.
 */
package com.prilelia.desktop.foundation;

/**
 * Computes a value, for example on the FX thread.
 */
public interface Callback2<T> {
    T call();
}
