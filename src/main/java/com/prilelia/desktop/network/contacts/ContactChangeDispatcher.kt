/*
 * Forwards each batch of contact sync changes it receives to the listener's onChanged callback,
 * through the dispatching provided by FxDispatchingHandler.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.foundation.FxDispatchingHandler

/** Passes contact changes on to a [ContactChangeListener]. */
class ContactChangeDispatcher : FxDispatchingHandler<ContactChangeListener, ContactSyncState>() {
    override fun notifyListener(listener: ContactChangeListener, changes: ContactSyncState) {
        listener.onChanged(changes)
    }
}
