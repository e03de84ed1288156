package com.prilelia.desktop.foundation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.HyperlinkListener;

/**
 * Holds the listeners that LinkClickListener notifies with ACTIVATED events on the FX thread.
 */
public final class HyperlinkDispatcher {

    /**
     * The registered listeners
     */
    public List<HyperlinkListener> listeners = new ArrayList<>();

    /**
     * Whether the default link navigation is prevented; always `true`.
     */
    boolean preventDefault = true;

    public HyperlinkDispatcher(boolean enabled) {
    }
}
