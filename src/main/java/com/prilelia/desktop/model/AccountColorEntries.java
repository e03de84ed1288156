/*
 * Holds one account's color entries in two maps keyed by color id. ColorEntryCache puts type 0
 * rows into the background map and every other type into the foreground map.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.ColorEntry;

import java.util.HashMap;
import java.util.Map;

final class AccountColorEntries {
   public Map<String, ColorEntry> backgroundEntries;
   public Map<String, ColorEntry> foregroundEntries;

   private AccountColorEntries() {
      this.backgroundEntries = new HashMap<>();
      this.foregroundEntries = new HashMap<>();
   }

   /**
    * Only delegates to the private constructor; the byte value is never read.
    */
   AccountColorEntries(byte ignored) {
      this();
   }
}
