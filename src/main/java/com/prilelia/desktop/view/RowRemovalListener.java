/*
 * Single-method callback; RemoveableGroupRemoveHandler calls it after hiding the row.
 */
package com.prilelia.desktop.view;

/**
 * Told about the content of a row that the user removed.
 */
public interface RowRemovalListener<T> {

    void rowRemoved(T content);
}
