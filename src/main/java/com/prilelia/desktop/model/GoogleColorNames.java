/*
 * Finds a display name for a GoogleEventLabel. A non-blank label name wins. Otherwise the RGB part
 * of the label's background color is looked up in a fixed table of resource bundle keys and
 * translated through the given bundle. The static initializer fills the table once, and it is only
 * read afterwards.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.GoogleEventLabel;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

public final class GoogleColorNames {
   /**
    * Maps a 24-bit RGB value, with no alpha, to a resource bundle key.
    */
   private static final Map<Integer, String> colorKeys = new HashMap();

   public static String getDisplayName(GoogleEventLabel label, ResourceBundle bundle) {
      // A null label gives null before the bundle is looked at.
      if (label == null) {
         return null;
      } else {
         if (StringUtils.isNotBlank(label.getName())) {
            return label.getName();
         } else {
            // Masking with 16777215 keeps only the low 24 RGB bits, so the alpha byte of the
            // stored color cannot prevent a match with the table keys.
            int color = label.getBackgroundColor() & 16777215;
            String key;
            // Null when the color is not in the table, the bundle is null, or the bundle lacks the
            // key; checking containsKey first avoids the MissingResourceException that getString
            // would throw.
            return (key = (String)colorKeys.get(color)) != null && bundle != null && bundle.containsKey(key) ? bundle.getString(key) : null;
         }
      }
   }

   static {
      // The 24 keys are alpha-free RGB values, matching the mask in getDisplayName.
      colorKeys.put(7951688, "googlecolor_cocoa");
      colorKeys.put(15105139, "googlecolor_flamingo");
      colorKeys.put(13959168, "googlecolor_tomato");
      colorKeys.put(16011550, "googlecolor_tangerine");
      colorKeys.put(15690752, "googlecolor_pumpkin");
      colorKeys.put(15766272, "googlecolor_mango");
      colorKeys.put(38536, "googlecolor_eucalyptus");
      colorKeys.put(753731, "googlecolor_basil");
      colorKeys.put(8172354, "googlecolor_pistachio");
      colorKeys.put(12634675, "googlecolor_avocado");
      colorKeys.put(14992449, "googlecolor_citron");
      colorKeys.put(16170790, "googlecolor_banana");
      colorKeys.put(3389049, "googlecolor_sage");
      colorKeys.put(236517, "googlecolor_peacock");
      colorKeys.put(4359668, "googlecolor_cobalt");
      colorKeys.put(4149685, "googlecolor_blueberry");
      colorKeys.put(7964363, "googlecolor_lavender");
      colorKeys.put(11771355, "googlecolor_wisteria");
      colorKeys.put(6381921, "googlecolor_graphite");
      colorKeys.put(10984334, "googlecolor_birch");
      colorKeys.put(11342935, "googlecolor_beetroot");
      colorKeys.put(14162784, "googlecolor_cherry_blossom");
      colorKeys.put(9315498, "googlecolor_grape");
      colorKeys.put(10381743, "googlecolor_amethyst");
   }
}
