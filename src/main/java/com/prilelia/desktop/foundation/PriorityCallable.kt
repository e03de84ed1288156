/*
 * Wraps a Callable with an int priority; call delegates unchanged to the wrapped Callable.
 */
package com.prilelia.desktop.foundation

import java.util.concurrent.Callable

/**
 * A task with a priority; a priority executor runs lower values first.
 */
class PriorityCallable<T>(val priority: Int, val callable: Callable<T>) : Callable<T> {
    override fun call(): T = callable.call()
}
