/*
 * Checks the round trip of linked contacts and e-mail addresses through a note. appendItems writes
 * one bracketed tag line per item after the text. setItemsFromText reads back the tags of its own
 * kind, and lookupItem returns the text with tags removed.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.foundation.links.LinkedContactsView
import com.prilelia.desktop.foundation.links.LinkedEmailList
import com.prilelia.desktop.view.ViewTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.util.TreeSet

class LinkedItemListTest {

    companion object {
        /** The views build a PopOver, which needs the JavaFX toolkit. */
        @BeforeAll
        @JvmStatic
        fun startToolkit() = ViewTestSupport.fx { }
    }

    @Test
    fun linkedContactsAndEmailsAreStoredAsTagsInTheNote() {
        // As TaskEditView saves a task: the note text, then one tag per linked contact and e-mail.
        val contacts = LinkedContactsView()
        contacts.setItems(TreeSet(listOf("Anna Bell")))
        val emails = LinkedEmailList()
        emails.setItems(TreeSet(listOf("Bob <bob@example.com>")))
        // The contacts are appended first, so their tag comes before the e-mail tag. The address's
        // angle brackets are written as &lt; and &gt;, and they come back unescaped in
        // readEmails.items.
        val note = emails.appendItems(contacts.appendItems("Call back"))
        assertEquals("Call back\n[Linked Name:Anna Bell]\n[Linked Email:Bob &lt;bob@example.com&gt;]", note)

        // Opening the task again reads the links and shows the note without them.
        val readContacts = LinkedContactsView()
        val readEmails = LinkedEmailList()
        readContacts.setItemsFromText(note)
        readEmails.setItemsFromText(note)
        assertEquals(listOf("Anna Bell"), readContacts.items)
        assertEquals(listOf("Bob <bob@example.com>"), readEmails.items)
        // The two lookups are chained so that both kinds of tag are stripped, which leaves only
        // the note text.
        assertEquals("Call back", readEmails.lookupItem(readContacts.lookupItem(note)))
    }

    @Test
    fun eventCommentsUseTheSameTagsUnderTheEditorsNames() {
        val contacts = LinkedContactsView()
        // The contacts list picks up only the Name tag; the Email tag in the same text is not read
        // as a contact.
        contacts.setItemsFromText("Agenda\n[Linked Name:Carl]\n[Linked Email:c@example.com]")
        assertEquals(listOf("Carl"), contacts.items)
        contacts.setItems(TreeSet(listOf("Dora", "Carl")))
        // The TreeSet sorts Carl before Dora, and the tags are written in that order after the
        // plain text.
        assertEquals("Agenda\n[Linked Name:Carl]\n[Linked Name:Dora]", contacts.appendItems("Agenda"))
        assertEquals("", contacts.lookupItem("[Linked Name:Carl]"))
        // A null text leaves the list empty instead of failing.
        assertEquals(emptyList<String>(), LinkedEmailList().apply { setItemsFromText(null) }.items)
    }
}
