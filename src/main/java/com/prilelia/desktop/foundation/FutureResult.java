/*
 * A callback for a result that arrives after the call returns.
 */
package com.prilelia.desktop.foundation;

/**
 * Receives a result that is delivered later, for example after the user answered a dialog.
 */
public interface FutureResult<T> {
    void finished(T result);
}
