/*
 * A redraw request only refreshes the tooltips of the given view's list.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.persistency.Redrawable

class MailListReloader(private val listView: MailListView) : Redrawable {

    override fun redraw() {
        listView.updateTooltips()
    }

}
