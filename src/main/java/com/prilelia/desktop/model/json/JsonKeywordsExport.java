/*
 * Pairs the keyword rows with their action rows in one file, so both travel through a single
 * export and import.
 */
package com.prilelia.desktop.model.json;

import com.prilelia.desktop.model.db.Keyword;
import com.prilelia.desktop.model.db.KeywordAction;

import java.util.List;

/**
 * The keywords file written by the keyword export and read by the import (JSON).
 */
public class JsonKeywordsExport {
    public List<Keyword> keywords;
    public List<KeywordAction> actions;
}
