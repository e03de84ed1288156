/*
 * Loads every ColorEntry row once into a per-account index and serves background or foreground
 * entries by account id and color id. The first getter that finds the index null calls reload, and
 * later calls reuse it until reload runs again. getBackgroundColors also uses the LegacyColors
 * palette and the StageWindow.newGoogleCalendars flag to pick a color for each key.
 * applyLegacyColor and matchesLegacyColor hold no state and map the ids "1" to "24" to fixed int
 * values.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.ColorEntry;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import unnamed.StageWindow;

public final class ColorEntryCache {
   /**
    * Created eagerly, but its data stays null until the first getter triggers reload.
    */
   private static ColorEntryCache instance = new ColorEntryCache();
   /**
    * Maps account id to that account's entries; null means nothing has been loaded yet.
    */
   private Map<Integer, com.prilelia.desktop.model.AccountColorEntries> accountColors = null;

   private ColorEntryCache() {
   }

   public static ColorEntryCache getInstance() {
      return instance;
   }

   public final void reload() {
      Map<Integer, com.prilelia.desktop.model.AccountColorEntries> colors = new HashMap<>();
      // The always-true condition "1=1" selects every ColorEntry row.
      Iterator iterator = DatabaseAccess.getInstance().findWhere(ColorEntry.class, "1=1", (List)null).iterator();

      while(iterator.hasNext()) {
         ColorEntry entry = (ColorEntry)iterator.next();
         com.prilelia.desktop.model.AccountColorEntries accountColor;
         // The first row seen for an account creates its holder, and later rows for the same
         // account reuse it.
         if ((accountColor = (com.prilelia.desktop.model.AccountColorEntries)colors.get(entry.getFkAccount())) == null) {
            accountColor = new com.prilelia.desktop.model.AccountColorEntries((byte) 0);
            colors.put(entry.getFkAccount(), accountColor);
         }

         // Type 0 goes to the background map and any other value goes to the foreground map; a
         // repeated color id within one map keeps the last row read.
         if (entry.getType() == 0) {
            accountColor.backgroundEntries.put(entry.getColorId(), entry);
         } else {
            accountColor.foregroundEntries.put(entry.getColorId(), entry);
         }
      }

      // The field is assigned only after the loop ends, so a query that throws leaves the previous
      // index (or null) in place and the next getter tries again.
      this.accountColors = colors;
   }

   /**
    * Returns null when the account has no entries or has no background entry for colorId;
    * synchronized so the lazy reload does not run twice at once through these getters.
    */
   public final synchronized ColorEntry getBackgroundEntry(int accountId, String colorId) {
      if (this.accountColors == null) {
         this.reload();
      }

      com.prilelia.desktop.model.AccountColorEntries colors;
      // An unknown account gives null before any color id lookup.
      return (colors = (com.prilelia.desktop.model.AccountColorEntries)this.accountColors.get(accountId)) != null ? (ColorEntry)colors.backgroundEntries.get(colorId) : null;
   }

   public final synchronized ColorEntry getForegroundEntry(int accountId, String colorId) {
      if (this.accountColors == null) {
         this.reload();
      }

      com.prilelia.desktop.model.AccountColorEntries colors;
      return (colors = (com.prilelia.desktop.model.AccountColorEntries)this.accountColors.get(accountId)) != null ? (ColorEntry)colors.foregroundEntries.get(colorId) : null;
   }

   /**
    * Builds a new map from color id to int color for one account, taking each foreground entry's
    * background color field; an unknown account gives an empty map. Example: with the flag set,
    * key "3" maps to the Grape entry's dark color, while key "12", which is not in the 11-entry
    * palette, keeps its stored value.
    */
   public final Map<String, Integer> getBackgroundColors(int accountId) {
      if (this.accountColors == null) {
         this.reload();
      }

      Map<String, Integer> map = new HashMap<>();
      com.prilelia.desktop.model.AccountColorEntries colors;
      if ((colors = (com.prilelia.desktop.model.AccountColorEntries)this.accountColors.get(accountId)) != null) {
         Iterator iterator = colors.foregroundEntries.keySet().iterator();

         while(iterator.hasNext()) {
            String key = (String)iterator.next();
            int backgroundColor = ((ColorEntry)colors.foregroundEntries.get(key)).getBackgroundcolor();
            // Without the new-calendars flag the stored value is used unchanged.
            if (StageWindow.newGoogleCalendars) {
               Integer legacyColor = backgroundColor;
               String colorNo = key;
               // getPaletteColor returns null for ids outside "1" to "11", and the stored value is
               // kept in that case.
               Integer resolvedColor = key != null && StageWindow.newGoogleCalendars ? (LegacyColors.getPaletteColor(colorNo) != null ? LegacyColors.getPaletteColor(colorNo) : legacyColor) : legacyColor;
               backgroundColor = resolvedColor;
            }

            // The map is new on each call, so a caller can change it without affecting the cache.
            map.put(key, backgroundColor);
         }
      }

      return map;
   }

   /**
    * Maps ids "1" to "24" to fixed values, but only while StageWindow.newGoogleCalendars is set. A
    * null id, an unknown id or a cleared flag returns backgroundcolor unchanged. Each check is
    * separate, and at most one can match because the ids are distinct. Example: ("7", x) with the
    * flag set gives -16741507, and ("25", x) gives x.
    */
   public static Integer applyLegacyColor(String colorNo, Integer backgroundcolor) {
      Integer result = backgroundcolor;
      if (colorNo != null && StageWindow.newGoogleCalendars) {
         if (StringUtils.equals(colorNo, "1")) {
            result = -9548993;
         }

         if (StringUtils.equals(colorNo, "2")) {
            result = -1937304;
         }

         if (StringUtils.equals(colorNo, "3")) {
            result = -3211263;
         }

         if (StringUtils.equals(colorNo, "4")) {
            result = -899300;
         }

         if (StringUtils.equals(colorNo, "5")) {
            result = -1220607;
         }

         if (StringUtils.equals(colorNo, "6")) {
            result = -1144830;
         }

         if (StringUtils.equals(colorNo, "7")) {
            result = -16741507;
         }

         if (StringUtils.equals(colorNo, "8")) {
            result = -15829701;
         }

         if (StringUtils.equals(colorNo, "9")) {
            result = -9328070;
         }

         if (StringUtils.equals(colorNo, "10")) {
            result = -4668627;
         }

         if (StringUtils.equals(colorNo, "11")) {
            result = -2048967;
         }

         if (StringUtils.equals(colorNo, "12")) {
            result = -674269;
         }

         if (StringUtils.equals(colorNo, "13")) {
            result = -13783698;
         }

         if (StringUtils.equals(colorNo, "14")) {
            result = -16739871;
         }

         if (StringUtils.equals(colorNo, "15")) {
            result = -13010190;
         }

         if (StringUtils.equals(colorNo, "16")) {
            result = -13285204;
         }

         if (StringUtils.equals(colorNo, "17")) {
            result = -9536572;
         }

         if (StringUtils.equals(colorNo, "18")) {
            result = -5598250;
         }

         if (StringUtils.equals(colorNo, "19")) {
            result = -11119018;
         }

         if (StringUtils.equals(colorNo, "20")) {
            result = -6451069;
         }

         if (StringUtils.equals(colorNo, "21")) {
            result = -6089651;
         }

         if (StringUtils.equals(colorNo, "22")) {
            result = -2942635;
         }

         if (StringUtils.equals(colorNo, "23")) {
            result = -8183392;
         }

         if (StringUtils.equals(colorNo, "24")) {
            result = -7119194;
         }
      }

      return result;
   }

   /**
    * True only when colorNo equals the one fixed value paired with colorId in a table over "1" to
    * "24". Any other id, including null, gives false without reading colorNo. For a listed id,
    * colorNo is unboxed and so must not be null. Example: ("5", -35529) is true, while ("5",
    * -21178) is false because that value is paired with "6".
    */
   public static boolean matchesLegacyColor(String colorId, Integer colorNo) {
      if (StringUtils.equals(colorId, "1") && colorNo == -5475746) {
         return true;
      } else if (StringUtils.equals(colorId, "2") && colorNo == -3118236) {
         return true;
      } else if (StringUtils.equals(colorId, "3") && colorNo == -509406) {
         return true;
      } else if (StringUtils.equals(colorId, "4") && colorNo == -370884) {
         return true;
      } else if (StringUtils.equals(colorId, "5") && colorNo == -35529) {
         return true;
      } else if (StringUtils.equals(colorId, "6") && colorNo == -21178) {
         return true;
      } else if (StringUtils.equals(colorId, "7") && colorNo == -12396910) {
         return true;
      } else if (StringUtils.equals(colorId, "8") && colorNo == -15292571) {
         return true;
      } else if (StringUtils.equals(colorId, "9") && colorNo == -8662712) {
         return true;
      } else if (StringUtils.equals(colorId, "10") && colorNo == -4989844) {
         return true;
      } else if (StringUtils.equals(colorId, "11") && colorNo == -267901) {
         return true;
      } else if (StringUtils.equals(colorId, "12") && colorNo == -339611) {
         return true;
      } else if (StringUtils.equals(colorId, "13") && colorNo == -7151168) {
         return true;
      } else if (StringUtils.equals(colorId, "14") && colorNo == -6299161) {
         return true;
      } else if (StringUtils.equals(colorId, "15") && colorNo == -6306073) {
         return true;
      } else if (StringUtils.equals(colorId, "16") && colorNo == -11958553) {
         return true;
      } else if (StringUtils.equals(colorId, "17") && colorNo == -6644481) {
         return true;
      } else if (StringUtils.equals(colorId, "18") && colorNo == -4613377) {
         return true;
      } else if (StringUtils.equals(colorId, "19") && colorNo == -4013374) {
         return true;
      } else if (StringUtils.equals(colorId, "20") && colorNo == -3490369) {
         return true;
      } else if (StringUtils.equals(colorId, "21") && colorNo == -3365204) {
         return true;
      } else if (StringUtils.equals(colorId, "22") && colorNo == -618062) {
         return true;
      } else if (StringUtils.equals(colorId, "23") && colorNo == -3312410) {
         return true;
      } else {
         // The "24" case is folded into the final return, so an unmatched id falls through to
         // false.
         return StringUtils.equals(colorId, "24") && colorNo == -5997854;
      }
   }
}
