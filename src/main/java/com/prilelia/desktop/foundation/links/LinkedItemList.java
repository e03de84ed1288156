package com.prilelia.desktop.foundation.links;

import com.prilelia.desktop.foundation.TextUtil;
import com.prilelia.desktop.model.LinkTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for lists of linked items that are stored as "[type:item]" tags in a text.
 */
public abstract class LinkedItemList {
    public List<String> items = new ArrayList<String>();

    public final void setItemsFromText(String text) {
        // The entities &lt; and &gt; are turned back into angle brackets before parsing, which
        // undoes the escaping done by appendItems. Null text is passed on as null.
        items = LinkTags.parse(getTypeName(), text==null?null:StringUtils.replace(StringUtils.replace(text, "&lt;", "<"), "&gt;", ">"));
    }

    public final String lookupItem(String name) {
        return LinkTags.lookup(getTypeName(), name);
    }

    public final String appendItems(String s) {
        for (String item : items) {
            // Each item is appended as "[type:item]" with its angle brackets escaped, so
            // setItemsFromText can read it back. A null s starts from an empty string.
            s = TextUtil.append(StringUtils.defaultString(s), "[" + getTypeName() + ":" + (item == null ? null : StringUtils.replace(StringUtils.replace(item, "<", "&lt;"), ">", "&gt;")) + "]");
        }
        return s;
    }

    protected abstract String getTypeName();

    public final void setItems(Set<String> items) {
        this.items.clear();
        this.items.addAll(items);
    }
}
