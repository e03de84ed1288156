/*
 * Only exposes ObservableResultList.addSourceList under the name add; onFxThread goes to the base
 * class unchanged.
 */
package com.prilelia.desktop.foundation

import javafx.collections.ObservableList

/**
 * The items of several source lists, one after the other (see ObservableResultList).
 */
class CombinedObservableList<T>(onFxThread: Boolean) : ObservableResultList<T>(onFxThread) {

    fun add(list: ObservableList<out T>) = addSourceList(list)
}
