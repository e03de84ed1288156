/*
 * Holds one streaming push connection to an Exchange account and passes its folder-change events
 * on to registered push listeners. resolveFolderIds turns a configuration's folders into concrete
 * ids, and subscribe opens the connection. This same object is both the notification delegate and
 * the disconnect delegate of that connection. On disconnect it closes the connection, sets it to
 * null and subscribes again; a null connection is what lets subscribe open a new one. Registration
 * threads and notification threads share the listener list.
 */
package com.prilelia.desktop.controller

import app.color.ColorUtils
import com.prilelia.common.exchange.ExchangeCalendarSyncManager2
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError
import microsoft.exchange.webservices.data.core.enumeration.notification.EventType
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.notification.FolderEvent
import microsoft.exchange.webservices.data.notification.NotificationEventArgs
import microsoft.exchange.webservices.data.notification.StreamingSubscriptionConnection
import microsoft.exchange.webservices.data.notification.StreamingSubscriptionConnection.INotificationEventDelegate
import microsoft.exchange.webservices.data.notification.StreamingSubscriptionConnection.ISubscriptionErrorDelegate
import microsoft.exchange.webservices.data.notification.SubscriptionErrorEventArgs
import microsoft.exchange.webservices.data.property.complex.FolderId
import java.util.Collections
import java.util.logging.Logger

class ExchangeSubscriptionListener(val exchangeConnection: ExchangeCalendarSyncManager2): INotificationEventDelegate, ISubscriptionErrorDelegate {

    /**
     * Iterating a synchronized list still needs its lock held by hand, which
     * notificationEventDelegate does.
     */
    val listeners = Collections.synchronizedList(mutableListOf<PushListener>())
    /**
     * Null until an open succeeds, and null again while reconnecting. While it is set, subscribe
     * does nothing.
     */
    private var connection: StreamingSubscriptionConnection? = null

    /**
     * Ids that already carry a unique id are kept as they are. Each id given only by a well-known
     * name costs one bind call to the server to learn its real id, so event folder ids can be
     * compared against it. Binding errors propagate to the caller.
     */
    fun resolveFolderIds(pushExchangeConfiguration: PushExchangeConfiguration): List<FolderId> {
        val folderids = mutableListOf<FolderId>()

        pushExchangeConfiguration.getFolderIds().forEach { folderid ->
            if(folderid.uniqueId!=null)
                folderids.add(folderid)
            else
                folderids.add(exchangeConnection.exchangeService.bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(folderid.folderName), PropertySet.FirstClassProperties).id)
        }
        return folderids

    }

    /**
     * Opens a connection only when none exists, so later registrations share the one subscription.
     * It always watches the calendar, tasks, contacts and inbox folders for create, delete and
     * modify events. Listeners filter the events themselves.
     */
    fun subscribe() {
        if(connection==null) {
            // 15 is the connection lifetime in minutes, as passed to the EWS API.
            val streamingconnection = StreamingSubscriptionConnection(exchangeConnection.exchangeService, 15)
            val inbox = FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Calendar)
            val tasks = FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Tasks)
            val contacts = FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Contacts)
            val folderids = listOf(inbox, tasks, contacts, FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Inbox)).toList()
            Logger.getGlobal().info("Add Exchange subscriptions for account ${exchangeConnection.accountDescription()}")
            streamingconnection.addSubscription(exchangeConnection.exchangeService.subscribeToStreamingNotifications(folderids, EventType.Created, EventType.Deleted, EventType.Modified))
            streamingconnection.addOnNotificationEvent(this)
            streamingconnection.addOnDisconnect(this)
            streamingconnection.open()
            // Stored only after open succeeds. A failed open therefore leaves connection null, and
            // a later call can try again.
            this.connection = streamingconnection
        }
    }

    /**
     * Only folder events reach listeners; all other events are skipped. A listener gets an event
     * when the event's folder is one of its ids, or, with includeParentFolders, when the event's
     * parent folder is. For example, a change to a subfolder of Tasks reaches a listener that
     * holds the Tasks id. Exceptions are printed rather than rethrown, so a failing listener ends
     * only that batch.
     */
    override fun notificationEventDelegate(sender: Any, args: NotificationEventArgs) {
        try {
            Logger.getGlobal().info("Exchange notification event")
            args.events.forEach { event ->
                if(event is FolderEvent) {
                    synchronized(listeners) {
                        listeners.forEach { listener ->
                            if(listener.folderIds.contains(event.folderId) || (listener.includeParentFolders && listener.folderIds.contains(event.parentFolderId))) {
                                listener.pushConfiguration.onFolderChanged(event)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Registered through addOnDisconnect, so it runs whenever the streaming connection drops.
     */
    override fun subscriptionErrorDelegate(sender: Any, args: SubscriptionErrorEventArgs) {
        try {
            Logger.getGlobal().info("Exchange disconnect event")
            Thread.sleep(1000) // wait before reconnecting

            ColorUtils.handleException(args.exception)


            // Clearing the field is required, because subscribe opens nothing while a connection
            // is still set.
            connection?.close()
            connection = null
            // Bounded, with a growing wait, so a lasting failure (wrong password, removed mailbox)
            // does not call the server every second for the rest of the session.
            var attempts = 0
            // attempts is compared before it is incremented, which allows at most 10 tries. After
            // the nth failure the wait is n seconds, from 1 up to 10, or about 55 seconds in
            // total. If every try fails, connection stays null.
            while (connection == null && attempts++ < 10) {
                try {
                    subscribe()
                } catch (e: ServiceResponseException) {
                    // An exceeded subscription count is not retried. The rethrow leaves the loop
                    // and reaches the outer handler, which prints the error and returns.
                    if(e.response.errorCode == ServiceError.ErrorExceededSubscriptionCount) {
                        throw e
                    }
                    e.printStackTrace()
                    Thread.sleep(1000L * attempts) // wait before reconnecting
                } catch (e: Exception) {
                    e.printStackTrace()
                    Thread.sleep(1000L * attempts) // wait before reconnecting
                }
            }
        } catch (e: ServiceResponseException) {
            e.printStackTrace()
            if(e.response.errorCode == ServiceError.ErrorExceededSubscriptionCount) {
                return
            }
        } catch (e: Exception) {
          e.printStackTrace()
        }
    }

}
