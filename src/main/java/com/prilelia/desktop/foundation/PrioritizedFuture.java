/*
 * Wraps a RunnableFuture and adds an int priority that PriorityTaskComparator reads. Every Future
 * and Runnable method forwards to the wrapped task, so running, cancelling and waiting behave
 * exactly as the delegate does, and the priority has no effect inside this class.
 */
package com.prilelia.desktop.foundation;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * A future that carries a priority.
 *
 */
public final class PrioritizedFuture<T> implements RunnableFuture<T> {

    private RunnableFuture<T> delegate;
    /**
     * Package-private and mutable; larger values sort later in PriorityTaskComparator, where
     * unwrapped runnables count as 0.
     */
    int priority;

    public PrioritizedFuture(RunnableFuture<T> delegate, int priority) {
        this.delegate = delegate;
        this.priority = priority;
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }

    @Override
    public final boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public final boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public final T get() throws InterruptedException, ExecutionException {
        return delegate.get();
    }

    @Override
    public final T get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.get(timeout, unit);
    }

    @Override
    public final void run() {
        delegate.run();
    }
}
