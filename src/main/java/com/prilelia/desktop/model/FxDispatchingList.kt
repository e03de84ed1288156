/*
 * Wraps an ObservableList so that listeners registered here are notified on the JavaFX application
 * thread, while every read and write goes straight to the wrapped list. Each listener added here
 * is paired with a wrapper, and only the wrapper is attached to the wrapped list. When the wrapped
 * list fires, the wrapper copies the change details and hands them to DialogUtils.runOnFxThread.
 * That posted block then rebuilds simple change objects and calls the caller's listener. The pair
 * lists let removeListener find and detach the wrapper that belongs to a given listener.
 */
package com.prilelia.desktop.model

import com.prilelia.desktop.foundation.DialogUtils
import com.sun.javafx.collections.NonIterableChange
import javafx.beans.InvalidationListener
import javafx.beans.Observable
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList

/**
 * A list that dispatches its events on the Fx Thread.
 */
class FxDispatchingList<T>(
    /**
     * The wrapped list.
     */
    private val delegate: ObservableList<T>
) : ObservableList<T> {

    /**
     * Pairs each caller's change listener with the wrapper actually registered on the delegate;
     * removal looks entries up by the caller's listener.
     */
    private val changeWrappers = mutableListOf<Pair<ListChangeListener<in T>, ListChangeListener<T>>>()

    /**
     * Holds the same pairing for invalidation listeners.
     */
    private val invalidationWrappers = mutableListOf<Pair<InvalidationListener, InvalidationListener>>()

    /**
     * Rebuilds one change step as separate events whose source list is this wrapper. An addition
     * becomes an add change over from to to. A removal becomes a change at index to that carries
     * the removed elements. A step that both adds and removes yields two events, the add first.
     */
    private fun fireChangeEvents(
        wasAdded: Boolean,
        listener: ListChangeListener<in T>,
        from: Int,
        to: Int,
        wasRemoved: Boolean,
        removed: List<T>?
    ) {
        if (wasAdded) {
            listener.onChanged(NonIterableChange.SimpleAddChange(from, to, this))
        }
        if (wasRemoved) {
            listener.onChanged(NonIterableChange.GenericAddRemoveChange(to, to, removed, this))
        }
    }

    /**
     * Walks every step of the delegate's change and forwards only steps that added or removed
     * elements, so permutation-only or update-only steps are dropped.
     */
    private fun dispatchChanges(listener: ListChangeListener<in T>, change: ListChangeListener.Change<out T>) {
        while (change.next()) {
            // Depending on the type of change that has taken place,
            // call the active listener's corresponding callback.
            val from = change.from
            // Values are read here rather than inside the posted block, because next() moves the
            // change's cursor and the block could otherwise see a later step. For example, adding
            // two elements at index 3 gives from 3 and to 5.
            val to = change.to
            val wasAdded = change.wasAdded()
            val added = when {
                wasAdded -> change.addedSubList
                else -> {}
            }
            val wasRemoved = change.wasRemoved()
            // Null when nothing was removed; fireChangeEvents reads it only when wasRemoved is
            // true.
            val removed: List<T>? = if (wasRemoved) change.removed else null
            if (wasAdded || wasRemoved) {
                DialogUtils.runOnFxThread {
                    fireChangeEvents(wasAdded, listener, from, to, wasRemoved, removed)
                }
            }
        }
    }

    private fun notifyInvalidated(listener: InvalidationListener, observable: Observable) {

        listener.invalidated(observable)
    }

    /**
     * Passes on the observable the delegate reported, so invalidation listeners see the wrapped
     * list as the source, unlike change events, which report this wrapper.
     */
    private fun invalidateOnFxThread(listener: InvalidationListener, observable: Observable) {
        DialogUtils.runOnFxThread { notifyInvalidated(listener, observable) }
    }

    /**
     * A null listener is ignored. Each call creates a new wrapper, so a listener registered twice
     * receives every event twice.
     */
    override fun addListener(listener: ListChangeListener<in T>?) {
        if (listener != null) {
            // Add a listener to the underlying list.
            val wrapper = ListChangeListener<T> { change: ListChangeListener.Change<out T> ->
                dispatchChanges(
                    listener,
                    change
                )
            }
            changeWrappers.add(listener to wrapper)
            delegate.addListener(wrapper)
        }
    }

    override fun addListener(listener: InvalidationListener?) {
        if (listener != null) {
            val wrapper = InvalidationListener { observable: Observable ->
                invalidateOnFxThread(
                    listener,
                    observable
                )
            }
            invalidationWrappers.add(listener to wrapper)
            delegate.addListener(wrapper)
        }
    }

    override fun removeListener(listener: ListChangeListener<in T>?) {
        // Removes only the first pair with an equal listener, so a listener added twice needs two
        // calls; an unknown or null listener returns without effect.
        val entry = changeWrappers.firstOrNull { it.first == listener } ?: return
        changeWrappers.remove(entry)
        delegate.removeListener(entry.second)
    }

    override fun removeListener(listener: InvalidationListener?) {
        val entry = invalidationWrappers.firstOrNull { it.first == listener } ?: return
        invalidationWrappers.remove(entry)
        delegate.removeListener(entry.second)
    }

    /**
     * Mutations act on the delegate in the calling thread; only the notifications to listeners
     * registered here are moved to the FX thread.
     */
    override fun addAll(vararg elements: T): Boolean {
        return delegate.addAll(*elements)
    }

    override fun setAll(vararg elements: T): Boolean {
        return delegate.setAll(*elements)
    }

    override fun setAll(elements: Collection<T>): Boolean {
        return delegate.setAll(elements)
    }

    override fun removeAll(vararg elements: T): Boolean {
        return delegate.removeAll(*elements)
    }

    override fun retainAll(vararg elements: T): Boolean {
        return delegate.retainAll(*elements)
    }

    override fun remove(from: Int, to: Int) {
        delegate.remove(from, to)
    }

    override fun addAll(elements: Collection<T>): Boolean {
        return delegate.addAll(elements)
    }

    override fun removeAll(elements: Collection<T>): Boolean {
        return delegate.removeAll(elements)
    }

    override fun retainAll(elements: Collection<T>): Boolean {
        return delegate.retainAll(elements)
    }

    /**
     * Iterators and sublists come directly from the delegate and are not wrapped.
     */
    override fun listIterator(): MutableListIterator<T> {
        return delegate.listIterator()
    }

    override fun remove(element: T): Boolean {
        return delegate.remove(element)
    }

    override fun add(element: T): Boolean {
        return delegate.add(element)
    }

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        return delegate.addAll(index, elements)
    }

    override fun add(index: Int, element: T) {
        delegate.add(index, element)
    }

    override fun clear() {
        delegate.clear()
    }

    override operator fun set(index: Int, element: T): T {
        return delegate.set(index, element)
    }

    override fun listIterator(index: Int): MutableListIterator<T> {
        return delegate.listIterator(index)
    }

    override fun isEmpty(): Boolean {
        return delegate.isEmpty()
    }

    override fun containsAll(elements: Collection<T>): Boolean {
        return delegate.containsAll(elements)
    }

    override val size
        get() = delegate.size

    override fun contains(element: T): Boolean {
        return delegate.contains(element)
    }

    override operator fun get(index: Int): T {
        return delegate.get(index)
    }

    override fun removeAt(index: Int): T {
        return delegate.removeAt(index)
    }

    override fun indexOf(element: T): Int {
        return delegate.indexOf(element)
    }

    override fun lastIndexOf(element: T): Int {
        return delegate.lastIndexOf(element)
    }

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<T> {
        return delegate.subList(fromIndex, toIndex)
    }

    override fun iterator(): MutableIterator<T> {
        return delegate.iterator()
    }
}
