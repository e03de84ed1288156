/*
 * Keeps the keywords read from the database and, per keyword primary key, the actions stored for
 * them, and matches them against calendar events. The object's init block calls loadFromDatabase
 * on first access, so the list and the action map are filled before any other member runs.
 * applyMatchingActions walks the keywords in comparator order and hands each match of the wanted
 * action type to a caller-supplied callback.
 */
package com.prilelia.desktop.model.db

import com.prilelia.common.exchange.MultiValueMap
import com.prilelia.desktop.persistency.DatabaseAccess
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import org.apache.commons.lang.StringUtils

object KeywordRegistry {

    @JvmStatic
    val keywords: ObservableList<Keyword> = FXCollections.observableArrayList()

    /**
     * Assigned only in loadFromDatabase; init calls it, so reads through getKeywordActionMap never
     * see it unset.
     */
    private lateinit var keywordsMap: MultiValueMap<Int, KeywordAction>

    @JvmStatic
    fun getKeywordActionMap(): MultiValueMap<Int, KeywordAction> {
        return keywordsMap
    }

    init {
        loadFromDatabase()
    }

    /**
     * Rebuilds both structures; setAll replaces the observable list's contents in one change, and
     * a new map is built each time, so earlier entries do not survive. An action whose fkKeyword
     * matches no loaded keyword is dropped.
     */
    fun loadFromDatabase() {
        val kw = DatabaseAccess.getInstance().findWhere(Keyword::class.java, "1=1 ORDER BY sortOrder ASC, pk ASC", null) as MutableList<Keyword>
        keywords.setAll(kw)
        val ka = DatabaseAccess.getInstance().findWhere(KeywordAction::class.java, "1=1", null) as MutableList<KeywordAction>
        keywordsMap = MultiValueMap()
        for (ki in keywords) {
            val ll = arrayListOf<KeywordAction>()
            for (kai in ka) {
                if (kai.fkKeyword == ki.pk) {
                    ll.add(kai)
                }
            }
            for (k in ll) {
                getKeywordActionMap().put(ki.pk, k)
            }
        }
    }

    /**
     * Callers must handle a null result, which covers keywords with no stored actions.
     */
    fun getActionsForKeyword(keyword: Keyword): List<KeywordAction>? {
        return getKeywordActionMap().get(keyword.pk)
    }

    /**
     * Only the list is updated; the action map learns about this keyword's actions on the next
     * loadFromDatabase.
     */
    @JvmStatic
    fun addKeyword(keyword: Keyword) {
        keywords.add(keyword)
        DatabaseAccess.getInstance().save(keyword)
    }

    @JvmStatic
    fun saveKeyword(keyword: Keyword) {
        DatabaseAccess.getInstance().save(keyword)
    }

    @JvmStatic
    private fun getSortedKeywords(): List<Keyword> {
        return keywords.sortedWith(KeywordComparator())
    }

    /**
     * Matching is a case-insensitive substring test on each field the keyword enables, e.g. name
     * "dentist" with isSearchTitle matches the title "Dentist at 9". A keyword that matches
     * several fields is still handled once. Events whose fkCalendar is in the keyword's
     * filteredFkCalendars are skipped.
     */
    fun applyMatchingActions(actionType: Int, event: SimpleEvent?,
                             action: (keyword: Keyword, keywordAction: KeywordAction) -> Unit) {
        if (event == null) {
            return
        }
        if (keywords.isNotEmpty()) {
            for (k in getSortedKeywords()) {
                // Keywords with a null or empty name can never match and are passed over.
                val name = k.name ?: continue
                if (name.isNotEmpty()) {
                    if ((k.isSearchTitle && StringUtils.containsIgnoreCase(event.title, name) ||
                                    k.isSearchLocation && StringUtils.containsIgnoreCase(event.location, name) ||
                                    k.isSearchDescription && StringUtils.containsIgnoreCase(event.comment, name))) {
                        val actions = getActionsForKeyword(k)
                        if (actions != null) {
                            for (ka in actions) {
                                if (ka.type == actionType) {
                                    val fks = k.filteredFkCalendars
                                    if (!fks.contains(event.fkCalendar)) {
                                        action(k, ka)
                                        KeywordAction.KEYWORD_ACTION_TYPE.KA_REMINDER.ordinal
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @JvmStatic
    fun hasKeywords(): Boolean = keywords.isNotEmpty()
}
