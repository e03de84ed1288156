/*
 * Caches every GoogleEventLabel row and indexes it two ways by calendar id: as a list ordered by
 * sort order and as a map from label id. Every public method is synchronized and calls
 * ensureLoaded first, so the first caller triggers reload and later callers reuse both indexes
 * until reload is called again, as LegacyColors does after saving a label.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.GoogleEventLabel;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class LabelCache {
   private static final LabelCache instance = new LabelCache();
   private Map<Integer, List<GoogleEventLabel>> labelsByCalendar;
   private Map<Integer, Map<String, GoogleEventLabel>> labelsByCalendarAndId;

   private LabelCache() {
   }

   public static LabelCache getInstance() {
      return instance;
   }

   /**
    * Both indexes are built from one query and assigned only after sorting, so a failure partway
    * through leaves the previous indexes in place. A label id repeated within one calendar appears
    * twice in the list but only once, as the last row, in the map.
    */
   public synchronized void reload() {
      Map<Integer, List<GoogleEventLabel>> byCalendar = new HashMap();
      Map<Integer, Map<String, GoogleEventLabel>> byCalendarAndId = new HashMap();
      Iterator iterator = DatabaseAccess.getInstance().findWhere(GoogleEventLabel.class, "1=1", (List)null).iterator();

      while(iterator.hasNext()) {
         GoogleEventLabel label = (GoogleEventLabel)iterator.next();
         ((List)byCalendar.computeIfAbsent(label.getFkCalendar(), (key) -> {
            return new ArrayList();
         })).add(label);
         ((Map)byCalendarAndId.computeIfAbsent(label.getFkCalendar(), (key) -> {
            return new HashMap();
         })).put(label.getLabelId(), label);
      }

      Iterator listIterator = byCalendar.values().iterator();

      while(listIterator.hasNext()) {
         List<GoogleEventLabel> list = (List)listIterator.next();
         // List.sort is stable, so labels with equal sort order keep their query order.
         list.sort(Comparator.comparingInt(GoogleEventLabel::getSortOrder));
      }

      this.labelsByCalendar = byCalendar;
      this.labelsByCalendarAndId = byCalendarAndId;
   }

   private void ensureLoaded() {
      // Both fields are checked, so either one still being null causes a full reload.
      if (this.labelsByCalendar == null || this.labelsByCalendarAndId == null) {
         this.reload();
      }

   }

   public synchronized List<GoogleEventLabel> getLabels(int calendarId) {
      this.ensureLoaded();
      List<GoogleEventLabel> list = (List)this.labelsByCalendar.get(calendarId);
      // Returns a copy that the caller can iterate or change while reload replaces the cache; an
      // unknown calendar gives an immutable empty list.
      return list == null ? Collections.emptyList() : new ArrayList(list);
   }

   public synchronized GoogleEventLabel getLabelById(int calendarId, String labelId) {
      this.ensureLoaded();
      Map<String, GoogleEventLabel> map = (Map)this.labelsByCalendarAndId.get(calendarId);
      // Null when the calendar is unknown, labelId is null, or no label has that id.
      return map != null && labelId != null ? (GoogleEventLabel)map.get(labelId) : null;
   }

   /**
    * Among the calendar's labels whose RGB colors match when alpha is ignored, returns the first
    * whose name also equals name (null equals null), otherwise the first color match in sort
    * order, otherwise null. Example: with labels A(red, "Work") and B(red, "Home") in that order,
    * name "Home" gives B and name "Gym" gives A. The nested getLabels call re-enters the same
    * monitor, which Java allows.
    */
   public synchronized GoogleEventLabel findLabel(int calendarId, int backgroundColor, String name) {
      this.ensureLoaded();
      GoogleEventLabel colorMatch = null;
      Iterator iterator = this.getLabels(calendarId).iterator();

      while(iterator.hasNext()) {
         GoogleEventLabel label = (GoogleEventLabel)iterator.next();
         if ((label.getBackgroundColor() & 16777215) == (backgroundColor & 16777215)) {
            if (StringUtils.equals(label.getName(), name)) {
               return label;
            }

            if (colorMatch == null) {
               colorMatch = label;
            }
         }
      }

      return colorMatch;
   }
}
