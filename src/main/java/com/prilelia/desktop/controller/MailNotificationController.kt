package com.prilelia.desktop.controller

import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.ViewContext

object MailNotificationController {

    /**
     * While null, NewMailNotifier shows no popups, though sounds still play. Unless set, it is the
     * context the main window hands to MailManager.
     */
    @JvmStatic
    var layout: ViewContext? = null
        get() = field ?: MailManager.programSettings


    @JvmStatic
    fun registerMailListener() {
        MailManager.store.messageListener.listeners.add(NewMailNotifier())
    }
}
