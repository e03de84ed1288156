/*
 * A redraw request reloads the whole mail list of the given view.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.persistency.Redrawable

class MailListRefresher(private val listView: MailListView) : Redrawable {

    override fun redraw() {
        listView.reloadList()
    }

}
