/*
 * Any event it receives, whatever its type, starts a server search in the given list view.
 */
package com.prilelia.desktop.view.mails

import javafx.event.EventHandler

	internal class ServerSearchActionHandler<T: javafx.event.Event>(private val listView: MailListView) : EventHandler<javafx.event.Event> {
		override fun handle(event: javafx.event.Event) {
			listView.onSearchOnServer()
		}
	}
