/*
 * Links the numbered legacy colors "1" to "11" to the per-calendar labels held by LabelCache. A
 * fixed palette gives each number a light and a dark int color. A label is tied to a number either
 * explicitly through its legacy color id or implicitly by carrying one of those two colors.
 * getLegacyColor and getDisplayColor choose the light or dark variant by
 * StageWindow.newGoogleCalendars. assignLegacyColorId records an explicit link, saves the label
 * and reloads LabelCache so that later lookups see it.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.GoogleEventLabel;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import unnamed.StageWindow;

public final class LegacyColors {
    /**
     * Eleven entries in a fixed order that cannot be changed; getDisplayColor scans them in this
     * order.
     */
    private static final List<LegacyPaletteEntry> palette = Collections.unmodifiableList(Arrays.asList(
            new LegacyPaletteEntry("1", "Lavender", -5980676, -8812853),
            new LegacyPaletteEntry("2", "Sage", -8722497, -13388167),
            new LegacyPaletteEntry("3", "Grape", -2380289, -7461718),
            new LegacyPaletteEntry("4", "Flamingo", -30596, -1672077),
            new LegacyPaletteEntry("5", "Banana", -272549, -606426),
            new LegacyPaletteEntry("6", "Tangerine", -18312, -765666),
            new LegacyPaletteEntry("7", "Peacock", -12134693, -16540699),
            new LegacyPaletteEntry("8", "Graphite", -1973791, -10395295),
            new LegacyPaletteEntry("9", "Blueberry", -11238163, -12627531),
            new LegacyPaletteEntry("10", "Basil", -11421879, -16023485),
            new LegacyPaletteEntry("11", "Tomato", -2350809, -2818048)));
    /**
     * Palette indexed by id and filled by the static block; a LinkedHashMap keeps the palette
     * order.
     */
    private static final Map<String, LegacyPaletteEntry> paletteByKey = new LinkedHashMap<>();

    static {
        Iterator iterator = palette.iterator();
        while (iterator.hasNext()) {
            LegacyPaletteEntry entry = (LegacyPaletteEntry) iterator.next();
            paletteByKey.put(entry.id, entry);
        }
    }

    public LegacyColors() {
    }

    /**
     * Dark color of the palette entry for key, or null when key is not one of "1" to "11" (a null
     * key also gives null).
     */
    public static Integer getPaletteColor(String key) {
        com.prilelia.desktop.model.LegacyPaletteEntry entry;
        return (entry = (com.prilelia.desktop.model.LegacyPaletteEntry) paletteByKey.get(key)) == null ? null : entry.darkColor;
    }

    /**
     * Finds the one label that stands for colorNo among the labels LabelCache holds under
     * accountId, or null. An explicit link wins: if exactly one label has legacy color id colorNo,
     * its id is returned. If no label is linked, a label qualifies by having the entry's light or
     * dark color. Example: for "3", with no explicit links and exactly one label colored with
     * Grape's dark value, that label's id is returned.
     */
    public static String getLegacyLabelId(int accountId, String colorNo) {
        com.prilelia.desktop.model.LegacyPaletteEntry entry;
        if ((entry = (com.prilelia.desktop.model.LegacyPaletteEntry) paletteByKey.get(colorNo)) == null) {
            return null;
        } else {
            GoogleEventLabel label = null;
            List<GoogleEventLabel> labels = LabelCache.getInstance().getLabels(accountId);
            Iterator iterator = labels.iterator();

            GoogleEventLabel fallbackLabel;
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }

                fallbackLabel = (GoogleEventLabel) iterator.next();
                if (StringUtils.equals(fallbackLabel.getLegacyColorId(), colorNo)) {
                    if (label != null) {
                        // Two labels explicitly claiming the same number are ambiguous, so the
                        // result is null rather than either one.
                        return null;
                    }

                    label = fallbackLabel;
                }
            }

            if (label != null) {
                return label.getLabelId();
            } else {
                fallbackLabel = null;
                iterator = labels.iterator();

                while (iterator.hasNext()) {
                    GoogleEventLabel candidate = (GoogleEventLabel) iterator.next();
                    // Forcing the alpha byte to 255 makes the comparison ignore whatever alpha the
                    // stored color has.
                    int candidateColor = candidate.getBackgroundColor() | -16777216;
                    if (candidateColor != entry.lightColor && candidateColor != entry.darkColor) {
                        continue;
                    }

                    // A color match that is already linked to a different number makes the whole
                    // lookup give up with null.
                    if (StringUtils.isNotBlank(candidate.getLegacyColorId()) && !StringUtils.equals(candidate.getLegacyColorId(), colorNo)) {
                        return null;
                    }

                    // A second color match is ambiguous, so the result is null.
                    if (fallbackLabel != null) {
                        return null;
                    }

                    fallbackLabel = candidate;
                }

                return fallbackLabel == null ? null : fallbackLabel.getLabelId();
            }
        }
    }

    /**
     * Returns 0 for numbers outside the palette. Otherwise the linked label's opaque color is used
     * when it differs from the entry's dark color. When no label is linked, or it carries the dark
     * color, the palette gives dark under the new-calendars flag and light without it. Example:
     * for "1", with a linked label in Lavender's dark color and the flag cleared, Lavender's light
     * value is returned.
     */
    public static int getLegacyColor(int accountId, String colorNo) {
        com.prilelia.desktop.model.LegacyPaletteEntry entry;
        if ((entry = (com.prilelia.desktop.model.LegacyPaletteEntry) paletteByKey.get(colorNo)) == null) {
            return 0;
        } else {
            String labelId = getLegacyLabelId(accountId, colorNo);
            // A null labelId, from an unlinked or ambiguous lookup, makes getLabelById return
            // null, which leads to the palette branch.
            GoogleEventLabel label = LabelCache.getInstance().getLabelById(accountId, labelId);
            if (label != null && (label.getBackgroundColor() | -16777216) != entry.darkColor) {
                return label.getBackgroundColor() | -16777216;
            } else {
                return StageWindow.newGoogleCalendars ? entry.darkColor : entry.lightColor;
            }
        }
    }

    /**
     * Returns the label's color with alpha forced to 255. Without the new-calendars flag, a color
     * equal to a palette entry's dark value is swapped for that entry's light value, using the
     * first such entry in palette order. A label must not be null.
     */
    public static int getDisplayColor(GoogleEventLabel label) {
        int color = label.getBackgroundColor() | -16777216;
        if (StageWindow.newGoogleCalendars) {
            return color;
        } else {
            Iterator iterator = palette.iterator();

            LegacyPaletteEntry entry;
            do {
                if (!iterator.hasNext()) {
                    return color;
                }

                entry = (LegacyPaletteEntry) iterator.next();
            } while (color != entry.darkColor);

            return entry.lightColor;
        }
    }

    /**
     * Links label labelId to legacy number colorNo under accountId and reports whether it did. It
     * refuses when colorNo is not in the palette, labelId is blank, another label already holds
     * colorNo, no label has labelId, or that label is linked to a different number. Relinking a
     * label to the number it already has saves again and succeeds. The method is synchronized on
     * the class, so two calls to it cannot both pass the checks before either one saves.
     */
    public static synchronized boolean assignLegacyColorId(int accountId, String colorNo, String labelId) {
        if (paletteByKey.get(colorNo) != null && !StringUtils.isBlank(labelId)) {
            List<GoogleEventLabel> labels = LabelCache.getInstance().getLabels(accountId);
            GoogleEventLabel selectedLabel = null;
            Iterator iterator = labels.iterator();

            GoogleEventLabel label;
            while (iterator.hasNext()) {
                label = (GoogleEventLabel) iterator.next();
                // Any other label already holding colorNo blocks the assignment, so each number
                // stays linked to at most one label.
                if (StringUtils.equals(label.getLegacyColorId(), colorNo) && !StringUtils.equals(label.getLabelId(), labelId)) {
                    return false;
                }

                if (StringUtils.equals(label.getLabelId(), labelId)) {
                    selectedLabel = label;
                }
            }

            // The chosen label must exist and either have no legacy id yet or already have this
            // one.
            if (selectedLabel != null && (!StringUtils.isNotBlank(selectedLabel.getLegacyColorId()) || StringUtils.equals(selectedLabel.getLegacyColorId(), colorNo))) {
                selectedLabel.setLegacyColorId(colorNo);
                DatabaseAccess.getInstance().save(selectedLabel);
                // Reloading rebuilds both LabelCache indexes from the saved rows, so
                // getLegacyLabelId and getLegacyColor see the new link.
                LabelCache.getInstance().reload();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
