/*
 * ChangeNotifier calls it with the items given to notifyListeners, which may be none.
 */
package com.prilelia.desktop.foundation;

/**
 * Told which items have changed.
 */
public interface Callback3<T> {
    @SuppressWarnings("unchecked")
    void changed(T... items);
}
