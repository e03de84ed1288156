/*
 * Mutable holder for an enabled flag, a text and a date; the no-argument constructor leaves them
 * false, null and null.
 */
package com.prilelia.desktop.model;

import java.util.Date;

public final class DatedFlag {
   public boolean enabled;
   public String text;
   public Date date;

   public DatedFlag() {
   }

   public DatedFlag(boolean enabled, String text, Date date) {
      this.enabled = enabled;
      this.text = text;
      this.date = date;
   }
}
