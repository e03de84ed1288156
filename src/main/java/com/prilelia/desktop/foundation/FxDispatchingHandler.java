package com.prilelia.desktop.foundation;

/**
 * A [MailListenerRegistry] of which the [handle] function is executed on the FX thread instead of the thread that runs the [dispatch] function.
 */
public abstract class FxDispatchingHandler<T, T2> extends MailListenerRegistry<T, T2> {

    /**
     * Called on the FX thread with the same arguments passed to dispatch; passes them to
     * notifyListener.
     */
    protected void handle(T t, T2 t2) {
        notifyListener(t, t2);
    }

    @Override
    protected final void dispatch(T t, T2 t2) {
        DialogUtils.runOnFxThread(() -> handle(t, t2));
    }
}
