/*
 * Mutable pair of an enabled flag and a label string; the no-argument constructor leaves them
 * false and null.
 */
package com.prilelia.desktop.model;

public final class NamedToggle {
   public boolean enabled;
   public String label;
   public NamedToggle(boolean enabled, String label) {
      this.enabled = enabled;
      this.label = label;
   }
   public NamedToggle() {}
}
