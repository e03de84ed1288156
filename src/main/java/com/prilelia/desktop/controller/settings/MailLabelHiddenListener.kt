/*
 * Saves a mail label through MailManager whenever a hidden property it watches changes, and serves
 * as the callback that picks each label's hidden property.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.beans.value.WeakChangeListener
import javafx.util.Callback

/**
 * Mail label hidden listener.
 */
class MailLabelHiddenListener(private var label: MailLabel?)
    : ChangeListener<Boolean>
        , Callback<MailLabel?, ObservableValue<Boolean>?> {

    override fun changed(observableValue: ObservableValue<out Boolean>?
                         , oldValue: Boolean?
                         , newValue: Boolean?) {

            // Saves the label given to the constructor, whichever property fired; a null label
            // saves nothing.
            label?.let {
                MailManager.store.labels.save(it)
            }
    }

    override fun call(cell: MailLabel?): ObservableValue<Boolean>? {
        cell?.let {
            // The listener is registered weakly, so it keeps working only while something else
            // holds a strong reference to it.
            it._hiddenProperty?.addListener(WeakChangeListener(this))
        }
        return cell?._hiddenProperty
    }
}
