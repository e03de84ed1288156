package com.prilelia.desktop.persistency

import com.prilelia.desktop.foundation.ObservableListWrapper2
import com.sun.javafx.collections.NonIterableChange

import java.util.ArrayList

open class ObservableEntityList<T> : ObservableListWrapper2<T>(ArrayList<T>()) {

    /**
     * Fires an update at obj's index, so EntityListChangeListener calls updateAction for it.
     */
    fun notifyUpdated(obj: T) {
        fireChange(
            NonIterableChange.SimpleUpdateChange<T?>(this.indexOf(obj), this)
        )
    }

    /**
     * Adds obj, or fires an update for it when the list holds it already.
     */
    fun save(obj: T) {
        if (contains(obj)) {
            notifyUpdated(obj)
        } else {
            add(obj)
        }
    }

    /**
     * Fires an update for obj when the list holds it.
     */
    fun update(obj: T) {
        if (contains(obj)) {
            notifyUpdated(obj)
        }
    }

}
