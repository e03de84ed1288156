/*
 * A single-method callback; T is whatever the operation yields.
 */
package com.prilelia.desktop.foundation;

/**
 * Receives the outcome of an operation when it is complete.
 */
public interface CompletionCallback<T> {
    void finished(T result);
}
