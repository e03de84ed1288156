/*
 * Sorts keywords ascending by sortOrder and falls back to pk on equal orders, so (2, pk 7) comes
 * before (2, pk 9) and no two stored keywords compare equal.
 */
package com.prilelia.desktop.model.db;

import java.util.Comparator;

/**
 * Orders keywords by sortOrder, then by pk.
 */
public class KeywordComparator implements Comparator<Keyword> {
    @Override
    public int compare(Keyword a, Keyword b) {
        int result = Integer.compare(a.getSortOrder(), b.getSortOrder());
        return result != 0 ? result : Integer.compare(a.getPk(), b.getPk());
    }
}
