/*
 * Reuses the event editor to edit a template. The constructor reroutes the Save and Cancel
 * buttons, and saveTemplate() pushes the form into the event, copies the event into the template
 * and stores it before closing.
 */
package com.prilelia.desktop.view.templates

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.TemplateEvent
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.view.edit.EditView
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.event.EventHandler

/**
 * The event editor on the data of a template: Save writes the form back into the template (with
 * its reminders and guests) instead of storing an event; both Save and Cancel then call onDone.
 */
class TemplateEditView(editedEvent: Event, private val templateEvent: TemplateEvent?, context: ViewContext?, private val onDone: () -> Unit)
    : EditView(editedEvent, context!!, null) {

    init {
        buttonSave.onAction = EventHandler { saveTemplate() }
        buttonCancel.onAction = EventHandler { close() }
    }

    private fun saveTemplate() {
        // Without a template, Save behaves like Cancel.
        val template = templateEvent ?: return close()
        // These three steps first write the form's description, reminders and guests into the
        // event, because readFromEvent and the copy calls read them from there.
        saveDescription(event)
        saveReminders()
        attendeesCommit()
        template.readFromEvent(event)
        TemplatesManager.getInstance().save(template)
        template.copyRemindersToThisTemplate(event, ConvertTranslations(), layoutContext.settings)
        template.copyAttendeesToThisTemplate(event, ConvertTranslations(), layoutContext.settings)
        close()
    }

    private fun close() {
        // Listeners are removed before onDone runs, on both Save and Cancel.
        removeListeners()
        onDone()
    }
}
