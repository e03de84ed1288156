/*
 * Lets the persistence layer redraw a MailListView by reloading its list.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.persistency.Redrawable

class MailListViewRedrawer(private val view: MailListView) : Redrawable {

	override fun redraw() {
		view.reloadList()
	}

}
