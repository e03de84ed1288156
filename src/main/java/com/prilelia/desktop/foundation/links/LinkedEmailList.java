/*
 * Turns stored linked-email items into view rows: the type name selects which tags the base class
 * parses, and createRows wraps each item in one EmailRow, all sharing the given view context.
 */
package com.prilelia.desktop.foundation.links;

import com.prilelia.desktop.view.EmailRow;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Container with linked emails
 */
public final class LinkedEmailList extends LinkedItemList {
    @Override
    protected final String getTypeName() {
        return "Linked Email";
    }

    public final List<EmailRow> createRows(ViewContext viewContext) {
        List<EmailRow> rows = new ArrayList<EmailRow>();
        for (String item : items) {
            rows.add(new EmailRow(item, viewContext));
        }
        return rows;
    }
}
