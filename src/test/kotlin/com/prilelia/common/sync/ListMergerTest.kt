/*
 * Checks ListMerger.merge. It pairs a received list with a stored one through
 * SyncCallback.matches, and reports each pair as update, each unmatched received item as add, and
 * each unmatched stored item as delete. One test uses the mail sender-address callback; the others
 * record calls as text. Each stored item is matched at most once, and a null list is treated as
 * empty.
 */
package com.prilelia.common.sync

import com.prilelia.desktop.model.db.mails.MailSenderAddress
import com.prilelia.desktop.network.mail.SenderAddressSync
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ListMergerTest {

    @Test
    fun senderAddressesAreMergedIntoTheShownList() {
        // As MailSenderAddressList does after an alias change: the account's own address stays
        // (and takes the new text), a new alias is added, a deleted alias goes.
        val shownOwn = MailSenderAddress(1, "old@example.com")
        // The shown list holds the own address with outdated text and an alias that the received
        // list no longer has.
        val shownDeleted = MailSenderAddress(1, 7, "gone@example.com", null)
        val received = listOf(MailSenderAddress(1, "me@example.com"), MailSenderAddress(1, 5, "alias@example.com", null))
        val add = ArrayList<MailSenderAddress>()
        val remove = ArrayList<MailSenderAddress>()

        // As the asserts show, SenderAddressSync collects new items into add and dropped ones into
        // remove, and updates matched shown items in place.
        ListMerger.merge(received, listOf(shownOwn, shownDeleted), SenderAddressSync(add, remove))

        assertEquals("me@example.com", shownOwn.emailaddress)
        // Only the new alias, with pk 5, is added. The own address was matched and updated
        // instead.
        assertEquals(listOf(5), add.map { it.pk })
        assertEquals(listOf(shownDeleted), remove)
    }

    /**
     * Records each call as text. matches ignores case, so "a" and "A" count as the same item.
     */
    private class Recorder : SyncCallback<String, String> {
        val calls = ArrayList<String>()
        override fun add(received: String) { calls.add("add $received") }
        override fun update(received: String, inDb: String) { calls.add("update $received->$inDb") }
        override fun delete(inDb: String) { calls.add("delete $inDb") }
        override fun matches(received: String, inDb: String) = received.equals(inDb, ignoreCase = true)
    }

    @Test
    fun eachStoredItemMatchesOnceAndNullListsAreEmpty() {
        val twice = Recorder()
        // Received "a" matches stored "A" and updates it. Received "A" then finds that the stored
        // item is already used, so it is added.
        ListMerger.merge(listOf("a", "A"), listOf("A"), twice)
        assertEquals(listOf("update a->A", "add A"), twice.calls)

        val nothingReceived = Recorder()
        // A null received list deletes every stored item, in stored order.
        ListMerger.merge(null, listOf("x", "y"), nothingReceived)
        assertEquals(listOf("delete x", "delete y"), nothingReceived.calls)

        val nothingStored = Recorder()
        // A null stored list adds every received item.
        ListMerger.merge(listOf("x"), null, nothingStored)
        assertEquals(listOf("add x"), nothingStored.calls)
    }
}
