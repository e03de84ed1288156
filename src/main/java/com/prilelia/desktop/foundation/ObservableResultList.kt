/*
 * Concatenates the items of every registered source list into this list and recomputes the whole
 * content whenever any source reports a change. addSourceList and setLists both attach the one
 * shared listener to each source and then rebuild, so every change, however small, replaces the
 * full content through setAll.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.persistency.ObservableEntityList
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList

/**
 * The items of several source lists, one after the other, kept up to date when a source changes.
 * With onFxThread set, the content is updated on the FX thread.
 */
open class ObservableResultList<T>(private val onFxThread: Boolean) : ObservableEntityList<T>() {

    private val sources = ArrayList<ObservableList<out T>>()
    /**
     * One listener instance serves every source, which is what lets setLists detach it again with
     * removeListener.
     */
    private val sourceListener = ListChangeListener<T> { rebuild() }

    fun addSourceList(list: ObservableList<out T>) {
        sources.add(list)
        list.addListener(sourceListener)
        rebuild()
    }

    fun setLists(lists: List<ObservableList<out T>>) {
        for (old in sources) old.removeListener(sourceListener)
        sources.clear()
        for (list in lists) {
            sources.add(list)
            list.addListener(sourceListener)
        }
        rebuild()
    }

    private fun rebuild() {
        val content = ArrayList<T>()
        // Iterating a copy of sources keeps the loop unaffected if sources changes while it runs;
        // the content is gathered on the calling thread, and with onFxThread only setAll is
        // deferred.
        for (source in ArrayList(sources)) content.addAll(source)
        if (onFxThread) DialogUtils.runOnFxThread(Runnable { setAll(content) }) else setAll(content)
    }
}
