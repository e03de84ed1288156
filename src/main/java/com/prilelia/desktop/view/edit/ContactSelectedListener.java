/*
 * A single-method listener, so Kotlin code can create one from a lambda.
 */
package com.prilelia.desktop.view.edit;

/**
 * Told the contact (or contact object) the user picked; null when none.
 */
public interface ContactSelectedListener<T> {
    void contactSelected(T contact);
}
