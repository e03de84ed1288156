/*
 * Fixed record of one legacy palette color: its id, a name, and the light and dark int colors that
 * LegacyColors uses to match and display labels.
 */
package com.prilelia.desktop.model;

public final class LegacyPaletteEntry {
   public final String id;
   private String name;
   public final int lightColor;
   public final int darkColor;

   LegacyPaletteEntry(String id, String name, int lightColor, int darkColor) {
      this.id = id;
      this.name = name;
      this.lightColor = lightColor;
      this.darkColor = darkColor;
   }

}
