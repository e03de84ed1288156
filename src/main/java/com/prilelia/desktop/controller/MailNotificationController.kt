package com.prilelia.desktop.controller

import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.ViewContext

object MailNotificationController {

    /**
     * While null, NewMailNotifier shows no popups, though sounds still play.
     */
    @JvmStatic
    var layout: ViewContext? = null


    @JvmStatic
    fun registerMailListener() {
        MailManager.store.messageListener.listeners.add(NewMailNotifier())
    }
}
