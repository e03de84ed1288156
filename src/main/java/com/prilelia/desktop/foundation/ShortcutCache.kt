/*
 * Holds every stored Shortcut in memory, loaded from the database on first use, and keeps that
 * list and the database in step on save and delete. findShortcut looks up a shortcut for the text
 * just typed into a mail buffer.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.model.db.Shortcut
import com.prilelia.desktop.network.exchange.ExchangeMailMapper
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.ObservableEntityList

object ShortcutCache {

   private val shortcuts: ObservableEntityList<Shortcut> = ObservableEntityList()

   init {
      shortcuts.addAll(
         DatabaseAccess.getInstance()
            .findWhere(Shortcut::class.java, "1=1", null)
      )
   }

   @JvmStatic
   fun getShortcuts(): ObservableEntityList<Shortcut> {
      return shortcuts
   }

   @JvmStatic
   fun findShortcut(fifo: ExchangeMailMapper): Shortcut? {
      // Only a buffer ending in a space, newline or carriage return can trigger a shortcut.
      if (!fifo.bufferEndsWith(" ") &&
         !fifo.bufferEndsWith("\n") &&
         !fifo.bufferEndsWith("\r")) {
         return null
      }
      // The first shortcut in list order whose non-blank search matches wins.
      shortcuts.forEach {
         if (!it.search.isNullOrBlank()) {
            if (fifo.endsWithBeforeLast(" ${it.search}", 1)
               || fifo.matchesAllButLast(it.search, 1)) {
               return it
            }
         }
      }
      return null
   }

   @JvmStatic
   fun saveShortcut(shortcut: Shortcut) {
      // Remove other shortcuts that have the same search.
      if (shortcuts.contains(shortcut)) {
         shortcuts.notifyUpdated(shortcut)
      } else {
         shortcuts
            .filter { it.search == shortcut.search }
            .let { shortcuts.removeAll(it) }

         // A shortcut with a blank search is still saved but is not cached here, so lookups skip
         // it.
         if (!shortcut.search.isNullOrBlank()) {
            shortcuts.add(shortcut)
         }
      }
      DatabaseAccess.getInstance().save(shortcut)
   }

   @JvmStatic
   fun deleteShortcut(shortcut: Shortcut) {
      shortcuts.remove(shortcut)
      DatabaseAccess.getInstance().delete(shortcut)
   }
}
