/*
 * Two mutable sets of calendar ids, visible and hidden, both empty at first, which callers fill
 * and read through the public fields.
 */
package com.prilelia.desktop.model;

import java.util.HashSet;
import java.util.Set;

public final class CalendarSelection {
   public Set<Integer> visibleIds;
   public Set<Integer> hiddenIds;

   public CalendarSelection() {
      this.visibleIds = new HashSet();
      this.hiddenIds = new HashSet();
   }
}
